package com.obridex.pacs.services;

import com.google.cloud.firestore.DocumentSnapshot;
import com.google.cloud.firestore.Firestore;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Identifies the hospital this PACS belongs to.
 *
 * <p><b>Identity</b> is the hospital code from
 * {@code VariableFactoryService#getInstituteNameCaps()}.
 *
 * <p><b>Display name and cloud id</b> are read from the hospital document in
 * Firestore, when one exists. If there is no document, or the read fails,
 * the bare code is used instead.
 *
 * <p>The lookup is cached for half an hour.
 */
@Service
public class HospitalInfoService {

    private static final Logger LOG = LoggerFactory.getLogger(HospitalInfoService.class);

    /** How long a cloud lookup result is trusted before the next read. */
    private static final long CACHE_MS = 30 * 60 * 1000L;

    private final HeartbeatService heartbeat;
    private final VariableFactoryService variables;

    /**
     * Zero means nothing has been read yet, so the first call always goes to the cloud; volatile
     * lets other threads see a new stamp without locking.
     */
    private volatile long cachedAt;

    /** null   = no name read from the cloud yet
     *  other  = properly-cased name from the cloud */
    private volatile String cachedName;
    /**
     * Null when the document has no city; otherwise proper-cased like the name.
     */
    private volatile String cachedCity;
    /**
     * Set whenever a document is found, even one without a name, so cloudId() can differ from
     * code() while name() still falls back.
     */
    private volatile String cachedDocId;

    public HospitalInfoService(HeartbeatService heartbeat, VariableFactoryService variables) {
        this.heartbeat = heartbeat;
        this.variables = variables;
    }

    // ─── Identity ────────────────────────────────────────────────────────────

    /** The hospital code this PACS is bound to. */
    public String code() {
        // Trimmed and never null, so callers can test isEmpty() instead of null.
        return StringUtils.trimToEmpty(variables.getInstituteNameCaps());
    }

    /** Short display name — from the cloud if known, otherwise the code. */
    public String name() {
        refresh();
        // Blank as well as null falls back, so a name of spaces never reaches callers.
        return StringUtils.isNotBlank(cachedName) ? cachedName : code();
    }

    /** The Firestore document id that holds this hospital, otherwise the code. */
    public String cloudId() {
        refresh();
        return StringUtils.isNotBlank(cachedDocId) ? cachedDocId : code();
    }

    /** "Name, City", or just the name if it already contains the city; {@code null} if unknown. */
    public String displayName() {
        refresh();
        // No cloud name means null here, not the code, so callers can tell a real name from the
        // fallback.
        if (StringUtils.isBlank(cachedName)) return null;
        String city = cachedCity;
        // Case-insensitive check: "City General Hospital" with city "City" stays as is, with city
        // "Pune" it becomes "City General Hospital, Pune".
        return (StringUtils.isBlank(city) || cachedName.toLowerCase().contains(city.toLowerCase()))
                ? cachedName
                : cachedName + ", " + city;
    }

    /** The raw Firestore hospital document, or {@code null} if there is none. */
    public DocumentSnapshot hospitalDoc() throws Exception {
        String code = code();
        // An empty code would make an empty document id, so skip the read.
        if (code.isEmpty()) return null;
        Firestore firestore = heartbeat.firestore();
        if (firestore == null) return null;
        // Try the code as the document id, then in lower case.
        for (String id : new String[]{code, code.toLowerCase()}) {
            DocumentSnapshot doc =
                    firestore.collection("hospital").document(id).get().get(5, TimeUnit.SECONDS);
            if (doc.exists()) return doc;
        }
        return null;
    }

    // ─── Cache ───────────────────────────────────────────────────────────────

    private void refresh() {
        long now = System.currentTimeMillis();
        // Within 30 minutes of the last attempt nothing is read, whether that attempt worked or
        // not.
        if (cachedAt != 0 && now - cachedAt < CACHE_MS) return;
        // Stamped before the read, so concurrent callers inside the window return at once with the
        // old values instead of all reading.
        cachedAt = now;            // also after a failure, so we do not hammer the cloud
        try {
            DocumentSnapshot doc = hospitalDoc();
            if (doc != null) cachedDocId = doc.getId();

            if (doc == null || StringUtils.isBlank(doc.getString("name"))) {
                // Keep the name we already had; do not overwrite it
                // with nothing.
                return;
            }
            cachedName = properCase(doc.getString("name").trim());
            String city = doc.getString("city");
            // Only updated together with the name; a document without a name leaves the old city
            // too.
            cachedCity = StringUtils.isBlank(city) ? null : properCase(city.trim());
        } catch (Exception e) {
            // DEBUG only: callers fall back to the code.
            LOG.debug("Hospital name not read from the cloud: {}", e.getMessage());
            // Leave cachedName as-is: null (new) or whatever we last had (kept on failure).
        }
    }

    /** "CITY GENERAL HOSPITAL" -> "City General Hospital". Anything with lower-case letters is left alone. */
    static String properCase(String s) {
        // A string with any lower-case letter differs from its upper-case form and is returned
        // unchanged; a string with no letters is also unchanged.
        if (!s.equals(s.toUpperCase())) return s;
        StringBuilder sb = new StringBuilder(s.length());
        boolean start = true;
        for (char c : s.toCharArray()) {
            sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
            // Any non-letter, non-digit starts a new word: "ST. MARY'S" gives "St. Mary'S".
            start = !Character.isLetterOrDigit(c);
        }
        return sb.toString();
    }
}
