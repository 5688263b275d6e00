package com.obridex.pacs.Utils;

import com.obridex.pacs.entities.Study;
import com.obridex.pacs.server.DicomReader;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the date-based study folder layout {@code /yyyy/MMdd/StudyInstanceUID}.
 * <p>
 * A study with a valid StudyInstanceUID gets its own directory keyed by that
 * UID, so two studies sharing an Accession/Study ID never collide. A study
 * without a usable UID falls back to the legacy
 * modality/patientID/studyID layout.
 * <p>
 * Folders already assigned in this process are cached by UID, so repeated
 * calls with the same StudyInstanceUID return the same path.
 */
public final class StudyPaths {

    private static final Logger LOG = LoggerFactory.getLogger(StudyPaths.class);

    /**
     * Digits and dots only, at most 64 characters. Rejects path separators
     * and anything else that could escape the storage directory, since the
     * StudyInstanceUID is written straight into the filesystem path.
     */
    private static final Pattern UID_PATTERN = Pattern.compile("[0-9.]{1,64}");

    /**
     * Matches a folder assigned by this layout: {@code /yyyy/MMdd/StudyInstanceUID}.
     */
    private static final Pattern NEW_LAYOUT_PATTERN =
            Pattern.compile("/\\d{4}/\\d{4}/[0-9.]{1,64}");

    /**
     * A ".." path segment inside a legacy folder component.
     */
    private static final Pattern PARENT_SEGMENT =
            Pattern.compile("(^|[/\\\\])\\.\\.(?=[/\\\\]|$)");

    /**
     * STRICT with uuuu rejects dates that do not exist, such as 20230230, so a bad StudyDate falls
     * back to today instead of being rolled forward to another day.
     */
    private static final DateTimeFormatter DICOM_DA = DateTimeFormatter
            .ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter YEAR = DateTimeFormatter.ofPattern("yyyy");
    private static final DateTimeFormatter MONTH_DAY = DateTimeFormatter.ofPattern("MMdd");

    /** Windows MAX_PATH is 260; warn well before hitting it. */
    private static final int MAX_SAFE_PATH_LENGTH = 240;

    /**
     * Access-ordered LRU cache of folders already assigned per StudyInstanceUID.
     */
    private static final int RECENT_DIR_CACHE_SIZE = 5000;
    /**
     * Access order (the third constructor argument) plus removeEldestEntry keeps at most 5000
     * UIDs, dropping the one least recently looked up. The synchronized wrapper lets
     * computeIfAbsent run under one lock, so concurrent calls for one UID get one path.
     */
    private static final Map<String, String> RECENT_DIRS = Collections.synchronizedMap(
            new LinkedHashMap<String, String>(256, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > RECENT_DIR_CACHE_SIZE;
                }
            });

    private StudyPaths() {
    }

    /**
     * Returns the folder path for a newly arriving study: keyed by
     * StudyInstanceUID and study date when the UID is valid, otherwise the
     * legacy modality/patient id/study id folder.
     */
    public static String newStudyDir(DicomReader reader) {
        return newStudyDir(
                reader.getStudyDate(),
                reader.getStudyInstanceUID(),
                reader.getModality(),
                reader.getPatientID(),
                legacyStudyId(reader.getStudyID(), reader.getAccessionNumber()));
    }

    /**
     * Same as {@link #newStudyDir(DicomReader)}, taking the header values directly.
     */
    public static String newStudyDir(String studyDate, String studyInstanceUID,
            String modality, String patientId, String studyId) {
        // The trimmed UID is both the cache key and the last path segment, so " 1.2.3" and "1.2.3"
        // map to the same folder.
        String uid = StringUtils.trimToEmpty(studyInstanceUID);
        if (!isValidUid(uid)) {
            // Unusable UID: the study is still stored, under the legacy
            // modality/patient/study folder.
            LOG.warn("Invalid StudyInstanceUID [{}],"
                    + " saving under legacy folder /{}/{}/{}",
                    studyInstanceUID, modality, patientId, studyId);
            return legacyStudyDir(modality, patientId, studyId);
        }
        // Only the first call for a UID computes the date folder. Later instances with a different
        // or missing StudyDate reuse it, and a UID evicted from the cache may be recomputed under
        // today's date if its StudyDate is unusable.
        return RECENT_DIRS.computeIfAbsent(uid, k -> {
            LocalDate d = parseStudyDate(studyDate);
            return "/" + YEAR.format(d) + "/" + MONTH_DAY.format(d) + "/" + k;
        });
    }

    /**
     * Legacy layout: {@code /modality/patientId/studyId}.
     * A ".." segment in any component is replaced so the folder stays
     * below the storage directory.
     */
    public static String legacyStudyDir(String modality, String patientId, String studyId) {
        return "/" + legacyComponent(modality) + "/" + legacyComponent(patientId)
                + "/" + legacyComponent(studyId);
    }

    private static String legacyComponent(String value) {
        // A null component stays null and is concatenated as the text "null" by legacyStudyDir.
        if (value == null) {
            return null;
        }
        // $1 keeps the separator before the match, so "a/../b" becomes "a/__/b" and ".." becomes
        // "__". Other characters, separators included, pass through unchanged.
        return PARENT_SEGMENT.matcher(value).replaceAll("$1__");
    }

    /**
     * Folder of a stored study: its recorded storage path, or the legacy
     * layout when no storage path was recorded.
     */
    public static String studyDir(Study study) {
        // A non-blank recorded path wins even if it is in the legacy layout; only a blank one
        // triggers the rebuild from entity fields.
        if (StringUtils.isNotBlank(study.getStoragePath())) {
            return study.getStoragePath();
        }
        return legacyStudyDir(study.getModality(), study.getPatient().getPatientID(), study.getStudyID());
    }

    /**
     * Study id used by the legacy layout; falls back to the accession number
     * when the study id is missing or the literal "null".
     */
    public static String legacyStudyId(String studyId, String accessionNumber) {
        // Only exactly null or "null" in any case falls back; an empty or blank study id is kept
        // as is.
        return (studyId == null || "null".equalsIgnoreCase(studyId))
                ? accessionNumber : studyId;
    }

    public static boolean isValidUid(String uid) {
        return uid != null && UID_PATTERN.matcher(uid).matches();
    }

    /**
     * Whether {@code studyDir} matches the {@code /yyyy/MMdd/StudyInstanceUID} layout.
     */
    public static boolean isNewLayout(String studyDir) {
        return studyDir != null && NEW_LAYOUT_PATTERN.matcher(studyDir).matches();
    }

    /** Whether a study's folder was computed by {@link #newStudyDir}. */
    public static boolean isNewLayout(Study study) {
        // A recorded storage path marks a study stored in this layout.
        return StringUtils.isNotBlank(study.getStoragePath());
    }

    private static LocalDate parseStudyDate(String studyDate) {
        String raw = StringUtils.trimToEmpty(studyDate);
        if (!raw.isEmpty()) {
            try {
                return LocalDate.parse(raw, DICOM_DA);
            } catch (DateTimeParseException e) {
                LOG.warn("Invalid StudyDate [{}], using today's date for the study folder",
                        studyDate);
            }
        }
        // Reached for a blank date and for one that fails to parse; uses the server's default time
        // zone.
        return LocalDate.now();
    }

    /**
     * Logs a warning when {@code absolutePath} is longer than
     * {@link #MAX_SAFE_PATH_LENGTH}, approaching the Windows MAX_PATH of 260.
     */
    public static void warnIfPathTooLong(String absolutePath) {
        if (absolutePath != null && absolutePath.length() > MAX_SAFE_PATH_LENGTH) {
            LOG.warn("Path is {} chars (> {}), may hit the Windows 260-char limit: {}",
                    absolutePath.length(), MAX_SAFE_PATH_LENGTH, absolutePath);
        }
    }

}
