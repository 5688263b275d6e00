package com.obridex.pacs.Utils;

import com.obridex.pacs.entities.Study;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Small helpers shared by the services and controllers: dates, identifiers and Firestore keys.
 */
public class PuruPacsUtils {

	private PuruPacsUtils() {
	}

	/** Now minus the given number of days. */
	public static Date nMinusDaysDate(int days) {
		Calendar calendar = Calendar.getInstance();
		// Counts calendar days in the server's time zone, so the clock time is kept across a
		// daylight-saving change. A negative count moves forward.
		calendar.add(Calendar.DAY_OF_MONTH, -days);
		return calendar.getTime();
	}

	public static Date asDate(LocalDateTime localDateTime) {
		// Uses the server's time zone. At an overlapping daylight-saving hour the earlier offset
		// is taken.
		return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Start and end of a date range given as {@code yyyy-MM-dd} path values: the start at 00:00 of
	 * its day, the end at the last millisecond of its day.
	 */
	public static ArrayList<Date> getStartAndEndDateFromPathVariable(String startDate, String endDate)
			throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Strict parsing: an impossible day such as the 30th of February throws ParseException
		// instead of rolling into March.
		format.setLenient(false);
		ArrayList<Date> dates = new ArrayList<>();
		dates.add(format.parse(startDate));
		Calendar end = Calendar.getInstance();
		end.setTime(format.parse(endDate));
		// The next midnight minus 1 ms gives 23:59:59.999 of the end day. The end is not swapped
		// when it comes before the start.
		end.add(Calendar.DAY_OF_MONTH, 1);
		end.add(Calendar.MILLISECOND, -1);
		dates.add(end.getTime());
		return dates;
	}

	/** Key of a patient's study: patient id and study id joined by an underscore. */
	public static String prepareStudyIdentifier(String patientId, String studyId) {
		// Null parts become the text "null": "P1" and "7" give "P1_7", but null and "7" give
		// "null_7".
		return patientId + "_" + studyId;
	}

	/** Key of a protocol setup row: modality and protocol (series description), upper case. */
	public static String getKeyForProtocolMap(String modality, String protocolName) {
		// Trimmed and upper-cased with the root locale, so " ct " and "Chest PA" give "CT_CHEST
		// PA". Null parts become empty, giving for example "_CHEST PA".
		return (StringUtils.trimToEmpty(modality) + "_" + StringUtils.trimToEmpty(protocolName)).toUpperCase(Locale.ROOT);
	}

	/** Kind of a study document, from its file extension. */
	public static String getFormat(String extension) {
		String ext = StringUtils.trimToEmpty(extension).toLowerCase(Locale.ROOT);
		switch (ext) {
		case "jpg":
		case "jpeg":
		case "png":
		case "gif":
		case "bmp":
			return "image";
		case "pdf":
			return "pdf";
		case "doc":
		case "docx":
			return "word";
		default:
			// An unknown extension comes back lower-cased as given. A blank one gives "file".
			return ext.isEmpty() ? "file" : ext;
		}
	}

	/**
	 * Firestore key of a study's document from its patient id and study id. The new approach keeps
	 * all hospitals in one collection, so the key starts with the institute code.
	 */
	public static String getFirestoreDocumentKeyForStudy(boolean isNewApproach, String institute, String patientId,
			String studyId) {
		String key = prepareStudyIdentifier(patientId, studyId);
		// Example: institute "H1", patient "P1", study "7" gives "H1_P1_7", or "P1_7" under the
		// old approach.
		return isNewApproach ? institute + "_" + key : key;
	}

	/** Firestore key of a study published under the patient id / study id scheme. */
	public static String getFirestoreDocId(Study study, boolean isNewApproach, String institute) {
		// The study must have a patient, or this throws NullPointerException.
		return getFirestoreDocumentKeyForStudy(isNewApproach, institute, study.getPatient().getPatientID(),
				study.getStudyID());
	}

	/**
	 * Firestore key for a study not yet published: by StudyInstanceUID in that identity mode,
	 * otherwise the patient id / study id key.
	 */
	public static String newFirestoreDocId(PuruPacsConstant.StudyIdentityMode mode, Study study, boolean isNewApproach,
			String institute) {
		// In UID mode a blank StudyInstanceUID still falls back to the patient id / study id key.
		if (mode == PuruPacsConstant.StudyIdentityMode.STUDY_UID && StringUtils.isNotBlank(study.getStudyInstanceUID())) {
			return isNewApproach ? institute + "_" + study.getStudyInstanceUID() : study.getStudyInstanceUID();
		}
		return getFirestoreDocId(study, isNewApproach, institute);
	}
}
