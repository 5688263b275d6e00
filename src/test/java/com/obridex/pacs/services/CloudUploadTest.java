/*
 * Exercises the cloud upload path end to end: each test receives a study through receive, starts
 * an upload, and polls the instance rows with awaitStatus until they reach the expected
 * DICOMUploadStatus, then checks heldInStore for what the DICOM store holds. The tests share the
 * instance table, the store and the running services, so each one uses its own study UID and puts
 * back, in a finally block, any service field or row status it changes. Failures are produced by
 * stopping CloudStandIn, by swapping the message broker that the retry and statistics services
 * use, or by deleting an instance file from disk.
 */
package com.obridex.pacs.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obridex.CloudStandIn;
import com.obridex.pacs.Utils.PuruPacsConstant.DICOMUploadStatus;
import com.obridex.pacs.entities.InstanceToBeUploaded;
import com.obridex.pacs.entities.PuruResult;
import com.obridex.pacs.entities.Study;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

class CloudUploadTest extends CloudTestBase {

    @Autowired
    ScheduleJobService scheduleJobService;

    @Autowired
    DicomRetryUploadService retryUploadService;

    @Autowired
    InfraService infraService;

    @Test
    void selectedSeriesGoesToTheDicomStoreAndIsCountedOnline() throws Exception {
        Study study = receive("1.2.826.710.1", 2);

        // uploadSeries answers with the number of instances it queued, so both images of the
        // series are expected.
        assertEquals(2, uploadSeries(study).getI());

        awaitStatus(study, 2, DICOMUploadStatus.UPLOADED);
        assertEquals(2, heldInStore("1.2.826.710.1"));
        // The online-count endpoint is read only after both uploads have finished; the next three
        // lines pin each of its answer values for a study of two uploaded images.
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
            // With the cloud stopped, the upload attempts fail, and both rows must settle in
            // NEED_TO_RETRY before the cloud comes back.
            awaitStatus(study, 2, DICOMUploadStatus.NEED_TO_RETRY);
        } finally {
            // Restarting in finally keeps a failed assertion from leaving the cloud down for the
            // tests that follow.
            CloudStandIn.start();
        }

        // The scheduled retry pass is called directly instead of waiting for its schedule, and it
        // is the only step here that can move the rows from NEED_TO_RETRY to UPLOADED.
        scheduleJobService.dicomImageRetryUploadMechanism();

        awaitStatus(study, 2, DICOMUploadStatus.UPLOADED);
        assertEquals(2, heldInStore("1.2.826.711.1"));
    }

    @Test
    void whileUploadsWaitInTheQueueTheStuckPassResendsNothingAndTheSpeedIsMeasured() throws Exception {
        Study study = receive("1.2.826.713.1", 2);
        uploadSeries(study);
        InstanceToBeUploaded waiting = awaitStatus(study, 2, DICOMUploadStatus.UPLOADED).get(0);
        // One uploaded row is put back into RETRYING_AND_IN_QUEUE so the stuck-in-queue pass has a
        // candidate it could resend.
        waiting.setStatus(DICOMUploadStatus.RETRYING_AND_IN_QUEUE);
        instances.save(waiting);
        List<String> sent = new ArrayList<>();
        // Records each send instead of publishing it, and reports one message waiting on
        // upload_dicom_image and none on any other queue, so both services see uploads still in
        // the queue.
        MessageBrokerService uploadsWaiting = new MessageBrokerService() {
            @Override
            public void sendMessage(String qName, Object toSend) {
                sent.add(qName + " " + toSend);
            }

            @Override
            public Integer getQueueMessageCount(String queueName) {
                return "upload_dicom_image".equals(queueName) ? 1 : 0;
            }
        };
        // The fields are set on the unwrapped targets, because setting them on a Spring proxy
        // would not reach the objects that the proxied calls run on.
        Object retry = AopTestUtils.getTargetObject(retryUploadService);
        Object infra = AopTestUtils.getTargetObject(infraService);
        Object broker = ReflectionTestUtils.getField(retry, "messageBrokerService");
        ReflectionTestUtils.setField(retry, "messageBrokerService", uploadsWaiting);
        ReflectionTestUtils.setField(infra, "messageBrokerService", uploadsWaiting);
        try {
            retryUploadService.scheduleJobDicomImageRetryUploadMechanismStuckInRetryingAndInQueue();
            // No recorded message may end with the waiting row's path: while the queue still holds
            // uploads, the stuck pass must not resend that instance; the recorded sends become the
            // failure message.
            assertTrue(sent.stream().noneMatch(m -> m.endsWith(waiting.getPath())), sent.toString());
            assertTrue(infraService.prepareInfraStatistics().getUploadSpeedPerMin() > 0);
        } finally {
            // Restoring the original broker in both services, and the row's status, keeps this
            // test's swap out of the other tests.
            ReflectionTestUtils.setField(retry, "messageBrokerService", broker);
            ReflectionTestUtils.setField(infra, "messageBrokerService", broker);
            waiting.setStatus(DICOMUploadStatus.UPLOADED);
            instances.save(waiting);
        }
    }

    @Test
    void anInstanceTheStoreHoldsCountsAsUploadedAndAMissingFileCanNotBeUploaded() throws Exception {
        Study study = receive("1.2.826.712.1", 2);
        uploadSeries(study);
        List<InstanceToBeUploaded> rows = awaitStatus(study, 2, DICOMUploadStatus.UPLOADED);
        // Sorting by id fixes which row loses its file, so each of the two awaits below looks up a
        // known row.
        rows.sort(Comparator.comparing(InstanceToBeUploaded::getId));
        Files.delete(Path.of(rows.get(0).getPath()));

        // Asks for every UPLOADED instance of the study to be sent again; the answer counts both
        // rows, including the one whose file is gone.
        PuruResult resent = web().get().uri("/retryupload/study/{id}/UPLOADED", study.getId()).retrieve().body(PuruResult.class);

        assertEquals(2, resent.getI());
        InstanceToBeUploaded missing = await(() -> {
            InstanceToBeUploaded row = instances.findById(rows.get(0).getId()).orElseThrow();
            return row.getStatus() == DICOMUploadStatus.CAN_NOT_BE_UPLOADED ? row : null;
        });
        // The row whose file was deleted ends as CAN_NOT_BE_UPLOADED with the FILE_NOT_PRESENT
        // error instead of being retried.
        assertEquals("FILE_NOT_PRESENT", missing.getError());
        InstanceToBeUploaded held = await(() -> {
            InstanceToBeUploaded row = instances.findById(rows.get(1).getId()).orElseThrow();
            // The store already holds the other instance and answers 409; that row must keep
            // UPLOADED rather than count as failed.
            return row.getResponseStatus() == 409 ? row : null;
        });
        assertEquals(DICOMUploadStatus.UPLOADED, held.getStatus());
    }
}
