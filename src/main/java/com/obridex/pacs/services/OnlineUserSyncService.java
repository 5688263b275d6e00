package com.obridex.pacs.services;

import com.google.cloud.firestore.DocumentSnapshot;
import com.google.cloud.firestore.Firestore;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.Storage;
import com.obridex.pacs.entities.OnlineUser;
import com.obridex.pacs.repo.OnlineUserRepository;
import com.obridex.realtime.service.FirebaseService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Copies every online user record of this institute into the local PACS.
 * <p>
 * A user no longer found online is disabled here, not deleted.
 * <p>
 * A whole run is aborted if reading the portal fails, so nobody is ever
 * disabled by a failed reading. A reading that finds no users at all holds
 * the disabling back until that has happened five times in a row; the
 * holding counter is in memory, so five fresh runs after a restart also
 * disable everyone.
 */
@Service
public class OnlineUserSyncService {

    private static final Logger LOG = LoggerFactory.getLogger(OnlineUserSyncService.class);

    /** Largest sign that is copied; a bigger one is reported as an error. */
    private static final int MAX_SIGN_BYTES = 2 * 1024 * 1024;

    /** The scheduled job runs this often. */
    private static final long SYNC_INTERVAL_MS = 30 * 60 * 1000L;

    /**
     * Empty readings that must come one after another before everyone is
     * disabled. The counter lives in memory, so five fresh runs after a
     * restart also disable everyone.
     */
    private static final int EMPTY_SYNCS_BEFORE_DISABLE_ALL = 5;

    public record SyncResult(Date at, int added, int updated, int removed,
                             int signsDownloaded, List<String> errors) {
    }

    private final OnlineUserRepository onlineUserRepository;
    private final FirebaseService firebaseService;
    private final VariableFactoryService variableFactoryService;

    private volatile SyncResult lastResult;
    /** Empty readings in a row; only changed inside the synchronized sync. */
    private int emptySyncsInARow;

    public OnlineUserSyncService(OnlineUserRepository onlineUserRepository,
                                 FirebaseService firebaseService,
                                 VariableFactoryService variableFactoryService) {
        this.onlineUserRepository = onlineUserRepository;
        this.firebaseService = firebaseService;
        this.variableFactoryService = variableFactoryService;
    }

    public SyncResult getLastResult() {
        return lastResult;
    }

    /** Whether an online sync can run on this PACS Ace at all. */
    public boolean isOnlineMode() {
        return variableFactoryService.isOnlineAllowed()
                && firebaseService.getFirestore() != null;
    }

    /** Folder of the delivered signs. */
    public String signDir() {
        return variableFactoryService.getStorageDir() + "/reports/radiologist_info";
    }

    /** The local sign picture of a user, or null when there is none. */
    public File signFileOf(OnlineUser user) {
        if (user == null || StringUtils.isBlank(user.getSignFile())) {
            return null;
        }
        File f = new File(signDir(), user.getSignFile());
        return f.isFile() ? f : null;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void syncOnStartup() {
        if (!isOnlineMode()) {
            return;
        }
        try {
            sync();
        } catch (Exception e) {
            LOG.error("Online user sync at startup failed: {}", e.getMessage());
        }
    }

    @Scheduled(initialDelay = SYNC_INTERVAL_MS, fixedDelay = SYNC_INTERVAL_MS)
    public void scheduledSync() {
        if (!isOnlineMode()) {
            return;
        }
        try {
            sync();
        } catch (Exception e) {
            LOG.error("Scheduled online user sync failed: {}", e.getMessage());
        }
    }

    /**
     * Reads this clinic's users from the online portal and copies them in.
     * Throws when it cannot read them; a complete but empty reading is not a
     * failure and disables everyone once {@link #EMPTY_SYNCS_BEFORE_DISABLE_ALL}
     * come in a row.
     */
    public synchronized SyncResult sync() throws Exception {
        if (!isOnlineMode()) {
            throw new IllegalStateException("Online mode is off on this PACS Ace");
        }
        String institute = variableFactoryService.getInstituteNameCaps();
        if (StringUtils.isBlank(institute)) {
            throw new IllegalStateException("Institute name is not set up on this PACS Ace");
        }

        Firestore firestore = firebaseService.getFirestore();
        List<? extends DocumentSnapshot> docs;
        try {
            docs = firestore.collection("users")
                    .whereArrayContains("instituteID", institute)
                    .get().get(30, TimeUnit.SECONDS).getDocuments();
        } catch (Exception e) {
            throw new IllegalStateException("Could not read users from the Puru online portal "
                    + "(check internet): " + e.getMessage(), e);
        }

        Map<String, OnlineUser> existing = new HashMap<>();
        for (OnlineUser u : onlineUserRepository.findAll()) {
            if (u.getEmail() != null) {
                existing.put(key(u.getEmail()), u);
            }
        }

        Date now = new Date();
        int added = 0;
        int updated = 0;
        int removed = 0;
        int signs = 0;
        List<String> errors = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        for (DocumentSnapshot doc : docs) {
            Map<String, Object> data = doc.getData();
            String email = str(data, "email");
            // The email is read before the null check; str tolerates a null map, so a document
            // without data is skipped here rather than failing.
            if (data == null || email == null) {
                LOG.warn("Online user {} skipped: no email", doc.getId());
                continue;
            }
            // A second portal document with the same email (ignoring case and spaces) is skipped,
            // so only the first one is copied.
            if (!seen.add(key(email))) {
                continue;
            }
            try {
                // Lookup is by the trimmed, lower-cased email, so case or spacing differences
                // online never create a second local record.
                OnlineUser u = existing.get(key(email));
                boolean isNew = (u == null);
                if (isNew) {
                    u = new OnlineUser();
                    u.setEmail(email);
                }
                boolean signDownloaded = applyCloudFields(u, data);
                if (signDownloaded) {
                    signs++;
                }
                // Seeing the user online again clears a previous disabling mark; active and
                // default come from the portal fields just copied.
                u.setRemovedOnline(null);
                u.setLastSyncedAt(now);
                onlineUserRepository.save(u);
                if (isNew) {
                    added++;
                } else {
                    updated++;
                }
            } catch (Exception e) {
                LOG.error("Online user {} could not be synced", email, e);
                errors.add(email + ": " + e.getMessage());
            }
        }

        // A reading with no users holds the disabling back until
        // EMPTY_SYNCS_BEFORE_DISABLE_ALL of them come in a row. A restart
        // takes that many such readings again to disable anyone.
        boolean holdDisable = false;
        // Example: four empty readings in a row only warn; the fifth disables everyone. Any
        // non-empty reading resets the count to zero.
        if (docs.isEmpty()) {
            emptySyncsInARow++;
            if (emptySyncsInARow < EMPTY_SYNCS_BEFORE_DISABLE_ALL) {
                holdDisable = true;
                String msg = "The online portal returned no users for " + institute + " ("
                        + emptySyncsInARow + " of " + EMPTY_SYNCS_BEFORE_DISABLE_ALL
                        + " empty syncs in a row); everyone will be disabled after "
                        + EMPTY_SYNCS_BEFORE_DISABLE_ALL;
                LOG.warn(msg);
                errors.add(msg);
            }
        } else {
            emptySyncsInARow = 0;
        }
        // Anyone linked here but no longer seen is disabled, not deleted.
        for (Map.Entry<String, OnlineUser> e : existing.entrySet()) {
            if (holdDisable) {
                break;
            }
            OnlineUser u = e.getValue();
            if (seen.contains(e.getKey())
                    || (Boolean.TRUE.equals(u.getRemovedOnline()) && !u.getActive() && !u.getDefault())) {
                continue;
            }
            u.setRemovedOnline(true);
            u.setActive(false);
            u.setDefault(false);
            onlineUserRepository.save(u);
            removed++;
        }

        SyncResult result = new SyncResult(now, added, updated, removed, signs, errors);
        lastResult = result;
        LOG.info("Online users synced for {}: {} in portal, {} added, {} updated, {} no longer linked, "
                + "{} sign(s) downloaded, {} error(s)",
                institute, docs.size(), added, updated, removed, signs, errors.size());
        return result;
    }

    /**
     * Copies one portal document into the entity, including the sign when it
     * is new. Returns true when a sign was downloaded.
     */
    private boolean applyCloudFields(OnlineUser u, Map<String, Object> data) throws Exception {
        String name = str(data, "name");
        if (name != null) {
            u.setName(name);
        }
        // A missing "active" field counts as active; only an explicit false disables the account.
        u.setActive(!Boolean.FALSE.equals(data.get("active")));
        if (!u.getActive()) {
            // A disabled account cannot stay the default.
            u.setDefault(false);
        }
        // Roles not given as a map leave every role flag false.
        Map<?, ?> roles = data.get("roleList") instanceof Map<?, ?> m ? m : Map.of();
        u.setAgency(Boolean.TRUE.equals(roles.get("agency")));
        u.setConsultant(Boolean.TRUE.equals(roles.get("consultant")));
        u.setObserver(Boolean.TRUE.equals(roles.get("observer")));
        u.setRadiologist(Boolean.TRUE.equals(roles.get("radiologist")));
        u.setTechnician(Boolean.TRUE.equals(roles.get("technician")));

        // Until the account has a finished profile, there is nothing more to copy.
        long profileUpdatedAt = data.get("profileUpdatedAt") instanceof Number n
                ? n.longValue() : 0L;
        if (profileUpdatedAt <= 0) {
            return false;
        }
        u.setProfileUpdatedAt(profileUpdatedAt);
        u.setDegree(str(data, "degree"));
        u.setDesignation(str(data, "designation"));
        u.setMciNumber(str(data, "mciNumber"));
        String whatsapp = str(data, "whatsappNumber");
        // The phone number is used only when no WhatsApp number is set.
        u.setWhatsapp(whatsapp != null ? whatsapp : str(data, "phone"));

        String signImage = str(data, "signImage");
        if (signImage == null) {
            // Removed online: the local copy goes too.
            deleteSign(u);
            u.setSignImage(null);
            return false;
        }
        // The sign is downloaded again when the path changed or the local file has gone missing.
        if (signImage.equals(u.getSignImage()) && signFileOf(u) != null) {
            return false;
        }
        downloadSign(u, signImage);
        return true;
    }

    /** Downloads the account's sign from cloud storage into the sign dir. */
    private void downloadSign(OnlineUser u, String signImage) throws Exception {
        if (!signImage.startsWith("gs://")) {
            throw new IllegalStateException("Sign image path is not gs://: " + signImage);
        }
        String rest = signImage.substring("gs://".length());
        int slash = rest.indexOf('/');
        if (slash <= 0) {
            throw new IllegalStateException("Sign image path has no object: " + signImage);
        }
        byte[] bytes;
        try {
            bytes = firebaseService.getStorage().readAllBytes(
                    BlobId.of(rest.substring(0, slash), rest.substring(slash + 1)));
        } catch (Exception e) {
            throw new IllegalStateException("Sign download denied or missing ("
                    + e.getMessage() + ")", e);
        }
        // The size check runs after the whole object has been read into memory.
        if (bytes.length > MAX_SIGN_BYTES) {
            throw new IllegalStateException("Sign image is " + bytes.length / 1024
                    + " KB, larger than 2 MB");
        }
        int dot = signImage.lastIndexOf('.');
        // The extension is taken only from a dot inside the last path segment; otherwise "png" is
        // used.
        String ext = (dot > signImage.lastIndexOf('/'))
                ? signImage.substring(dot + 1).toLowerCase(java.util.Locale.ROOT) : "png";
        String fileName = "sign-" + emailHash(u.getEmail()) + "-"
                + System.currentTimeMillis() + "." + ext;
        File dir = new File(signDir());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create folder " + dir);
        }
        Files.write(new File(dir, fileName).toPath(), bytes);
        // New file first, old one after, so a re-download keeps the old
        // picture if it is stopped in the middle of it.
        deleteSign(u);
        u.setSignFile(fileName);
        u.setSignImage(signImage);
    }

    private void deleteSign(OnlineUser u) {
        File old = signFileOf(u);
        if (old != null && !old.delete()) {
            LOG.warn("Old sign {} could not be deleted", old);
        }
        u.setSignFile(null);
    }

    /** Keeps the account's email out of the file name. */
    private static String emailHash(String email) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key(email).getBytes(StandardCharsets.UTF_8));
        // Only the first 12 hex characters (48 bits) of the hash are kept.
        return HexFormat.of().formatHex(hash).substring(0, 12);
    }

    private static String key(String email) {
        return email.trim().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Values are trimmed; blank or missing values become null, so setters receiving them clear the
     * field.
     */
    private static String str(Map<String, Object> data, String field) {
        Object v = data == null ? null : data.get(field);
        String s = v == null ? null : v.toString().trim();
        return StringUtils.isBlank(s) ? null : s;
    }
}
