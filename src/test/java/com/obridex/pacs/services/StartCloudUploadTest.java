/*
 * Checks the two ways a study starts going to the cloud: the /uploadstudytocloud request for a
 * whole study, and automatic upload on receipt for a series whose protocol is saved with upload
 * needed. The tests reuse the CloudTestBase helpers to receive images and wait for upload status.
 * The protocol test sets that protocol back to no upload when it ends.
 */
package com.obridex.pacs.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obridex.pacs.Utils.PuruPacsConstant.DICOMUploadStatus;
import com.obridex.pacs.entities.ProtocolSetupInfo;
import com.obridex.pacs.entities.Study;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StartCloudUploadTest extends CloudTestBase {

    @Test
    void uploadStudyToCloudQueuesEveryInstanceOfTheStudy() throws Exception {
        Study study = receive("1.2.826.720.1", 2);

        // Asks for every instance of the study to be uploaded; both rows must then reach UPLOADED.
        web().get().uri("/uploadstudytocloud/{id}", study.getId()).retrieve().toBodilessEntity();

        awaitStatus(study, 2, DICOMUploadStatus.UPLOADED);
        assertEquals(2, heldInStore("1.2.826.720.1"));
    }

    @Test
    void aSeriesWhoseProtocolIsSavedForUploadGoesToTheCloudOnReceiptAndOneWithNoProtocolDoesNot() throws Exception {
        ProtocolSetupInfo saved = web().post().uri("/saveprotocol").body(new ProtocolSetupInfo("CHEST PA", "DX", true))
                .retrieve().body(ProtocolSetupInfo.class);
        try {
            // The saved protocol must be listed with upload needed before any images are sent.
            assertTrue(Arrays.stream(web().get().uri("/listprotocol").retrieve().body(ProtocolSetupInfo[].class))
                    .anyMatch(p -> p.getId() == saved.getId() && p.getUploadNeeded()));
            // Sends one DX image with the saved protocol name and one CR image whose protocol has
            // no saved entry.
            storescu(image("1.2.826.721.1", "DX", "CHEST PA"), image("1.2.826.722.1", "CR", "HAND"));

            awaitStatus(await(() -> studyRepo.findByStudyInstanceUID("1.2.826.721.1")), 1, DICOMUploadStatus.UPLOADED);
            assertEquals(1, heldInStore("1.2.826.721.1"));
            Study hand = await(() -> studyRepo.findByStudyInstanceUID("1.2.826.722.1"));
            assertFalse(seriesRepo.findByStudy(hand).get(0).getUploadNeeded());
            // The series without a protocol entry is marked as not needing upload and gets no
            // instance rows at all.
            assertTrue(instances.findByStudyId(hand.getId()).isEmpty());
        } finally {
            // Saving the protocol again with upload off keeps later receipts of CHEST PA from
            // uploading.
            saved.setUploadNeeded(false);
            web().post().uri("/saveprotocol").body(saved).retrieve().toBodilessEntity();
        }
    }

    /** An image whose protocol name is the one given; its series description stays AXIAL. */
    private File image(String studyUid, String modality, String protocolName) throws Exception {
        File image = dicomFile(tmp, "P" + studyUid, "Cloud^Bo", studyUid, "S" + studyUid, studyUid + ".1", studyUid + ".1.1",
                modality, "20240602");
        // dcmodify rewrites the Protocol Name tag in place; -nb keeps no backup copy, and exit
        // code 0 means it succeeded.
        assertEquals(0, run("dcmodify", "-nb", "-i", "(0018,1030)=" + protocolName, image.getPath()));
        return image;
    }
}
