/*
 * Checks the removal of uploaded studies from the cloud. Each test first uploads a one-image study
 * through uploaded, then triggers deletion either directly or from a spreadsheet of study UIDs,
 * and waits in awaitDeleted for the study row to get a deletion time. Afterwards the DICOM store
 * must hold no instance of the study, and the requests that CloudStandIn recorded on its
 * cloudstatus route show which studies got a status update.
 */
package com.obridex.pacs.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obridex.CloudStandIn;
import com.obridex.pacs.Utils.PuruPacsConstant.DICOMUploadStatus;
import com.obridex.pacs.entities.Study;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

class DeleteFromCloudTest extends CloudTestBase {

    @Autowired
    DicomCloudOperationService cloudOperations;

    /**
     * Receives one image under the given study UID, uploads it and waits until the store holds it,
     * so every test starts from a study that really is in the cloud.
     */
    private Study uploaded(String root) throws Exception {
        Study study = receive(root, 1);
        uploadSeries(study);
        awaitStatus(study, 1, DICOMUploadStatus.UPLOADED);
        assertEquals(1, heldInStore(root));
        return study;
    }

    private Study awaitDeleted(Study study) throws Exception {
        // Polls the study row until its deleteFromCloud value is set, then returns the reloaded
        // row.
        return await(() -> {
            Study s = studyRepo.findById(study.getId()).orElseThrow();
            return s.getDeleteFromCloud() != null ? s : null;
        });
    }

    @Test
    void deleteFromCloudRemovesTheStudyFromTheStoreAndUpdatesItsStatus() throws Exception {
        Study study = uploaded("1.2.826.730.1");

        web().get().uri("/deleteFromCloud/0").retrieve().toBodilessEntity();

        awaitDeleted(study);
        assertEquals(0, heldInStore("1.2.826.730.1"));
        String status = CloudStandIn.recorded("cloudstatus");
        // The recorded status request must name this study UID together with the collection name
        // that the status update carries.
        assertTrue(status.contains("\"studyInstanceUID\":\"1.2.826.730.1\",\"collectionName\":\"prod-sunrise-studies\""), status);
    }

    @Test
    void aStudyDeletedFromTheCloudKeepsItsDeletionTimeWhenTheStatusUpdateFails() throws Exception {
        Study study = uploaded("1.2.826.732.1");
        String statusUrl = (String) ReflectionTestUtils.getField(cloudOperations, "cloudStatusURL");
        // Pointing the status URL at port 1 on the loopback address makes the status update fail
        // to connect, while the store deletion itself is unaffected.
        ReflectionTestUtils.setField(cloudOperations, "cloudStatusURL", "http://127.0.0.1:1/status/updatecloudstatus");
        try {
            web().get().uri("/deleteFromCloud/0").retrieve().toBodilessEntity();

            // The deletion time is still written even though the status update failed.
            awaitDeleted(study);
            assertEquals(0, heldInStore("1.2.826.732.1"));
        } finally {
            // The original URL is put back even if an assertion fails, so later tests send status
            // updates normally.
            ReflectionTestUtils.setField(cloudOperations, "cloudStatusURL", statusUrl);
        }
    }

    @Test
    void aListOfStudiesIsDeletedAndAStudyTheCloudDoesNotHoldGetsNoStatusUpdate() throws Exception {
        Study study = uploaded("1.2.826.731.1");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFSheet sheet = workbook.createSheet();
            // The first row is a header, the second names a study the cloud does not hold, and the
            // third is the uploaded study's UID padded with spaces, so the list reader must trim
            // cells to find it.
            sheet.createRow(0).createCell(0).setCellValue("StudyInstanceUID");
            sheet.createRow(1).createCell(0).setCellValue("1.2.826.731.9");
            sheet.createRow(2).createCell(0).setCellValue(" 1.2.826.731.1 ");
            workbook.write(xlsx);
        }
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource has no file name by default; giving it one makes the part go out as a
        // file upload.
        form.add("file", new ByteArrayResource(xlsx.toByteArray()) {
            @Override
            public String getFilename() {
                return "delete-from-cloud-test.xlsx";
            }
        });

        String answer = web().post().uri("/uploadlisttodelete").contentType(MediaType.MULTIPART_FORM_DATA)
                .body(form).retrieve().body(String.class);
        // Removes a file with the uploaded name from the working directory, if one exists, so
        // nothing from this upload stays between runs.
        Files.deleteIfExists(Path.of("delete-from-cloud-test.xlsx"));

        assertEquals("Success", answer);
        awaitDeleted(study);
        assertEquals(0, heldInStore("1.2.826.731.1"));
        String status = CloudStandIn.recorded("cloudstatus");
        assertTrue(status.contains("1.2.826.731.1"), status);
        // The UID the cloud does not hold must not appear in any status request.
        assertFalse(status.contains("1.2.826.731.9"), status);
    }
}
