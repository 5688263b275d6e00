/*
 * Turns one parsed DICOM header into stored Patient, Study and Series rows, reusing rows it finds
 * and creating only the missing ones. buildEntities drives the chain in that order: buildPatient
 * finds or saves the patient, buildStudy attaches a study to it, and buildSeries attaches the
 * series and adds its image count to the study's totals. New studies and new series are pushed to
 * the UI on the /topic/study WebSocket topic. Whether a new series needs upload comes from an
 * in-memory map of protocol settings, filled from the database at startup by loadProtocolCache and
 * kept current by saveProtocol.
 */
package com.obridex.pacs.services;

import com.obridex.pacs.Utils.DicomEntityBuilder;
import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.Utils.PuruPacsUtils;
import com.obridex.pacs.Utils.ReportUtils;
import com.obridex.pacs.Utils.StudyPaths;
import com.obridex.pacs.entities.CloudInfo;
import com.obridex.pacs.entities.Patient;
import com.obridex.pacs.entities.ProtocolSetupInfo;
import com.obridex.pacs.entities.Series;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.repo.InstanceToBeUploadedRepository;
import com.obridex.pacs.repo.PatientRepo;
import com.obridex.pacs.repo.ProtocolSetupInfoRepo;
import com.obridex.pacs.repo.SeriesRepo;
import com.obridex.pacs.repo.StudyRepo;
import com.obridex.pacs.server.DicomReader;

import jakarta.annotation.PostConstruct;
import jakarta.transaction.Transactional;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Order
@Service
public class DicomEntityDBService {
    private static final Logger LOG = LoggerFactory.getLogger(DicomEntityDBService.class);

    /**
     * Modalities whose new studies are flagged for upload; read once from VariableFactoryService
     * in the constructor.
     */
    List<String> modalityToBeUploaded;
    /**
     * Upload flags keyed by PuruPacsUtils.getKeyForProtocolMap(modality, protocolName); written by
     * loadProtocolCache and saveProtocol and read by buildSeries, so a change made through
     * saveProtocol affects only series created after it.
     */
    private Map<String, Boolean> protocolSetupInfoMap = new ConcurrentHashMap<>();

    @Autowired
    SeriesRepo seriesDao;
    @Autowired
    StudyRepo studyDao;
    @Autowired
    PatientRepo patientDao;
    @Autowired
    InstanceToBeUploadedRepository instanceToBeUploadedRepository;
    @Autowired
    MessageBrokerService messageBrokerService;
    VariableFactoryService variableFactoryService;
    @Autowired
    private ProtocolSetupInfoRepo protocolSetupInfoRepo;
    @Autowired
    private WebSocketService webSocketService;
    private CloudInfo cloudInfo;


    /**
     * Constructor injection makes variableFactoryService available before the field values below
     * are taken; the modality list and cloud info are fetched only this once.
     */
    public DicomEntityDBService(VariableFactoryService variableFactoryService) {
        this.variableFactoryService = variableFactoryService;
        this.modalityToBeUploaded = variableFactoryService.getModalityToBeUploaded();
        this.cloudInfo = variableFactoryService.getCloudInfo();
    }

    @Transactional
    public Series buildEntities(DicomReader reader, int seriesImageCount, String seriesPath) {
        try {
            LOG.info("=================================================================================================================================");
            printStats(reader.getPatientName() + " " + reader.getPatientID() + " " + reader.getPatientAge() + " " + reader.getPatientSex() + " Started");
            Patient patient = buildPatient(reader);
            if (patient != null) {
                Study study = buildStudy(reader, patient, seriesImageCount, seriesPath);
                if (study != null) {
                    return buildSeries(reader, study, seriesImageCount);
                }
            }
            printStats(reader.getPatientName() + " " + reader.getPatientID() + " " + reader.getPatientAge() + " " + reader.getPatientSex() + " Ended");
            LOG.info("=================================================================================================================================");
            LOG.info("");
        } catch (Exception e) {
            LOG.error("Error Occurred", e);
        }
        return null;
    }

    public void printStats(String status) {
        LOG.info("{} {} {} [Active Threads: {}] ", Thread.currentThread().getId(), Thread.currentThread().getName(), status, Thread.activeCount());
    }

    @Transactional
    public Series buildSeries(DicomReader reader, Study study, int imageCount) {
        // An existing series, matched on instance UID and series number, is returned as is, so its
        // images are not counted into the study a second time.
        Series series = seriesDao.findBySeriesInstanceUID(reader.getSeriesInstanceUID(), reader.getSeriesNumber());
        try {
            if (series == null) {
                series = DicomEntityBuilder.newSeries(reader.getBodyPartExamined(),
                        reader.getLaterality(),
                        reader.getOperatorsName(),
                        reader.getPatientPosition(),
                        reader.getProtocolName(),
                        reader.getSeriesDateTime(),
                        reader.getSeriesDescription(),
                        reader.getSeriesInstanceUID(),
                        reader.getSeriesNumber()
                );
                series.setStudy(study);
                String modality = reader.getModality();
                series.setModality(modality);
                series.setImageCount(imageCount);
                String key = PuruPacsUtils.getKeyForProtocolMap(modality, reader.getProtocolName());
                // A protocol with no cache entry defaults to no upload; the key is built from
                // modality and protocol name, as loadProtocolCache builds it.
                series.setUploadNeeded(protocolSetupInfoMap.getOrDefault(key, false));
                series = seriesDao.save(series);
                // Images that count towards the online requirement: the whole series when upload
                // is needed, otherwise none.
                int onlineReq = (series. getUploadNeeded())? series.getImageCount() : 0;
                LOG.info("Updating Study Image Count In Study, before: {}", study.getTotalImages());
                // The study totals are incremented in the database and mirrored on the in-memory
                // study so the WebSocket message carries the new figures; for example, in-memory
                // totals of 10 and 0 plus a 5-image series that needs upload become 15 and 5.
                studyDao.updateTotalImageCountAndToBeUploaded(series.getImageCount(), onlineReq, study.getId());
                study.setTotalImages(study.getTotalImages()+ series.getImageCount());
                study.setTotalOnlineImagesReq(study.getTotalOnlineImagesReq()+ onlineReq);
                webSocketService.sendToWebSocket(study, "/topic/study");
            }
        } catch(Exception e){
            LOG.error("Error Occurred", e);
            // Rethrown so buildEntities returns null instead of a series that was not built.
            throw e;
        }
        return series;
    }

    @Transactional
    public Patient buildPatient(DicomReader reader) {
        String name = reader.getPatientName();
        // Example: ABC^DEF---XYZ becomes ABC DEF---XYZ here, is cut to ABC DEF at the first ---,
        // and normalizeSpace then trims it and collapses runs of spaces.
        name = name.replaceAll("[^a-zA-Z0-9\\-]", " ");
        if (name.contains("---")) {
            String[] nameParts = name.split("---");
            name = nameParts[0];
        }
        name = StringUtils.normalizeSpace(name);

        LOG.info("In process; Patient Name: {}, Patient ID: {}", reader.getPatientName(), reader.getPatientID());
        List<Patient> patientOptionalList = null;
        try {
            String patientKey = buildPatientKey(reader, name);
            if (isStudyUidMode()) {
                patientOptionalList = patientDao.findByStudyIdentifier(patientKey);
            } else if (StringUtils.isNotBlank(patientKey)) {  // Checking Study  VisitCheck
                patientOptionalList = patientDao.findByStudyIdentifier(patientKey);
            } else {  // Checking Patient  ID Check
                patientOptionalList = patientDao.findByPatientID(reader.getPatientID());
            }

            Patient patient = null;
            if (patientOptionalList == null || patientOptionalList.isEmpty()) {
                patient = DicomEntityBuilder.newPatient(
                        reader.getPatientAge(),
                        reader.getPatientBirthDay(),
                        reader.getPatientID(),
                        name,
                        reader.getPatientSex(),
                        patientKey
                );
                patient = patientDao.save(patient);
            } else {
                patient = patientOptionalList.get(0);
            }
            return patient;
        } catch (Exception e) {
            LOG.error("Error Occurred", e);
            throw e;
        }
    }

    /**
     * In study-UID mode the key joins the patient ID with the upper-cased cleaned name. Otherwise
     * it joins the patient ID with the study ID, which falls back to the accession number when the
     * study ID is null or the text null.
     */
    private String buildPatientKey(DicomReader reader, String normalizedName) {
        if (isStudyUidMode()) {
            return PuruPacsUtils.prepareStudyIdentifier(reader.getPatientID(), normalizedName.toUpperCase());
        }

        String studyID = reader.getStudyID();
        String accessionNumber = reader.getAccessionNumber();
        studyID = (studyID == null || "null".equalsIgnoreCase(studyID)) ? accessionNumber : studyID;
        accessionNumber = (accessionNumber == null || TextUtils.isBlank(accessionNumber)) ? studyID : accessionNumber;
        return PuruPacsUtils.prepareStudyIdentifier(reader.getPatientID(), studyID);
    }

    private boolean isStudyUidMode() {
        return variableFactoryService.getStudyIdentityMode() == PuruPacsConstant.StudyIdentityMode.STUDY_UID;
    }

    @Transactional
    public Study buildStudy(DicomReader reader, Patient patient, int seriesImageCount, String seriesPath) {
        Study study = studyDao.findByStudyInstanceUID(reader.getStudyInstanceUID());
        if (study == null) {
            Study existingStudy = null;
            String name = reader.getPatientName();

            // A usable consulting physician is kept with a leading ; so it can be appended to the
            // referring physician: referring R and consulting C give R;C.
            String consultingPhysicianName = reader.getConsultingPhysicianName();
            if ("null".equalsIgnoreCase(consultingPhysicianName) || TextUtils.isBlank(consultingPhysicianName)) {
                consultingPhysicianName = "";
            } else {
                consultingPhysicianName = ";" + consultingPhysicianName;
            }

            String docName = reader.getReferringPhysicianName() + consultingPhysicianName;

            // A physician name carried after "---" in the patient name replaces a missing
            // referring physician or is appended with ";". A name with nothing after "---" carries
            // no physician.
            String[] nameParts = name.split("---");
            // Example: patient name A---B with referring R and consulting C gives R;C;B. With a
            // blank referring name it gives just B, which drops the consulting physician.
            if (nameParts.length > 1) {
                if ("null".equalsIgnoreCase(reader.getReferringPhysicianName()) || TextUtils.isBlank(reader.getReferringPhysicianName())) {
                    LOG.info("Ref Physician already not Found:[" + reader.getReferringPhysicianName() + "]");
                    docName = nameParts[1];
                } else {
                    docName = docName + ";" + nameParts[1];
                }
            }

            String studyID = reader.getStudyID();
            String accessionNumber = reader.getAccessionNumber();
            // Each ID falls back to the other: a null study ID with accession A1 makes both A1,
            // and if both are missing both stay null.
            studyID = (studyID == null || "null".equalsIgnoreCase(studyID)) ? accessionNumber : studyID;
            accessionNumber = (accessionNumber == null || TextUtils.isBlank(accessionNumber)) ? studyID : accessionNumber;
            Date studyDateTime = reader.getStudyDateTime();
            if (studyDateTime == null) {
                studyDateTime = reader.getSeriesDateTime();
            }
            String modality = reader.getModality();
            // A study is flagged for upload only when online upload is allowed and its modality is
            // in the configured list; this is separate from the per-protocol flag used for series.
            boolean uploadNeeded = variableFactoryService.isOnlineAllowed() && modalityToBeUploaded.contains(modality);
            study = DicomEntityBuilder.newStudy(accessionNumber,
                    modality,
                    reader.getAdditionalPatientHistory(),
                    reader.getAdmittingDiagnosesDescription(),
                    docName,
                    studyDateTime,
                    studyID,
                    reader.getStudyDescription(),
                    reader.getStudyInstanceUID(),
                    reader.getStudyPriorityID(),
                    reader.getStudyStatusID()
            );
            study.setPublishedToDoctor(false);
            study.setReportArrived(false);
            study.setUploadNeeded(uploadNeeded);
            study.setPatient(patient);
            // New studies start OFFLINE and ONGOING, unpublished and with no report, and take
            // project, region, dataset and datastore from the configuration.
            study.setStudyStatus(PuruPacsConstant.StudyStatus.OFFLINE);
            study.setProjectId(variableFactoryService.getProjectId());
            study.setRegion(variableFactoryService.getRegion());
            study.setDataSet(variableFactoryService.getDataset());
            study.setDataStore(variableFactoryService.getDatastore());
            study.setStudyStatus2(PuruPacsConstant.StudyStatus2.ONGOING);
            study.setPatientHistory(reader.getAdditionalPatientHistory());

            // HANDLE AUTO COMPUTATION OF REPORT COUNT
            String[] reportNames = ReportUtils.getReportNames(study.getDescription());
            study.setReportNameList(reportNames);
            // The expected report count is the number of report names derived from the study
            // description.
            study.setExpectedReportCount(reportNames.length);

            // The study directory is the series path without its last segment: /data/s1/series2
            // gives /data/s1, while a path with no slash, or with one only at the start, gives
            // null. It is stored only when StudyPaths.isNewLayout accepts it.
            String studyDir = (seriesPath != null && seriesPath.lastIndexOf('/') > 0)
                    ? seriesPath.substring(0, seriesPath.lastIndexOf('/'))
                    : null;
            if (StudyPaths.isNewLayout(studyDir)) {
                study.setStoragePath(studyDir);
            }

            if (existingStudy != null) {
                study.setId(existingStudy.getId());
                study.setActiveServiceId(existingStudy.getActiveServiceId());
                study.setReferringPhysicianName(existingStudy.getReferringPhysicianName());
            }
            study = studyDao.save(study);

            // UI WEBSOCKET API NOTIFICATION
            LOG.info("Sending Study To UI: StudyID:{}, UploadNeeded: {}", study.getId(), study.getUploadNeeded());
            webSocketService.sendToWebSocket(study, "/topic/study");
        } else {
            LOG.info("Study already exists; Study Instance UID: {}", study.getStudyInstanceUID());
        }

        return study;
    }

    @PostConstruct
    public void loadProtocolCache() {
        List<ProtocolSetupInfo> list = protocolSetupInfoRepo.findAll();
        for (ProtocolSetupInfo protocolSetupInfo : list) {
            protocolSetupInfoMap.put(PuruPacsUtils.getKeyForProtocolMap(protocolSetupInfo.getModality(),
                            protocolSetupInfo.getProtocolName()),
                    protocolSetupInfo.getUploadNeeded());
        }
    }

    /**
     * Updates the upload flag of the first stored protocol with the same name and modality, or
     * saves the given one as new when none is stored, then refreshes the cache entry. Returns the
     * saved entity, or null when saving failed. Series already saved keep their flag.
     */
    public ProtocolSetupInfo saveProtocol(ProtocolSetupInfo p) {
        try {
            List<ProtocolSetupInfo> existingProtocolList = protocolSetupInfoRepo.findAllByProtocolNameAndModality(p.getProtocolName(), p.getModality());
            ProtocolSetupInfo protocolFromDB;
            if (existingProtocolList != null && existingProtocolList.isEmpty()) {
                protocolFromDB = p;
            } else {
                protocolFromDB = existingProtocolList.get(0);
            }
            protocolFromDB.setUploadNeeded(p.getUploadNeeded());
            // override `p`
            p = protocolSetupInfoRepo.save(protocolFromDB);
            protocolSetupInfoMap.put(PuruPacsUtils.getKeyForProtocolMap(p.getModality(), p.getProtocolName()), p.getUploadNeeded());
            return p;
        } catch (Exception e) {
            LOG.error("Protocol already exists in the list", e);
        }
        return null;
    }

}
