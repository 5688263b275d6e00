/*
 * Builds a snapshot of pipeline load. It reads message counts for five broker queues (duplicate,
 * CT and MR processing, fresh and retry upload), takes the failure count from the DICOM status
 * service, and copies them into a new InfraStatus. Upload speed for the UPLOADED status is fetched
 * only while an upload queue is non-empty.
 */
package com.obridex.pacs.services;

import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.entities.InfraStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InfraService {

    private static final Logger LOG = LoggerFactory.getLogger(InfraService.class);

    @Autowired
    private MessageBrokerService messageBrokerService;

    @Autowired
    DicomStatusService dicomStatusService;

    /**
     * Each count is a separate call made one after another, so the figures for different queues
     * may come from slightly different moments.
     */
    public InfraStatus prepareInfraStatistics() {
        Integer countDup = messageBrokerService.getQueueMessageCount("process_dicom_dup");
        Integer countCT = messageBrokerService.getQueueMessageCount("process_dicom_ct");
        Integer countMR = messageBrokerService.getQueueMessageCount("process_dicom_mr");
        Integer countUploadedHCAPIFresh = messageBrokerService.getQueueMessageCount("upload_dicom_image");
        Integer countUploadedHCAPIRetry = messageBrokerService.getQueueMessageCount("upload_dicom_image_retry");
        // Unlike the five counts above, the failure count comes from the DICOM status service, not
        // the broker.
        Integer countFailure = dicomStatusService.getFailureCount();

        Integer speed = 0;
        // Upload speed is only measured while an upload queue holds messages; once both are
        // empty it stays 0. A null count from the broker would throw here on unboxing.
        if (countUploadedHCAPIRetry != 0 || countUploadedHCAPIFresh != 0) {
            speed = dicomStatusService.findSpeedForStatusPerMinute(PuruPacsConstant.DICOMUploadStatus.UPLOADED);
        }
        InfraStatus is = new InfraStatus();
        is.setRmqCountProcessDub(countDup);
        is.setRmqCountProcessCT(countCT);
        is.setRmqCountProcessMR(countMR);
        is.setRmqCountUploadHCAPIFresh(countUploadedHCAPIFresh);
        is.setRmqCountUploadHCAPIRetry(countUploadedHCAPIRetry);
        is.setUploadSpeedPerMin(speed);
        is.setFailureCount(countFailure);

        return is;
    }

}
