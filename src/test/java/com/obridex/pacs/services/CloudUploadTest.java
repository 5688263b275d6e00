package com.obridex.pacs.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obridex.CloudStandIn;
import com.obridex.pacs.Utils.PuruPacsConstant.DICOMUploadStatus;
import com.obridex.pacs.entities.InstanceToBeUploaded;
import com.obridex.pacs.entities.PuruResult;
import com.obridex.pacs.entities.Study;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CloudUploadTest extends CloudTestBase {

    @Autowired
    ScheduleJobService scheduleJobService;

    @Test
    void selectedSeriesGoesToTheDicomStoreAndIsCountedOnline() throws Exception {
        Study study = receive("1.2.826.710.1", 2);

        assertEquals(2, uploadSeries(study).getI());

        awaitStatus(study, 2, DICOMUploadStatus.UPLOADED);
        assertEquals(2, heldInStore("1.2.826.710.1"));
        PuruResult online = web().get().uri("/getcurrentonlinecount/{id}", study.getId()).retrieve().body(PuruResult.class);
        assertEquals(2, online.getI());
        assertEquals(0, online.getL());
        assertEquals("2", online.getS());
    }

    @Test
    void whatFailedWhileTheCloudWasDownIsUploadedByTheRetryPass() throws Exception {
        Study study = receive("1.2.826.711.1", 2);
        // the program holds an access token from before the stand-in restarts
        GoogleAPIService.getAccessToken();
        CloudStandIn.stop();
        try {
            uploadSeries(study);
            awaitStatus(study, 2, DICOMUploadStatus.NEED_TO_RETRY);
        } finally {
            CloudStandIn.start();
        }

        scheduleJobService.dicomImageRetryUploadMechanism();

        awaitStatus(study, 2, DICOMUploadStatus.UPLOADED);
        assertEquals(2, heldInStore("1.2.826.711.1"));
    }

    @Test
    void anInstanceTheStoreHoldsCountsAsUploadedAndAMissingFileCanNotBeUploaded() throws Exception {
        Study study = receive("1.2.826.712.1", 2);
        uploadSeries(study);
        List<InstanceToBeUploaded> rows = awaitStatus(study, 2, DICOMUploadStatus.UPLOADED);
        rows.sort(Comparator.comparing(InstanceToBeUploaded::getId));
        Files.delete(Path.of(rows.get(0).getPath()));

        PuruResult resent = web().get().uri("/retryupload/study/{id}/UPLOADED", study.getId()).retrieve().body(PuruResult.class);

        assertEquals(2, resent.getI());
        InstanceToBeUploaded missing = await(() -> {
            InstanceToBeUploaded row = instances.findById(rows.get(0).getId()).orElseThrow();
            return row.getStatus() == DICOMUploadStatus.CAN_NOT_BE_UPLOADED ? row : null;
        });
        assertEquals("FILE_NOT_PRESENT", missing.getError());
        InstanceToBeUploaded held = await(() -> {
            InstanceToBeUploaded row = instances.findById(rows.get(1).getId()).orElseThrow();
            return row.getResponseStatus() == 409 ? row : null;
        });
        assertEquals(DICOMUploadStatus.UPLOADED, held.getStatus());
    }
}
