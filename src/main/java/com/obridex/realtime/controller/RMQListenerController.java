/*
 * Links a local PACS database to a Firestore collection and a message broker. At startup it
 * registers three handlers on the local REPORT queue pool. One downloads a Study's linked report
 * files from Cloud Storage and, when every linked report downloads, publishes the study as JSON to
 * notify_pacs_report_downloaded. One flags a Firestore document with reportDownloadedAtRt, and one
 * reads a Firestore document and sends it on as a Study to download_file_from_cloud_storage. POST
 * /sendonline saves the online info and writes a StudyToBeSend to Firestore, while GET
 * /getstudyonlineowner copies the portal's assignee back onto the local row that later sends
 * compare against.
 */
package com.obridex.realtime.controller;

import com.google.api.core.ApiFuture;
import com.google.cloud.Timestamp;
import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.DocumentSnapshot;
import com.google.cloud.firestore.Firestore;
import com.google.cloud.firestore.WriteResult;
import com.google.gson.Gson;
import com.obridex.pacs.Utils.PuruPacsUtils;
import com.obridex.pacs.entities.PuruDocument;
import com.obridex.pacs.entities.PuruResult;
import com.obridex.pacs.entities.Report;
import com.obridex.pacs.entities.ShareRadioStudy;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.entities.StudyOnlineInfo;
import com.obridex.pacs.entities.StudyOnlineStatusInfo;
import com.obridex.pacs.repo.PuruDocumentRepository;
import com.obridex.pacs.repo.ShareRadioStudyRepository;
import com.obridex.pacs.repo.StudyRepo;
import com.obridex.pacs.services.DicomStatusService;
import com.obridex.pacs.services.LocalQueueService;
import com.obridex.pacs.services.MessageBrokerService;
import com.obridex.pacs.services.ShareFirestoreService;
import com.obridex.pacs.services.StudyOnlineService;
import com.obridex.pacs.services.StudyService;
import com.obridex.pacs.services.VariableFactoryService;
import com.obridex.realtime.operations.CloudStorageOperations;
import com.obridex.realtime.pojo.StudyToBeSend;
import com.obridex.realtime.service.FirebaseService;
import com.obridex.realtime.utils.MappingUtil;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@Component
@RestController
@CrossOrigin
public class RMQListenerController {

    private static final Logger LOG = LoggerFactory.getLogger(RMQListenerController.class);

    // The portal's "no one assigned" marker.
    private static final String NO_RADIOLOGIST = "null@pacs-vendor.example";

    // How long a portal owner read may block before we fall back to the local row.
    private static final long OWNER_READ_TIMEOUT_SECONDS = 3;

    /**
     * Root of local storage from VariableFactoryService; the two report paths below are built from
     * it once, in the constructor.
     */
    final String storageDir;
    final String reportRootDirFullPath;
    final String unProcessedReportDir;
    /**
     * Name of the Firestore collection that every read and write in this class targets.
     */
    String studyCollection;

    @Autowired
    MessageBrokerService messageBrokerService;

    @Autowired
    LocalQueueService localQueueService;

    @Autowired
    StudyService studyService;


    /**
     * Taken from FirebaseService at construction; the queue handlers and the owner endpoint check
     * it for null before using it.
     */
    final Firestore firestore;

    @Autowired
    StudyOnlineService studyOnlineService;

    private VariableFactoryService variableFactoryService;

    @Autowired
    private PuruDocumentRepository puruDocumentRepository;

    @Autowired
    private StudyRepo studyRepo;

    @Autowired
    DicomStatusService dicomStatusService;

    @Autowired
    ShareRadioStudyRepository shareRadioStudyRepository;

    @Autowired
    ShareFirestoreService shareFirestoreService;

    /**
     * Reads all configuration once. The paths are joined with "/", so a storageDir of "/data"
     * gives "/data/reports/unprocessed" as the download target.
     */
    public RMQListenerController(VariableFactoryService variableFactoryService, @Autowired FirebaseService firebaseService) {
        this.variableFactoryService = variableFactoryService;
        this.studyCollection = variableFactoryService.getCollectionName();
        this.storageDir = variableFactoryService.getStorageDir();
        this.firestore = firebaseService.getFirestore();
        this.reportRootDirFullPath = storageDir + "/" + "reports";
        this.unProcessedReportDir = storageDir + "/" + "reports/unprocessed";
    }

    /**
     * Derives a report mode from the text after the last dot, lower-cased, plus "_file". For
     * example, "scan.PDF" splits into ["scan","PDF"] and gives "pdf_file". "report" has no dot and
     * gives "report_file". "..." splits to an empty array, so the default is kept and
     * "extn_not_found_file" is returned.
     */
    private String getFileExtensionFromPath(String path) {
        String extn = "EXTN_NOT_FOUND";
        String[] stringSplit = path.split("\\.");
        int len = stringSplit.length;
        if(len > 0) {
            extn = stringSplit[len - 1];
        }
        return extn.toLowerCase() + "_file";
    }

    /**
     * Runs after field injection, so localQueueService is already set; all three handlers share
     * the REPORT pool and declare the payload type each one expects.
     */
    @PostConstruct
    void registerQueueHandlers() {
        // Download a study's report files from Cloud Storage.
        localQueueService.register("download_file_from_cloud_storage",
                LocalQueueService.Pool.REPORT, Study.class, this::recievedMessage);
        // Mark the Firestore document as downloaded at RT.
        localQueueService.register("ack_report_register",
                LocalQueueService.Pool.REPORT, String.class, this::updateStudyAndSetDownloadedAtPuruRT);
        // Re-read a study from Firestore and queue its report download.
        localQueueService.register("download_report_for_study",
                LocalQueueService.Pool.REPORT, String.class, this::retrieveIndividualStudies);
    }

    /**
     *
     * Received data from Message Brokers
     * Into 3 Different Queue
     * 1. download_file_from_cloud_storage
     * 2. ack_report_register
     * 3. download_report_for_study
     */

    public void recievedMessage(Study study) {
        // Two flags decide the notice. For example, reports [ok, failed] set someReportFailed and
        // suppress it. Reports whose links are all blank leave allReportDownloadedSuccessfully
        // false and also send nothing.
        boolean allReportDownloadedSuccessfully = false;
        boolean someReportFailed = false;
        // A study with no report list is dropped without any notice.
        if (study.getReport() == null) {
            return;
        }
        for (Report report :
                study.getReport()) {
            String cloudFileName = report.getLink();
            // An explicit mode wins; otherwise it is derived from the link's extension. It is
            // written back so the JSON notice carries it.
            String mode = Optional.ofNullable(report.getMode()).orElseGet(() -> this.getFileExtensionFromPath(cloudFileName));
            report.setMode(mode);
            // Reports with a blank link are skipped and leave both flags unchanged.
            if(!TextUtils.isBlank(cloudFileName)) {
                // A blank returned path is how a failed download is detected.
                String actualPath = CloudStorageOperations.downloadReportFileFromCloudStorage(cloudFileName, this.unProcessedReportDir);
                if(TextUtils.isBlank((actualPath))) {
                    allReportDownloadedSuccessfully = false;
                    someReportFailed = true;
                    continue;
                } else {
                    // The local path is stored on the report object itself, so it travels in the
                    // serialized study.
                    report.setLocalLink(actualPath);
                }
                allReportDownloadedSuccessfully = true;
            }

        }
        // One failed download holds back the notice, even when a later report downloaded.
        if(allReportDownloadedSuccessfully && !someReportFailed) {
            // Serializes the whole study, including the modes and local links set above.
            Gson gson = new Gson();
            String toSend = gson.toJson(study);
            this.messageBrokerService.sendMessage("notify_pacs_report_downloaded",
                    toSend);
            LOG.info("PACS has been notified for Report Downloaded for Study: " + study.getId());
        }
    }

    /**
     * Sets only reportDownloadedAtRt. Firestore's update, unlike set, needs the document to exist,
     * so a missing document ends in the logged exception.
     */
    public void updateStudyAndSetDownloadedAtPuruRT(String docId) {
        if(firestore == null) {
            LOG.info("Error 1.2 FS Null");
            return;
        }

        try {
            Map<String, Object> fields = new HashMap<>();
            fields.put("reportDownloadedAtRt", true);
            // Blocking on get() makes write failures surface here, where they are caught and
            // logged, instead of being lost in the future.
            firestore.collection(this.studyCollection).document(docId).update(fields).get();
            LOG.info("Updated In Firestore Document [ " + docId + " ]");
        } catch (Exception e) {
            LOG.error("Error Occurred", e);
        }
    }

    /**
     * Re-reads one study document and passes it into the download flow by sending it as a message.
     */
    public void retrieveIndividualStudies(String docId) {
        if(firestore == null) {
            LOG.info("Error 1.2 FS Null");
            return;
        }
        DocumentReference docRef = firestore.collection(this.studyCollection).document(docId);
        ApiFuture<DocumentSnapshot> future = docRef.get();
        DocumentSnapshot document = null;
        // On interruption or a failed read, document stays null and nothing is sent.
        try {
            document = future.get();
        } catch (InterruptedException e) {
            LOG.error("InterruptedException Occurred", e);
        } catch (ExecutionException e) {
            LOG.error("ExecutionException Occurred", e);
        }
        if (document != null && document.exists()) {
            Study s = MappingUtil.castFirebaseDocumentToStudy(document);
            // Sent under the same name the first handler is registered with.
            this.messageBrokerService.sendMessage("download_file_from_cloud_storage", s);
        }
    }

    @PostMapping("/sendonline")
    public PuruResult prepareStudyToSend(@RequestBody StudyOnlineInfo studyOnlineInfo) {
        try {
            // The owner held before this save, used to decide what the Firestore write below may change.
            Optional<StudyOnlineInfo> previous = studyOnlineService.findById(studyOnlineInfo.getId());
            String previousRadiologist = previous.map(StudyOnlineInfo::getReportingRadiologist).orElse(null);
            String previousAgency = previous.map(StudyOnlineInfo::getReportingAgency).orElse(null);

            // Cloud info is attached before saving, so the stored row includes it.
            studyOnlineInfo.setCloudInfo(variableFactoryService.getCloudInfo());
            // The saved entity replaces the request object, and the study id is read from it.
            studyOnlineInfo = studyOnlineService.save(studyOnlineInfo);
            Long studyId = studyOnlineInfo.getId();
            // Stays 0 when the status service returns nothing for this id.
            int onlineImageCount = 0;
            HashSet<Long> set = new HashSet<>();
            set.add(studyOnlineInfo.getId());
            Collection<StudyOnlineStatusInfo> statusInfos = dicomStatusService.getAndUpdateStudyOnlineInfo(set);
            if(!statusInfos.isEmpty()) {
                // Only one id was asked for, so only the first status entry is used.
                StudyOnlineStatusInfo statusInfo = statusInfos.iterator().next();
                onlineImageCount = statusInfo.getCountUploaded();
            }
            Study study = studyService.getStudyById(studyId);
            // Ensures the study has a Firestore doc id before the payload is built from it.
            assignFbDocIdIfMissing(study);
            StudyToBeSend studyToBeSend = new StudyToBeSend();
            studyToBeSend = studyToBeSend.fromStudy(study, variableFactoryService.getInstituteNameCaps(), variableFactoryService.isNewApproach(), onlineImageCount);
            studyToBeSend.setDataStore(variableFactoryService.getDatastore());
            studyToBeSend.setDataSet(variableFactoryService.getDataset());
            studyToBeSend.setProjectId(variableFactoryService.getProjectId());
            studyToBeSend.setRegion(variableFactoryService.getRegion());
            // Blank entries are dropped, and if none remain the payload's consulting emails are
            // left unset; e.g. ["a@x", " "] becomes ["a@x"].
            String[] consultingEmails = studyOnlineInfo.getConsultingEmails();
            if (consultingEmails != null && consultingEmails.length > 0) {
                ArrayList<String> consultingArrayList = new ArrayList<>();
                for (String consultingEmail : consultingEmails) {
                    if (!StringUtils.isBlank(consultingEmail)) {
                        consultingArrayList.add(consultingEmail);
                    }
                }
                if (!consultingArrayList.isEmpty()) {
                    studyToBeSend.setConsultingEmails(consultingArrayList);
                }
            }
            // Always carry the reporting radiologist, including the NO_RADIOLOGIST marker when none is set.
            // A separate flag tells whether a radiologist has actually been assigned.
            String reportingRadiologist = studyOnlineInfo.getReportingRadiologist();
            // The constant is placed first, so a null radiologist does not throw here.
            boolean assignedToRadiologist = !NO_RADIOLOGIST.equals(reportingRadiologist);

            studyToBeSend.setReportingRadiologist(reportingRadiologist);
            studyToBeSend.setReportingAgency(studyOnlineInfo.getReportingAgency());
            studyToBeSend.setPatientHistory(studyOnlineInfo.getHistory());
            studyToBeSend.setStudySendTime(new Date());
            studyToBeSend.setAssignedToRadiologist(assignedToRadiologist);
            // Attached documents are looked up by type "Study" and the study id as a string, and
            // only their relative online URLs are sent.
            Set<PuruDocument> docSet = puruDocumentRepository.findAllByTypeAndPrimaryKey("Study", String.valueOf(study.getId()));
            if(!docSet.isEmpty()) {
                List<String> docList = docSet.stream().map(d -> d.getRelativeOnlineUrl()).collect(Collectors.toList());
                studyToBeSend.setAdditionalDocument(docList);
            }

            // Firestore failures are caught here, so they return PuruResult(false) without
            // reaching the outer handler. The published status update and share reapply happen
            // only after a confirmed write.
            boolean isSend = false;
            try {
                isSend = sendOnlineToFirestore(studyToBeSend, previous.isPresent(), previousRadiologist, previousAgency);
                if(isSend) {
                    studyService.updateStudyStatusToPublishedToDoctorTrue(studyId);
                    // The share list is ordered newest first, so only the most recent active share
                    // is reapplied.
                    shareRadioStudyRepository.findByStudyIdOrderByCreatedAtDesc(studyId).stream()
                            .filter(ShareRadioStudy::isActive)
                            .findFirst()
                            .ifPresent(share -> shareFirestoreService.reapply(study, share));
                }
            } catch (Exception e){
                LOG.error("Error Occurred", e);
            }
            return new PuruResult(isSend);
        }catch (Exception e) {
            e.printStackTrace();
            return new PuruResult(false);
        }
    }

    /**
     * Keeps any existing id. A study already published gets the id getFirestoreDocId derives,
     * which is the same one the owner endpoint computes. Otherwise a new id is made according to
     * the configured identity mode. The repository is updated first, then the in-memory study, so
     * the rest of this request uses the same id.
     */
    private void assignFbDocIdIfMissing(Study study) {
        if(!StringUtils.isBlank(study.getFbDocId())) {
            return;
        }
        String docId;
        if(study.getPublishedToDoctor()) {
            docId = PuruPacsUtils.getFirestoreDocId(study, variableFactoryService.isNewApproach(), variableFactoryService.getInstituteNameCaps());
        } else {
            docId = PuruPacsUtils.newFirestoreDocId(variableFactoryService.getStudyIdentityMode(), study,
                    variableFactoryService.isNewApproach(), variableFactoryService.getInstituteNameCaps());
        }
        studyRepo.updateFbDocIdIfMissing(study.getId(), docId);
        study.setFbDocId(docId);
        LOG.info("Study {} Firestore doc id: {}", study.getId(), docId);
    }

    /**
     * Writes one study document and reports whether Firestore returned an update time. The key is
     * fbDocId when present, else derived from patient and study ids. Unpublished studies are
     * written whole with set, which replaces the document. Published ones get a field update that
     * leaves other fields, including a portal-set owner, untouched.
     */
    public boolean sendOnlineToFirestore(StudyToBeSend studyToBeSend, boolean hasPrevious,
                                         String previousRadiologist, String previousAgency) throws ExecutionException, InterruptedException {
        String key;
        if(!StringUtils.isBlank(studyToBeSend.getFbDocId())) {
            key = studyToBeSend.getFbDocId();
        } else {
            key = PuruPacsUtils.getFirestoreDocumentKeyForStudy(variableFactoryService.isNewApproach(),
                    variableFactoryService.getInstituteNameCaps(),
                    studyToBeSend.getPatient().getPatientID(),
                    studyToBeSend.getStudyID());
        }
        ApiFuture<WriteResult> future = null;
        if(studyToBeSend.isPublishedToDoctor()) {
            Map<String, Object> updates = new HashMap<>();
            List<String> consultingEmails = studyToBeSend.getConsultingEmails();
            if(consultingEmails!= null && !consultingEmails.isEmpty()) {
                updates.put("consultingEmails", consultingEmails);
            }
            String radiologist = studyToBeSend.getReportingRadiologist();
            // Write the radiologist only when it changed relative to what the entity held,
            // or when there was no previous entity.
            if((!hasPrevious || !Objects.equals(radiologist, previousRadiologist))
                    && !NO_RADIOLOGIST.equals(radiologist)) {
                // Set only a real radiologist email, never the portal "not assigned" marker.
                updates.put("reportingRadiologist", radiologist);
            }
            // Same change test as the radiologist, but without the marker filter, so a change to
            // null is written as null.
            if(!hasPrevious || !Objects.equals(studyToBeSend.getReportingAgency(), previousAgency)) {
                updates.put("reportingAgency", studyToBeSend.getReportingAgency());
            }
            // These three fields are written on every published send, even when null.
            updates.put("patientHistory", studyToBeSend.getPatientHistory());
            updates.put("additionalDocument", studyToBeSend.getAdditionalDocument());
            updates.put("onlineImageCount", studyToBeSend.getOnlineImageCount());
            future = firestore.collection(studyCollection).document(key).update(updates);
        }else {
            future = firestore
                    .collection(studyCollection)
                    .document(key)
                    .set(studyToBeSend);
        }
        // Blocks until the write completes; a failure is thrown as ExecutionException to the
        // caller.
        WriteResult result = future.get();
        Timestamp updateTime = result.getUpdateTime();
        return updateTime != null;
    }

    /**
     * What the portal assigned: the reporting radiologist and agency on this study's Firestore document.
     * <p>StudyOnline mirrors that value but the two are updated by different paths, so they can disagree.
     * When they do, the local row is updated to follow the portal.
     *
     * @return the portal's value, or the local row when there is nothing newer to read (no Firestore client,
     * no document yet, not yet published to the portal, or the read failed or timed out).
     */
    @GetMapping("/getstudyonlineowner/{id}")
    public StudyOnlineInfo getCurrentOnlineOwner(@PathVariable Long id) {
        StudyOnlineInfo local = studyOnlineService.findById(id).orElse(null);
        // A missing local row returns null, and without a Firestore client the local row is
        // returned unchanged.
        if(local == null || firestore == null) {
            return local;
        }
        try {
            Study study = studyService.getStudyById(id);
            // Nothing has been sent to the portal for this study, so there is nothing newer to read.
            if(!study.getPublishedToDoctor()) {
                return local;
            }
            // Derives the key the same way assignFbDocIdIfMissing does for a published study, so
            // both point at the same document.
            String key = !StringUtils.isBlank(study.getFbDocId()) ? study.getFbDocId()
                    : PuruPacsUtils.getFirestoreDocId(study, variableFactoryService.isNewApproach(),
                    variableFactoryService.getInstituteNameCaps());
            // A read longer than the timeout throws and is handled by the catch below.
            DocumentSnapshot doc = firestore.collection(studyCollection).document(key).get()
                    .get(OWNER_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if(!doc.exists()) {
                return local;
            }
            String radiologist = doc.getString("reportingRadiologist");
            String agency = doc.getString("reportingAgency");
            // getString returns null for an absent field. So a portal document with no agency,
            // against a local agency "X", counts as a change and sets the local agency to null.
            if(Objects.equals(radiologist, local.getReportingRadiologist())
                    && Objects.equals(agency, local.getReportingAgency())) {
                return local;
            }
            // Owner changed on the portal. Follow it so that a later send cannot overwrite it.
            LOG.info("Study {} owner changed on the portal: radiologist {} -> {}, agency {} -> {}",
                    id, local.getReportingRadiologist(), radiologist, local.getReportingAgency(), agency);
            local.setReportingRadiologist(radiologist);
            local.setReportingAgency(agency);
            // The saved row becomes the previous owner on the next /sendonline, so an unchanged
            // owner is then not written back to Firestore.
            return studyOnlineService.save(local);
        }catch (Exception e) {
            // Slow or unreachable portal: fall back to the local row.
            LOG.warn("Could not read the portal owner of study {}, using the local row: {}", id, e.toString());
            return local;
        }
    }
}
