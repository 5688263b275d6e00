/*
 * Holds the string keys that name configuration properties, plus three default values for the AE
 * title, the DICOM server ports and the settings password, as interface constants that callers can
 * refer to unqualified.
 */
package com.obridex.realtime.utils;

public interface Property {


    String INIT = "init";
    String HOSPITAL_CODE = "hospital_code";
    String ONLINE_ALLOWED = "online_allowed";
    String EMAIL = "email";
    String SERVER_IP = "server_ip";
    String PRE_UPLOAD_MODALITIES = "pre_upload_modalities";
    String STORAGE_DIR = "storage_dir";
    String APPROACH = "approach";
    String GCP_PROJECT_ID = "gc_project_id";
    String GCP_REGION = "gc_region";
    String GCP_DATASET = "gc_dataset";
    String GCP_DATASTORE = "gc_datastore";
    String FB_COLLECTION = "fb_collection";
    String FB_FIRESTORE_URL = "firestore_url";
    String STORAGE_BUCKET = "storage_bucket";
    String CLUSTER = "property_cluster";
    String AE_TITLE = "ae_title";
    String DICOM_SERVER_PORTS = "dicom_server_ports";
    String NEW_DICOM_VIA_RMQ = "new_dicom_via_rmq";
    String STUDY_IDENTITY_MODE = "study_identity_mode";
    String SETTINGS_PASSWORD_SHA256 = "settings_password_sha256";
    /**
     * From here on the constants are default values rather than keys; the port default is a single
     * port written as a string.
     */
    String AE_TITLE_DEFAULT_VALUE = "PuruPacsAce";
    String DICOM_SERVER_PORTS_DEFAULT_VALUE = "104";
    String SETTINGS_PASSWORD_DEFAULT_VALUE = "PuruPacsAce";


}
