package com.obridex.pacs.services;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obridex.CloudStandIn;
import com.obridex.PacsTestBase;
import com.obridex.pacs.Utils.PuruPacsConstant.DICOMUploadStatus;
import com.obridex.pacs.entities.InstanceToBeUploaded;
import com.obridex.pacs.entities.PuruProperty;
import com.obridex.pacs.entities.PuruPropertyRepository;
import com.obridex.pacs.entities.PuruResult;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.repo.InstanceToBeUploadedRepository;
import com.obridex.pacs.repo.SeriesRepo;
import com.obridex.pacs.repo.StudyRepo;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.web.client.RestClient;

/**
 * An online hospital as setup saves it (cluster standin-west of the stand-in's data file), the
 * program's web port, studies sent by the modality and what the stand-in's DICOM store holds.
 */
abstract class CloudTestBase extends PacsTestBase {

    static final String STORE = "projects/puru-standin/locations/asia-south1/datasets/west-dataset/dicomStores/west-dicom-store";

    /**
     * Each row is key=value. Only the text between the first and second "=" is kept as the value,
     * so a value must not contain "=".
     */
    private static final String[] ONLINE_HOSPITAL = {"init=1", "hospital_code=SUNRISE", "online_allowed=true",
            "property_cluster=standin-west", "gc_project_id=puru-standin", "gc_dataset=west-dataset",
            "gc_datastore=west-dicom-store", "gc_region=asia-south1", "fb_collection=prod-sunrise-studies",
            "storage_bucket=puru-standin-west", "pre_upload_modalities=CR,DX"};

    @Autowired
    PuruPropertyRepository properties;

    @Autowired
    VariableFactoryService variables;

    @Autowired
    StudyRepo studyRepo;

    @Autowired
    SeriesRepo seriesRepo;

    @Autowired
    InstanceToBeUploadedRepository instances;

    @LocalServerPort
    int port;

    @TempDir
    Path tmp;

    @BeforeEach
    void onlineHospital() {
        for (String row : ONLINE_HOSPITAL) {
            // The rows are saved to the database first and then reloaded, because the service
            // keeps the values from its last load.
            properties.save(new PuruProperty(row.split("=")[0], row.split("=")[1]));
        }
        variables.load();
    }

    @AfterEach
    void offline() {
        for (String row : ONLINE_HOSPITAL) {
            properties.deleteById(row.split("=")[0]);
        }
        variables.load();
    }

    RestClient web() {
        return RestClient.create("http://localhost:" + port);
    }

    /** Sends a CT study of n images (UIDs under root) and waits until its series is recorded. */
    Study receive(String root, int n) throws Exception {
        File[] files = new File[n];
        for (int i = 0; i < n; i++) {
            // Instance i gets the UID root.1.(i+1), so the numbers start at 1.
            files[i] = dicomFile(tmp, "P" + root, "Cloud^Ann", root, "S" + root, root + ".1", root + ".1." + (i + 1), "CT", "20240601");
        }
        storescu(files);
        return await(() -> {
            Study s = studyRepo.findByStudyInstanceUID(root);
            // The study row may exist before its series row, so the wait holds until both are
            // present.
            return s != null && !seriesRepo.findByStudy(s).isEmpty() ? s : null;
        });
    }

    /** Asks for the upload of the study's series, as the web app does. */
    PuruResult uploadSeries(Study study) {
        // Only the study's first series is asked for, with totalOnlineImagesReq 0.
        Map<String, Object> body = Map.of("id", study.getId(), "totalOnlineImagesReq", 0,
                "series", List.of(Map.of("id", seriesRepo.findByStudy(study).get(0).getId())));
        return web().post().uri("/uploadselectiveseries").body(body).retrieve().body(PuruResult.class);
    }

    /** Waits until the study has n instance rows, all with the status. */
    List<InstanceToBeUploaded> awaitStatus(Study study, int n, DICOMUploadStatus status) throws Exception {
        return await(() -> {
            List<InstanceToBeUploaded> rows = instances.findByStudyId(study.getId());
            // This returns null until exactly n rows exist and all have the status, so await keeps
            // polling.
            return rows.size() == n && rows.stream().allMatch(r -> r.getStatus() == status) ? rows : null;
        });
    }

    /** How many instances of the study the stand-in's DICOM store holds. */
    static int heldInStore(String studyUid) {
        String state = RestClient.create().get().uri(CloudStandIn.BASE_URL + "/_state/healthcare").retrieve().body(String.class);
        JsonObject store = JsonParser.parseString(state).getAsJsonObject().getAsJsonObject(STORE);
        // A study the store has never received counts as 0.
        return store.has(studyUid) ? store.getAsJsonArray(studyUid).size() : 0;
    }
}
