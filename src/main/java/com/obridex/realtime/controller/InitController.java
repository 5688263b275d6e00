/*
 * Onboards this installation from an email address. The email is posted to a cloud endpoint, the
 * reply is parsed as a Hospital, the machine is claimed for that hospital, and the hospital's
 * settings are saved to the property repository. When online use is allowed, the hospital's
 * property cluster is fetched from a second endpoint and its cloud project, Firestore and storage
 * settings are saved too. The data folder tree is then created, and "init"="1" is written last to
 * mark a completed setup. Progress is reported through the STEP_* codes, and /init/{email} runs
 * the same flow with no progress callback.
 */
package com.obridex.realtime.controller;

import com.google.gson.Gson;
import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.entities.PuruProperty;
import com.obridex.pacs.entities.PuruPropertyRepository;
import com.obridex.pacs.services.MachineActivationService;
import com.obridex.realtime.pojo.Hospital;
import com.obridex.realtime.pojo.PropertyCluster;
import com.obridex.realtime.service.FirebaseService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.function.IntConsumer;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class InitController {

    private static final Logger LOG = LoggerFactory.getLogger(InitController.class);
    /**
     * Both endpoint URLs come from configuration, and the shown defaults apply when the properties
     * are absent.
     */
    @Value("${puru.cloud.init-url:https://onboarding-lookup.example}") private String URL_INIT;
    @Value("${puru.cloud.cluster-url:https://settings-lookup.example}") private String URL_GET_CLUSTER;

    /**
     * Step codes are passed to onStep in this order; STEP_ONLINE is reported only when the
     * hospital allows online use.
     */
    public static final int STEP_CLOUD = 0;
    public static final int STEP_MACHINE = 1;
    public static final int STEP_SAVE = 2;
    public static final int STEP_ONLINE = 3;
    public static final int STEP_FOLDERS = 4;

    /**
     * Outcome of an {@link #initialize} run. On failure, {@code ok} is false
     * and {@code message} carries the reason or error.
     */
    public record InitResult(boolean ok, String hospitalName, String message) {}

    @Autowired
    PuruPropertyRepository puruPropertyRepository;

    @Autowired
    FirebaseService firebaseService;

    @Autowired
    MachineActivationService machineActivationService;

    /**
     * Returns only the result message as plain text; initialize catches its own exceptions, so
     * this catch covers failures outside it.
     */
    @GetMapping("/init/{email}")
    public String getHospitalAndValidInfo(@PathVariable String email) {
        try {
            return POSTReqForHospital(email);
        } catch (Exception e) {
            LOG.error("Exception occurred", e);
            return "Exception Occurred" + e.getMessage();
        }
    }

    /**
     * Runs the flow with a no-op step callback and drops the ok flag and hospital name, so a
     * caller can tell success only from the message text.
     */
    public String POSTReqForHospital(String email) {
        return initialize(email, step -> {}).message();
    }

    /**
     * Onboarding flow. Reports one of the STEP_* constants via {@code onStep}
     * as it advances. Failures are returned in the result rather than thrown.
     */
    public InitResult initialize(String email, IntConsumer onStep) {
        try {
            onStep.accept(STEP_CLOUD);
            String resString = POST(URL_INIT, email); // cloud endpoint that takes the user's email and returns the Hospital
            Gson gson = new Gson();

            // An empty body, which POST returns for any non-200 reply, makes Gson return null and
            // is reported as no hospital found.
            Hospital hospital = gson.fromJson(resString, Hospital.class);
            if (hospital == null) {
                return new InitResult(false, null, "No Hospital found with provided email");
            }

            onStep.accept(STEP_MACHINE);
            // claim returns null when the machine may be activated for this hospital; otherwise
            // its refusal message ends the flow before anything is saved.
            String refusal = machineActivationService.claim(hospital.getShortName(), hospital.getName());
            if (refusal != null) {
                return new InitResult(false, hospital.getName(), refusal);
            }

            onStep.accept(STEP_SAVE);
            // No "init" key means no earlier run completed; only then is the study identity mode
            // defaulted to STUDY_UID, and an existing mode is never overwritten.
            boolean firstSetup = !puruPropertyRepository.existsById("init");
            if (firstSetup && !puruPropertyRepository.existsById("study_identity_mode")) {
                puruPropertyRepository.save(new PuruProperty("study_identity_mode",
                        PuruPacsConstant.StudyIdentityMode.STUDY_UID.name()));
            }
            // Each setting is saved under a fixed key, so rerunning onboarding replaces the
            // earlier values for those keys.
            PuruProperty emailProperty = new PuruProperty("email", hospital.getEmail());
            puruPropertyRepository.save(emailProperty);
            PuruProperty hospitalCodeProperty = new PuruProperty("hospital_code", hospital.getShortName());
            puruPropertyRepository.save(hospitalCodeProperty);
            PuruProperty onlineAllowedProperty = new PuruProperty("online_allowed", String.valueOf(hospital.isOnlineAllowed()));
            puruPropertyRepository.save(onlineAllowedProperty);
            PuruProperty serverIpProperty = new PuruProperty("server_ip", hospital.getServerIp());
            puruPropertyRepository.save(serverIpProperty);
            // The same data location is stored as storage_dir and later serves as the root of the
            // folder tree.
            String dataLocationParent = hospital.getDataLocation();
            PuruProperty storageDirProperty = new PuruProperty("storage_dir", dataLocationParent);
            puruPropertyRepository.save(storageDirProperty);
            PuruProperty approachProperty = new PuruProperty("approach", hospital.getOnlineApproachType());
            puruPropertyRepository.save(approachProperty);
            PuruProperty aeTitleProperty = new PuruProperty("ae_title", hospital.getAeTitle());
            puruPropertyRepository.save(aeTitleProperty);
            PuruProperty dicomPortsProperty = new PuruProperty("dicom_server_ports", hospital.getDicomServerPortsCSV());
            puruPropertyRepository.save(dicomPortsProperty);

            if (hospital.isOnlineAllowed()) {
                onStep.accept(STEP_ONLINE);
                // The cluster name is saved before the fetch, so it stays stored even if the fetch
                // fails.
                PuruProperty propertyClusterProperty = new PuruProperty("property_cluster", hospital.getPropertyCluster());
                puruPropertyRepository.save(propertyClusterProperty);
                PropertyCluster propertyCluster = getPropertyCluster(hospital.getPropertyCluster());
                // getPropertyCluster turns every error into null; rethrowing it as an IOException
                // makes the user see the cloud-unreachable message.
                if (propertyCluster == null) {
                    throw new IOException("could not fetch online settings for cluster " + hospital.getPropertyCluster());
                }
                PuruProperty gcProjectIdProperty = new PuruProperty("gc_project_id", propertyCluster.getProjectId());
                puruPropertyRepository.save(gcProjectIdProperty);
                PuruProperty gcDatasetProperty = new PuruProperty("gc_dataset", propertyCluster.getDataset());
                puruPropertyRepository.save(gcDatasetProperty);
                PuruProperty gcDatastoreProperty = new PuruProperty("gc_datastore", propertyCluster.getDatastore());
                puruPropertyRepository.save(gcDatastoreProperty);
                PuruProperty gcRegionProperty = new PuruProperty("gc_region", propertyCluster.getRegion());
                puruPropertyRepository.save(gcRegionProperty);
                PuruProperty fbCollectionProperty = new PuruProperty("fb_collection", propertyCluster.getCollectionName());
                puruPropertyRepository.save(fbCollectionProperty);
                PuruProperty firestoreUrlProperty = new PuruProperty("firestore_url", propertyCluster.getFirestoreUrl());
                puruPropertyRepository.save(firestoreUrlProperty);
                PuruProperty storageBucketProperty = new PuruProperty("storage_bucket", propertyCluster.getBucketName());
                puruPropertyRepository.save(storageBucketProperty);
                PuruProperty preUploadModalitiesProperty = new PuruProperty(
                        "pre_upload_modalities",
                        StringUtils.join(hospital.getAutoUploadModality(), ",")
                );
                puruPropertyRepository.save(preUploadModalitiesProperty);
            }

            onStep.accept(STEP_FOLDERS);
            prepareAllFolders(dataLocationParent);
            // Because init is written last, a run that fails earlier leaves firstSetup true for
            // the next attempt, while the settings saved before the failure remain.
            PuruProperty initProperty = new PuruProperty("init", "1");
            puruPropertyRepository.save(initProperty);

            String successMsg = "Puru Pacs Ace is all set for " + hospital.getName();
            LOG.info(successMsg + " (" + email + ")");
            return new InitResult(true, hospital.getName(), successMsg);
        } catch (IOException e) {
            // network / cloud unreachable — surface a friendly reason
            LOG.error("Error occurred in Initializing", e);
            return new InitResult(false, null,
                    "Could not reach the Puru cloud: " + e.getMessage()
                            + ". Check the internet connection and try again.");
        } catch (Exception e) {
            LOG.error("Error occurred in Initializing", e);
            return new InitResult(false, null, "Unable to configure PuruPacsAce" + e.getMessage());
        }
    }

    /**
     * Posts the cluster name to the settings endpoint and parses the reply; every failure is
     * logged and becomes null, so the declared checked exceptions never leave this method.
     */
    public PropertyCluster getPropertyCluster(String clusterName) throws ExecutionException, InterruptedException {
        try {
            String resString = POST(URL_GET_CLUSTER, clusterName);
            Gson gson = new Gson();
            return gson.fromJson(resString, PropertyCluster.class);
        } catch (Exception e) {
            LOG.error("Error Occurred", e);
        }
        return null;
    }

    /**
     * Sends {"key": key} as a JSON body and returns the response body, or an empty string for any
     * status other than 200.
     */
    private String POST(String url, String key) throws IOException {
        String jsonString = null;
        JsonObjectBuilder job = Json.createObjectBuilder()
                .add("key", key);
        JsonObject jsonObject = job.build();
        try (Writer writer = new StringWriter()) {
            Json.createWriter(writer).write(jsonObject);
            jsonString = writer.toString();
        } catch (Exception e) {
            LOG.error("Error Occurred", e);
        }

        LOG.info("Using:" + url);
        URL target = new URL(url);
        HttpURLConnection postConnection = (HttpURLConnection) target.openConnection();
        // time-box the cloud call
        postConnection.setConnectTimeout(15_000);
        // Connecting waits at most 15 seconds and each read at most 30; a timeout surfaces as an
        // IOException, which initialize reports as an unreachable cloud.
        postConnection.setReadTimeout(30_000);
        postConnection.setRequestMethod("POST");
        postConnection.setRequestProperty("Content-Type", "application/json");
        postConnection.setDoOutput(true);
        try (OutputStream os = postConnection.getOutputStream()) {
            // The request body is encoded with the platform default charset.
            os.write(jsonString.getBytes());
            os.flush();
        }
        int responseCode = postConnection.getResponseCode();
        LOG.info("Response Code:[ " + responseCode + "]");
        if (responseCode == HttpURLConnection.HTTP_OK) {
            StringBuffer response = new StringBuffer();
            String inputLine;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(postConnection.getInputStream()))) {
                while ((inputLine = reader.readLine()) != null){
                    // readLine drops line terminators, so a multi-line body is joined into a
                    // single line.
                    response.append(inputLine);
                }
            }
            return response.toString();
        }
        return "";
    }

    /**
     * mkdirs creates any missing parents and returns false when the directory already exists or
     * cannot be created; prepareAllFolders ignores the result.
     */
    private boolean makeDirectory(String path) {
        File file = new File(path);
        return file.mkdirs();
    }

    /**
     * Creates the data root plus the manifest and reports subfolders, with pdf, word, unprocessed
     * and radiologist_info under reports; for example, root /data gives /data/reports/pdf. The
     * unprocessed path matches REPORT_UNPROCESSED_FOLDER relative to the root.
     */
    private void prepareAllFolders(String dataLocationParent) {
        String manifestLocation = dataLocationParent + "/manifest";
        String reportLocation = dataLocationParent + "/reports";
        String pdfReportLocation = dataLocationParent + "/reports/pdf";
        String wordReportLocation = dataLocationParent + "/reports/word";
        String unProcessedReportLocation = dataLocationParent + "/reports/unprocessed";
        String radiologistInfoLocation = dataLocationParent + "/reports/radiologist_info";

        makeDirectory(dataLocationParent);
        makeDirectory(manifestLocation);
        makeDirectory(reportLocation);
        makeDirectory(pdfReportLocation);
        makeDirectory(wordReportLocation);
        makeDirectory(unProcessedReportLocation);
        makeDirectory(radiologistInfoLocation);
    }
}
