package com.obridex.pacs.services;

import com.google.cloud.Timestamp;
import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.DocumentSnapshot;
import com.google.cloud.firestore.Firestore;
import com.obridex.pacs.entities.ShareMessage;
import com.obridex.pacs.repo.ShareMessageRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Keeps the SENT → DELIVERED → READ status of WhatsApp messages in step with the status records stored
 * in Firestore under {@code hospital/{code}/communication/{phone}/whatsapp/{externalMessageId}}.
 */
@Service
public class WhatsappStatusSyncService {

    private static final Logger LOG = LoggerFactory.getLogger(WhatsappStatusSyncService.class);

    /** How far back to keep polling an open message before giving up on it. */
    private static final long LOOKBACK_MS = 7L * 24 * 60 * 60 * 1000;

    private final ShareMessageRepository repo;
    private final HeartbeatService heartbeat;
    private final HospitalInfoService hospital;

    public WhatsappStatusSyncService(ShareMessageRepository repo, HeartbeatService heartbeat,
                                     HospitalInfoService hospital) {
        this.repo = repo;
        this.heartbeat = heartbeat;
        this.hospital = hospital;
    }

    /** Scheduled driver — one query on the recent, still-open sends, then a batched Firestore read. */
    @Scheduled(initialDelay = 60_000, fixedDelay = 30_000)
    public void syncPending() {
        // Only SENT and DELIVERED rows sent within the last seven days are polled; LOOKBACK_MS is
        // 604,800,000 ms. A row that never reaches a final state drops out of the query once its
        // send time is older than that.
        List<ShareMessage> open = repo.findByStatusInAndSentAtAfter(
                EnumSet.of(ShareMessage.Status.SENT, ShareMessage.Status.DELIVERED),
                new Date(System.currentTimeMillis() - LOOKBACK_MS));
        if (!open.isEmpty()) {
            sync(open);
        }
    }

    /**
     * Reads the status records for the given rows and promotes their status.
     */
    public void sync(List<ShareMessage> messages) {
        // Only touch WhatsApp rows that have an external message id and aren't in a terminal state yet.
        List<ShareMessage> open = new ArrayList<>();
        for (ShareMessage m : messages) {
            // A null status is skipped here, so apply() never has to compare against a missing
            // status.
            if (m.getChannel() == ShareMessage.Channel.WHATSAPP
                    && StringUtils.isNotBlank(m.getExternalMessageId())
                    && m.getStatus() != null
                    && !m.getStatus().isFinal()) {
                open.add(m);
            }
        }
        if (open.isEmpty()) {
            return;
        }
        String code = hospital.code();
        Firestore firestore = heartbeat.firestore();
        // A missing Firestore client or an empty hospital code makes the pass a no-op, and the
        // rows are tried again on the next scheduled run.
        if (firestore == null || code.isEmpty()) {
            return;
        }
        try {
            // getAll keeps every snapshot aligned to the refs array, so the two lists line up 1:1.
            DocumentReference[] refs = open.stream()
                    .map(m -> firestore.collection("hospital").document(code)
                            .collection("communication").document(m.getDestination())
                            .collection("whatsapp").document(m.getExternalMessageId()))
                    .toArray(DocumentReference[]::new);
            // This is one batched round trip for all open rows. It waits at most 15 seconds, and a
            // timeout falls into the catch below, so no rows are saved in that pass.
            List<DocumentSnapshot> snaps =
                    firestore.getAll(refs).get(15, TimeUnit.SECONDS);

            for (int i = 0; i < snaps.size(); i++) {
                // Index i pairs each row with the snapshot read from its own reference, because
                // refs was built from open in the same order.
                if (apply(open.get(i), snaps.get(i))) {
                    repo.save(open.get(i));
                }
            }
        } catch (Exception e) {
            // Any failure skips the whole pass and is logged only at debug level. Rows saved
            // before the failure stay saved.
            LOG.debug("WhatsApp status sync skipped: {}", e.getMessage());
        }
    }

    /** Promotes one row from its status record. Returns true if anything changed. */
    private static boolean apply(ShareMessage m, DocumentSnapshot doc) {
        if (doc == null || !doc.exists()) {
            return false;
        }
        Date delivered = date(doc, "deliveredAt");
        Date read = date(doc, "readAt");
        Date failed = date(doc, "failedAt");
        String statusField = StringUtils.defaultString(doc.getString("status")).toLowerCase();

        ShareMessage.Status next = m.getStatus();
        // The order of precedence is failed, then read, then delivered. A record carrying both
        // readAt and failedAt makes the row FAILED. If no signal is present, the status stays as
        // it is.
        if (failed != null || "failed".equals(statusField)) {
            next = ShareMessage.Status.FAILED;
        } else if (read != null || "read".equals(statusField)) {
            next = ShareMessage.Status.READ;
        } else if (delivered != null || "delivered".equals(statusField)) {
            next = ShareMessage.Status.DELIVERED;
        }

        // A field change alone also counts as a change. A first deliveredAt on an already
        // DELIVERED row is still saved.
        boolean changed = next != m.getStatus();
        m.setStatus(next);
        // Timestamps are set only once, so the first value recorded is never overwritten by a
        // later poll.
        if (delivered != null && m.getDeliveredAt() == null) { m.setDeliveredAt(delivered); changed = true; }
        if (read != null && m.getReadAt() == null) { m.setReadAt(read); changed = true; }
        if (next == ShareMessage.Status.FAILED && m.getFailedAt() == null) {
            // If the record has only status "failed" and no failedAt, the local clock supplies the
            // failure time.
            m.setFailedAt(failed != null ? failed : new Date());
            if (m.getErrorMessage() == null) { m.setErrorMessage("Not delivered"); }
            changed = true;
        }
        return changed;
    }

    /** Reads a timestamp field whether the SDK handed back a Timestamp or a Date. */
    private static Date date(DocumentSnapshot doc, String field) {
        // Any other type, or a missing field, is treated as absent and returns null.
        Object v = doc.get(field);
        if (v instanceof Timestamp t) {
            return t.toDate();
        }
        if (v instanceof Date d) {
            return d;
        }
        return null;
    }
}
