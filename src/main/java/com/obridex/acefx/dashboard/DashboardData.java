package com.obridex.acefx.dashboard;

import java.util.List;
import java.util.function.IntConsumer;

/**
 * Data the dashboard displays and the operations it can trigger. Snapshot getters may return null
 * for fields that are currently unknown.
 */
public interface DashboardData {

    // ---- snapshot records --------------------------------------------------------------------

    /** Server identity and ports. */
    record ServerInfo(
            String hospitalCode,
            String hospitalName,
            String version,
            String webUrl,
            Integer webPort,
            String serverIp,
            String aeTitle,
            List<Integer> dicomPorts,
            List<Integer> listeningPorts,
            String studyIdentityMode,
            String storageDir,
            String logsDir,
            Boolean onlineUploadEnabled) {

        /** True when at least one DICOM port is currently listening. */
        public boolean dicomListening() {
            // Counts only ports actually bound, not the configured dicomPorts; an empty or null
            // list means none.
            return listeningPorts != null && !listeningPorts.isEmpty();
        }
    }

    /** Machine resources. */
    record SystemSnapshot(
            Double systemCpu,
            Double processCpu,
            Integer cores,
            Long heapUsed,
            Long heapMax,
            Long ramTotal,
            Long ramFree,
            Long diskFree,
            Long diskTotal,
            Long uptimeMs) {}

    /** Study / upload counters. */
    record WorkloadSnapshot(
            Long studiesToday,
            Long totalStudies,
            Integer uploadWaiting,
            Integer uploadRetrying,
            Integer uploadFailed,
            Integer uploadedPerMin,
            Long unmatchedReports,
            Long hotSeriesActive) {}

    /** A configuration problem worth a warning or error badge. */
    record Issue(Severity severity, String title, String detail) {
        public enum Severity { ERROR, WARNING }
    }

    // ---- reads -------------------------------------------------------------------------------

    ServerInfo serverInfo();

    /**
     * Fields in the returned records may be null when currently unknown.
     */
    SystemSnapshot system();

    WorkloadSnapshot workload();

    /** True when the viewer is available. */
    boolean viewerAvailable();

    /** Current configuration problems; empty when everything looks fine. */
    List<Issue> issues();

    /** False on a fresh install that has never been set up. */
    boolean initialized();

    // ---- operations --------------------------------------------------------------------------

    /** Result of the setup: did it work, the hospital name, and a user message. */
    record SetupResult(boolean ok, String hospitalName, String message) {}

    /** The fixed step list shown in the setup progress dialog, in order. */
    List<String> SETUP_STEPS = List.of(
            "Contacting Puru cloud",
            "Registering this computer",
            "Saving hospital settings",
            "Fetching online upload settings",
            "Preparing storage folders");

    /**
     * Runs the setup with the given email, reporting step indexes into {@link #SETUP_STEPS}
     * via {@code onProgress}. Returns the final result to show in the dialog.
     */
    SetupResult setUp(String email, java.util.function.IntConsumer onProgress);

    /** The server settings as currently saved. */
    Settings settings();

    /** Persists new server settings; changes take effect after the next restart. */
    void saveSettings(Settings settings) throws Exception;

    /**
     * The server settings:
     *
     * @param aeTitle            DICOM AE title.
     * @param dicomPorts         Comma-separated DICOM port list, e.g. {@code "104,11112"}.
     * @param storageDir         Storage folder.
     * @param studyIdentityMode  {@code PATIENT_STUDY_ID} or {@code STUDY_UID}.
     * @param passwordSha256     New settings-password digest, or null to keep the current one.
     */
    record Settings(
            String aeTitle,
            String dicomPorts,
            String storageDir,
            String studyIdentityMode,
            String passwordSha256) {}
}
