package com.obridex.pacs.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obridex.pacs.Utils.PuruPacsConstant.DICOMUploadStatus;
import com.obridex.pacs.entities.ProtocolSetupInfo;
import com.obridex.pacs.entities.Study;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class StartCloudUploadTest extends CloudTestBase {

    @Autowired
    DicomEntityDBService dicomEntityDBService;

    @Test
    void uploadStudyToCloudQueuesEveryInstanceOfTheStudy() throws Exception {
        Study study = receive("1.2.826.720.1", 2);

        web().get().uri("/uploadstudytocloud/{id}", study.getId()).retrieve().toBodilessEntity();

        awaitStatus(study, 2, DICOMUploadStatus.UPLOADED);
        assertEquals(2, heldInStore("1.2.826.720.1"));
    }

    @Test
    void aReceivedSeriesWhoseProtocolIsUploadedIsQueuedByTheSeriesScheduler() throws Exception {
        ProtocolSetupInfo protocol = dicomEntityDBService.saveProtocol(new ProtocolSetupInfo("CLOUD SERIES", "CT", true));
        try {
            File image = dicomFile(tmp, "P721", "Cloud^Bo", "1.2.826.721.1", "S721", "1.2.826.721.1.1", "1.2.826.721.1.1.1", "CT", "20240602");
            assertEquals(0, run("dcmodify", "-nb", "-m", "(0008,103e)=CLOUD SERIES", image.getPath()));
            storescu(image);
            Study study = await(() -> studyRepo.findByStudyInstanceUID("1.2.826.721.1"));

            awaitStatus(study, 1, DICOMUploadStatus.UPLOADED);
            assertEquals(1, heldInStore("1.2.826.721.1"));
        } finally {
            protocol.setUploadNeeded(false);
            dicomEntityDBService.saveProtocol(protocol);
        }
    }
}
