package com.obridex.pacs.services;

import com.google.cloud.Timestamp;
import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.DocumentSnapshot;
import com.google.cloud.firestore.Firestore;
import com.google.cloud.firestore.SetOptions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Machine registration for a PACS Ace installation.
 *
 * <p>A hospital can be activated on at most {@code max_machines} computers (default 1).
 * This service keeps this computer listed under the hospital document's
 * {@code nucleus_machines} and refuses activation when the limit is already used by
 * other computers.
 */
@Service
public class MachineActivationService {

    private static final Logger LOG = LoggerFactory.getLogger(MachineActivationService.class);

    private static final String MACHINES = "nucleus_machines";
    private static final String MAX_MACHINES = "max_machines";
    private static final long TIMEOUT_SECONDS = 15;

    private final HeartbeatService heartbeat;
    private final VariableFactoryService variables;

    public record Machine(String fingerprint, String name, Timestamp activatedAt, Timestamp lastSeenAt) {
        public String label() {
            String n = name == null || name.isBlank() ? "unnamed computer" : name;
            return activatedAt == null ? n : n + ", since "
                    + new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(activatedAt.toDate());
        }
    }

    public MachineActivationService(HeartbeatService heartbeat, VariableFactoryService variables) {
        this.heartbeat = heartbeat;
        this.variables = variables;
    }

    /**
     * Refreshes this machine's row every six hours: confirms it is still registered and
     * updates its last-seen time.
     */
    @Scheduled(initialDelay = 60_000, fixedDelay = 6 * 60 * 60 * 1000L)
    public void refreshBinding() {
        String code = variables.getInstituteNameCaps();
        // Nothing runs until the variables are initialised and a hospital code exists. The code
        // doubles as the display name here.
        if (!variables.isInit() || code == null || code.isBlank()) return;
        try {
            String refusal = claim(code, code);
            if (refusal != null) LOG.warn("Machine registration not refreshed: {}", refusal);
        } catch (IOException e) {
            LOG.debug("Machine registration not refreshed: {}", e.getMessage());
        }
    }

    /**
     * Registers this computer for the hospital. The check and write run inside one Firestore
     * transaction, so two computers activating at the same moment cannot both squeeze in.
     *
     * @return {@code null} when this computer is registered; otherwise a plain-English warning.
     * @throws IOException if the cloud cannot be reached or the registration fails.
     */
    public String claim(String hospitalCode, String hospitalName) throws IOException {
        Firestore firestore = heartbeat.firestore();
        if (firestore == null)
            throw new IOException("could not connect to Northwind cloud to register this computer");
        String fingerprint = MachineIdentity.fingerprint();
        String machineName = MachineIdentity.machineName();
        DocumentReference doc = firestore.collection("hospital").document(hospitalCode);

        try {
            String refusal = firestore.runTransaction(tx -> {
                DocumentSnapshot snap = tx.get(doc).get();
                Object maxValue = snap.exists() ? snap.get(MAX_MACHINES) : null;
                // A missing, non-numeric, zero or negative max_machines counts as a limit of 1.
                int limit = maxValue instanceof Number n && n.intValue() > 0 ? n.intValue() : 1;
                List<Machine> active = activeMachines(snap);

                Machine known = active.stream()
                        .filter(machine -> fingerprint.equals(machine.fingerprint()))
                        .findFirst()
                        .orElse(null);
                // Comparison is by identity, so only the entry for this computer is left out, even
                // when other entries share the same values.
                List<Machine> others = active.stream().filter(machine -> machine != known).toList();
                // A computer that is already listed is never refused, even if the limit has since
                // been lowered below the active count.
                if (known == null && active.size() >= limit) {
                    return "PACS Ace for " + hospitalName + " is already activated on "
                            + others.stream().map(Machine::label).collect(Collectors.joining("; "))
                            + ". Only " + limit + (limit == 1 ? " computer is" : " computers are")
                            + " allowed. To move PACS Ace to this computer (" + machineName
                            + "), ask Northwind support to reset the old computer in Northwind Console → Machines.";
                }

                Timestamp now = Timestamp.now();
                // Disabled or malformed entries were filtered out by activeMachines, so writing
                // this list back removes them from the document.
                List<Map<String, Object>> machines = new ArrayList<>();
                for (Machine m : others) {
                    machines.add(entry(m.fingerprint(), m.name(), m.activatedAt(), m.lastSeenAt()));
                }
                machines.add(entry(fingerprint, machineName,
                        known != null && known.activatedAt() != null ? known.activatedAt() : now, now));

                Map<String, Object> fields = new LinkedHashMap<>();
                fields.put(MACHINES, machines);
                // The default limit is written only when the field is absent or non-numeric, never
                // over an explicit value.
                if (!(maxValue instanceof Number)) fields.put(MAX_MACHINES, 1);
                // mergeFields touches only the listed fields, so the rest of the hospital document
                // stays unchanged.
                tx.set(doc, fields, SetOptions.mergeFields(new ArrayList<>(fields.keySet())));
                return null;
            }).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);

            if (refusal == null) {
                LOG.info("This computer ({}) is registered for {}", machineName, hospitalCode);
            } else {
                LOG.warn("Activation refused for {} on {}: machine limit used by other computers",
                        hospitalCode, machineName);
            }
            return refusal;
        } catch (Exception e) {
            throw new IOException("could not register this computer with Northwind cloud (" + e.getMessage() + ")", e);
        }
    }

    /**
     * Machines currently listed for the hospital, or {@code null} when the cloud cannot be
     * reached (an unknown state must never lock clinicians out).
     */
    public List<Machine> activeMachines(String hospitalCode) {
        Firestore firestore = heartbeat.firestore();
        if (firestore == null || hospitalCode == null || hospitalCode.isBlank()) return null;
        try {
            return activeMachines(firestore.collection("hospital").document(hospitalCode)
                    .get().get(TIMEOUT_SECONDS, TimeUnit.SECONDS));
        } catch (Exception e) {
            LOG.debug("Could not read registered machines: {}", e.getMessage());
            return null;
        }
    }

    /** Whether the given machine list includes this computer. "Unknown" returns {@code true}. */
    public static boolean includesThisMachine(List<Machine> machines) {
        // A null list throws NullPointerException here and is not treated as unknown.
        try {
            String fp = MachineIdentity.fingerprint();
            return machines.stream().anyMatch(m -> fp.equals(m.fingerprint()));
        } catch (IOException e) {
            return true; // cannot identify the machine - never lock out on that basis
        }
    }

    private static List<Machine> activeMachines(DocumentSnapshot snap) {
        List<Machine> list = new ArrayList<>();
        if (snap == null || !snap.exists() || !(snap.get(MACHINES) instanceof List<?> raw)) return list;
        for (Object o : raw) {
            // Disabled entries and entries without a non-blank string fingerprint are skipped.
            // Fields of the wrong type become null.
            if (!(o instanceof Map<?, ?> m) || Boolean.TRUE.equals(m.get("disabled"))) continue;
            if (!(m.get("fingerprint") instanceof String fp) || fp.isBlank()) continue;
            list.add(new Machine(fp,
                    m.get("name") instanceof String n ? n : null,
                    m.get("activated_at") instanceof Timestamp a ? a : null,
                    m.get("last_seen_at") instanceof Timestamp s ? s : null));
        }
        return list;
    }

    private static Map<String, Object> entry(String fingerprint, String name,
                                             Timestamp activatedAt, Timestamp lastSeenAt) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("fingerprint", fingerprint);
        // A null name is stored as an empty string. Null timestamps are left out instead of
        // written as null.
        e.put("name", name == null ? "" : name);
        if (activatedAt != null) e.put("activated_at", activatedAt);
        if (lastSeenAt != null) e.put("last_seen_at", lastSeenAt);
        return e;
    }
}
