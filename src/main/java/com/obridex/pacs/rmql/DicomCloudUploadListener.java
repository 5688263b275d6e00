/*
 * Feeds DICOM file paths from two local queues to DicomCloudOperationService for storing in the
 * cloud. The first-attempt queue and the retry queue both run on the UPLOAD pool and call the same
 * handler, so a retried path is handled exactly like a new one.
 */
package com.obridex.pacs.rmql;

import com.obridex.pacs.services.DicomCloudOperationService;
import com.obridex.pacs.services.LocalQueueService;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DicomCloudUploadListener {
    private static final Logger LOG = LoggerFactory.getLogger(DicomCloudUploadListener.class);

    @Autowired
    private DicomCloudOperationService dicomCloudUploadService;

    @Autowired
    private LocalQueueService localQueueService;

    @PostConstruct
    void registerQueueHandlers() {
        localQueueService.register("upload_dicom_image",
                LocalQueueService.Pool.UPLOAD, String.class,
                this::processCTUploadMechanism);
        localQueueService.register("upload_dicom_image_retry",
                LocalQueueService.Pool.UPLOAD, String.class,
                this::processCTUploadMechanism);
    }

    public void processCTUploadMechanism(String filePath) {
        LOG.info("filePath Received: " + filePath);
        // Nothing is caught here, so a failure in the service propagates to the queue caller.
        dicomCloudUploadService.dicomWebStoreInstance(filePath);
    }
}
