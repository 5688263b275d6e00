/*
 * Shared string constants for report folder paths, a Firestore flag field name and a collection
 * name.
 */
package com.obridex.realtime.config;

public interface RealtimeConstants {
    String REPORT_ROOT_FOLDER = "/reports";
    String REPORT_UNPROCESSED_FOLDER = "/reports/unprocessed";
    String DECISION_FIELD_FIREBASE_DICOM="reportDownloadedAtRt";
    String FB_COLLECTION_NAME_USER="users";
}
