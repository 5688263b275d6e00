/*
 * Re-publishes pending DICOM instance uploads to the message broker. Each path selects
 * InstanceToBeUploaded records, either by status through DicomStatusService or by study or
 * instance ID through the repository, marks them RETRYING_AND_IN_QUEUE, and then sends one
 * studyId;path message per record. Records whose status is FRESH_AND_IN_QUEUE go to
 * upload_dicom_image, and all others go to upload_dicom_image_retry. One scheduled job picks up
 * fresh and need-to-retry records; the other re-sends records stuck as retrying, and only when
 * both queues are empty.
 */
package com.obridex.pacs.services;

import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.Utils.PuruPacsUtils;
import com.obridex.pacs.entities.InstanceToBeUploaded;
import com.obridex.pacs.repo.InstanceToBeUploadedRepository;
import com.obridex.pacs.repo.StudyRepo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DicomRetryUploadService {
    private static final Logger LOG = LoggerFactory.getLogger(DicomRetryUploadService.class);

    @Autowired
    private DicomStatusService dicomStatusService;

    @Autowired
    InstanceToBeUploadedRepository instanceToBeUploadedRepository;

    @Autowired
    StudyRepo studyRepo;

    @Autowired
    private MessageBrokerService messageBrokerService;

    public void scheduleJobForDicomImageRetryUploadMechanism() {
        LOG.debug("Time: {}, dicomImageRetryUploadMechanism triggered", new Date());
        // Upload for statuses: FRESH_AND_IN_QUEUE, NEED_TO_RETRY
        handleUploadForStatuses_FreshAndInQueue_NeedToRetry();
    }

    /**
     * Example: three messages waiting on the retry queue make this run return at once. Only when
     * both counts are zero can a RETRYING_AND_IN_QUEUE record be taken as having no message
     * waiting for it.
     */
    public void scheduleJobDicomImageRetryUploadMechanismStuckInRetryingAndInQueue() {
        LOG.debug("Time: {}, dicomImageRetryUploadMechanism_StuckInRetryingAndInQueue triggered", new Date());
        // check first that the retry queue and the regular upload queue are empty; instances still
        // waiting in either are already marked RETRYING_AND_IN_QUEUE
        int countMessageRetry = messageBrokerService.getQueueMessageCount("upload_dicom_image_retry");
        if(countMessageRetry>0 || messageBrokerService.getQueueMessageCount("upload_dicom_image")>0) {
            return;
        }
        // Upload for statuses: RETRYING_AND_IN_QUEUE
        handleRetryMechanismForStatus_RetryingAndInQueue();
    }

    /**
     * Re-sends every record of the study that has the given status and returns how many were sent;
     * zero means nothing was marked or sent.
     */
    public int prepareAndSendReUploadListForStudy(Long studyId, PuruPacsConstant.DICOMUploadStatus status) {
        List<InstanceToBeUploaded> listForRetry = instanceToBeUploadedRepository.findByStudyIdAndStatus(studyId, status);
        reUploadInstanceList(listForRetry);
        return listForRetry.size();
    }
    /**
     * Optional.get throws when no record has this ID. The study's upload-complete state is reset
     * before the single record is re-sent, and the return value is always 1.
     */
    public int prepareAndSendReUploadForInstance(Long instanceId) {
        List<InstanceToBeUploaded> listForRetry = new ArrayList<>();
        InstanceToBeUploaded instanceToBeUploaded = instanceToBeUploadedRepository.findById(instanceId).get();
        studyRepo.resetUploadComplete(instanceToBeUploaded.getStudyId());
        listForRetry.add(instanceToBeUploaded);
        reUploadInstanceList(listForRetry);
        return listForRetry.size();
    }

    private void handleUploadForStatuses_FreshAndInQueue_NeedToRetry() {
        ArrayList<PuruPacsConstant.DICOMUploadStatus> statuses = new ArrayList<>();
        statuses.add(PuruPacsConstant.DICOMUploadStatus.FRESH_AND_IN_QUEUE);
        statuses.add(PuruPacsConstant.DICOMUploadStatus.NEED_TO_RETRY);
        List<InstanceToBeUploaded> listForRetry = dicomStatusService.getAllInstanceForUpload(statuses);
        LOG.debug("dicomImageRetryUploadMechanism will process: {}", listForRetry.size());
        reUploadInstanceList(listForRetry);
    }

    /**
     * An empty list returns early, so no status update or message is issued.
     */
    private void reUploadInstanceList(List<InstanceToBeUploaded> listForRetry) {
        if (listForRetry.isEmpty()) {
            return;
        }
        // mark the status to RETRYING_AND_IN_QUEUE
        List<Long> idList = listForRetry.stream().map(t -> t.getId()).collect(Collectors.toList());
        dicomStatusService.updateStatusForInstance(PuruPacsConstant.DICOMUploadStatus.RETRYING_AND_IN_QUEUE, idList);
        // process the list
        handleMessageDistributionForInstancesToBeUpload(listForRetry);
    }

    private void handleRetryMechanismForStatus_RetryingAndInQueue() {
        // Retry Mechanism for statuses: RETRYING_AND_IN_QUEUE
        ArrayList<PuruPacsConstant.DICOMUploadStatus> statuses = new ArrayList<>();
        statuses.add(PuruPacsConstant.DICOMUploadStatus.RETRYING_AND_IN_QUEUE);
        // get list for retry
        List<InstanceToBeUploaded> listForRetry = dicomStatusService.getAllInstanceForUpload(statuses);
        // process the list
        reUploadInstanceList(listForRetry);
    }

    private void handleMessageDistributionForInstancesToBeUpload(List<InstanceToBeUploaded> listForRetry) {
        for (InstanceToBeUploaded instanceToBeUploaded : listForRetry) {
            // The payload joins the study ID and the file path with ;, for example
            // 42;/data/s1/series2/img1.dcm.
            String payload = instanceToBeUploaded.getStudyId() + ";" + instanceToBeUploaded.getPath();
            // Only FRESH_AND_IN_QUEUE reaches the regular queue; NEED_TO_RETRY,
            // RETRYING_AND_IN_QUEUE and any other status fall to the default branch.
            switch (instanceToBeUploaded.getStatus()) {
                case FRESH_AND_IN_QUEUE:
                    // fresh instances go to the regular upload queue
                    messageBrokerService.sendMessage("upload_dicom_image", payload);
                    break;
                default:
                    messageBrokerService.sendMessage("upload_dicom_image_retry", payload);
                    break;
            }
        }
    }

    @Transactional
    public void handleCleanupJobForInstances() {
        PuruPacsUtils.nMinusDaysDate(2);
    }



}
