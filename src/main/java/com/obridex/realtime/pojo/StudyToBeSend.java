/*
 * Serializable transfer object for one study, filled from a Study entity by fromStudy, which
 * copies most fields, turns the study date into epoch milliseconds, copies the report name list
 * into a new ArrayList and encodes the approach flag as 1 or 0. The institute id and the online
 * image count come from the caller rather than from the entity. Fields that fromStudy leaves alone
 * (the report collection, cloud info, consulting emails, reporting radiologist and agency, send
 * time, additional documents and assignment flag) keep their defaults until their setters are
 * called. The remaining methods are plain getters and setters.
 */
package com.obridex.realtime.pojo;

import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.entities.CloudInfo;
import com.obridex.pacs.entities.Patient;
import com.obridex.pacs.entities.Report;
import com.obridex.pacs.entities.Study;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class StudyToBeSend implements Serializable {
    /**
     * Fixed serial version; changing it makes previously serialized forms of this class fail to
     * deserialize.
     */
    private static final long serialVersionUID = 6126899965207417288L;
    private Long id;
    private String studyID;
    private String description;
    private String studyInstanceUID;
    private String accessionNumber;
    private String modality;
    /**
     * Epoch milliseconds rather than a Date; fromStudy fills it with getTime() of the entity's
     * study date.
     */
    private Long studyDateTime;
    private String referringPhysicianName;
    private String patientHistory;
    private String statusID;
    private String studyPriorityID;
    private Date modifiedDate;
    /**
     * The patient object taken from the study, whose study link fromStudy sets to null.
     */
    private Patient patient;
    private int totalImages;
    /**
     * Supplied by the caller of fromStudy, separate from totalImages, which comes from the entity.
     */
    private int onlineImageCount;
    private Date deleteFromCloud;
    private boolean publishedToDoctor;
    private boolean reportArrived;
    private boolean reportFromRt;
    private PuruPacsConstant.StudyStatus studyStatus;
    private PuruPacsConstant.StudyStatus2 studyStatus2;
    private String projectId;
    private String region;
    private String dataSet;
    private String dataStore;
    private boolean errorInUpload;
    private boolean uploadInBucket;
    private boolean zipUpload;
    private List<String> reportNameList;
    private int expectedReportCount;
    private CloudInfo cloudInfo;
    private List<String> consultingEmails;
    private String reportingRadiologist;
    private String reportingAgency;
    private Date studySendTime;
    private Collection<Report> report;
    private String instituteId;
    /**
     * 1 when fromStudy was called with isNewApproch true, 0 otherwise; any other value can only
     * arrive through setApproachType.
     */
    private int approachType;

    private Collection<String> additionalDocument;

    private boolean assignedToRadiologist;
    private String fbDocId;


    public Collection<String> getAdditionalDocument() {
        return additionalDocument;
    }

    public void setAdditionalDocument(Collection<String> additionalDocument) {
        this.additionalDocument = additionalDocument;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStudyID() {
        return studyID;
    }

    public void setStudyID(String studyID) {
        this.studyID = studyID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStudyInstanceUID() {
        return studyInstanceUID;
    }

    public void setStudyInstanceUID(String studyInstanceUID) {
        this.studyInstanceUID = studyInstanceUID;
    }

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public void setAccessionNumber(String accessionNumber) {
        this.accessionNumber = accessionNumber;
    }

    public String getModality() {
        return modality;
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public Long getStudyDateTime() {
        return studyDateTime;
    }

    public void setStudyDateTime(Long studyDateTime) {
        this.studyDateTime = studyDateTime;
    }

    public String getReferringPhysicianName() {
        return referringPhysicianName;
    }

    public void setReferringPhysicianName(String referringPhysicianName) {
        this.referringPhysicianName = referringPhysicianName;
    }

    public String getPatientHistory() {
        return patientHistory;
    }

    public void setPatientHistory(String patientHistory) {
        this.patientHistory = patientHistory;
    }

    public String getStatusID() {
        return statusID;
    }

    public void setStatusID(String statusID) {
        this.statusID = statusID;
    }

    public String getStudyPriorityID() {
        return studyPriorityID;
    }

    public void setStudyPriorityID(String studyPriorityID) {
        this.studyPriorityID = studyPriorityID;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public int getTotalImages() {
        return totalImages;
    }

    public void setTotalImages(int totalImages) {
        this.totalImages = totalImages;
    }

    public Date getDeleteFromCloud() {
        return deleteFromCloud;
    }

    public void setDeleteFromCloud(Date deleteFromCloud) {
        this.deleteFromCloud = deleteFromCloud;
    }

    public boolean isPublishedToDoctor() {
        return publishedToDoctor;
    }

    public void setPublishedToDoctor(boolean publishedToDoctor) {
        this.publishedToDoctor = publishedToDoctor;
    }

    public boolean isReportArrived() {
        return reportArrived;
    }

    public void setReportArrived(boolean reportArrived) {
        this.reportArrived = reportArrived;
    }

    public boolean isReportFromRt() {
        return reportFromRt;
    }

    public void setReportFromRt(boolean reportFromRt) {
        this.reportFromRt = reportFromRt;
    }

    public PuruPacsConstant.StudyStatus getStudyStatus() {
        return studyStatus;
    }

    public void setStudyStatus(PuruPacsConstant.StudyStatus studyStatus) {
        this.studyStatus = studyStatus;
    }

    public PuruPacsConstant.StudyStatus2 getStudyStatus2() {
        return studyStatus2;
    }

    public void setStudyStatus2(PuruPacsConstant.StudyStatus2 studyStatus2) {
        this.studyStatus2 = studyStatus2;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getDataSet() {
        return dataSet;
    }

    public void setDataSet(String dataSet) {
        this.dataSet = dataSet;
    }

    public String getDataStore() {
        return dataStore;
    }

    public void setDataStore(String dataStore) {
        this.dataStore = dataStore;
    }

    public boolean isErrorInUpload() {
        return errorInUpload;
    }

    public void setErrorInUpload(boolean errorInUpload) {
        this.errorInUpload = errorInUpload;
    }

    public boolean isUploadInBucket() {
        return uploadInBucket;
    }

    public void setUploadInBucket(boolean uploadInBucket) {
        this.uploadInBucket = uploadInBucket;
    }

    public boolean isZipUpload() {
        return zipUpload;
    }

    public void setZipUpload(boolean zipUpload) {
        this.zipUpload = zipUpload;
    }

    public int getExpectedReportCount() {
        return expectedReportCount;
    }

    public void setExpectedReportCount(int expectedReportCount) {
        this.expectedReportCount = expectedReportCount;
    }

    public Collection<Report> getReport() {
        return report;
    }

    public void setReport(Collection<Report> report) {
        this.report = report;
    }

    public CloudInfo getCloudInfo() {
        return cloudInfo;
    }

    public void setCloudInfo(CloudInfo cloudInfo) {
        this.cloudInfo = cloudInfo;
    }

    public String getReportingRadiologist() {
        return reportingRadiologist;
    }

    public void setReportingRadiologist(String reportingRadiologist) {
        this.reportingRadiologist = reportingRadiologist;
    }

    public String getReportingAgency() {
        return reportingAgency;
    }

    public void setReportingAgency(String reportingAgency) {
        this.reportingAgency = reportingAgency;
    }

    public Date getStudySendTime() {
        return studySendTime;
    }

    public void setStudySendTime(Date studySendTime) {
        this.studySendTime = studySendTime;
    }

    public List<String> getReportNameList() {
        return reportNameList;
    }

    public void setReportNameList(List<String> reportNameList) {
        this.reportNameList = reportNameList;
    }

    public List<String> getConsultingEmails() {
        return consultingEmails;
    }

    public void setConsultingEmails(List<String> consultingEmails) {
        this.consultingEmails = consultingEmails;
    }

    public String getInstituteId() {
        return instituteId;
    }

    public void setInstituteId(String instituteId) {
        this.instituteId = instituteId;
    }

    public int getApproachType() {
        return approachType;
    }

    public void setApproachType(int approachType) {
        this.approachType = approachType;
    }

    public int getOnlineImageCount() {
        return onlineImageCount;
    }

    public void setOnlineImageCount(int onlineImageCount) {
        this.onlineImageCount = onlineImageCount;
    }

    public boolean getAssignedToRadiologist() {
        return assignedToRadiologist;
    }

    public void setAssignedToRadiologist(boolean assignedToRadiologist) {
        this.assignedToRadiologist = assignedToRadiologist;
    }

    public String getFbDocId() { return fbDocId;
    }

    public void setFbDocId(String fbDocId) {
        this.fbDocId = fbDocId;
    }

    /**
     * Overwrites this instance's fields from the entity and returns this, so it can be chained as
     * new StudyToBeSend().fromStudy(study, "inst", true, 12), giving approachType 1 and
     * onlineImageCount 12. Fields not assigned here keep whatever they held before the call, so
     * reusing an instance carries old values over.
     */
    public StudyToBeSend fromStudy(Study study, String instituteId, boolean isNewApproch, int onlineImageCount) {
        this.id = study.getId();
        this.fbDocId = study.getFbDocId();
        this.studyID = study.getStudyID();
        this.description = study.getDescription();
        this.studyInstanceUID = study.getStudyInstanceUID();
        this.accessionNumber = study.getAccessionNumber();
        this.modality = study.getModality();
        // Throws NullPointerException if the study has no date, leaving this object partly filled
        // with the fields already set above.
        this.studyDateTime = study.getStudyDateTime().getTime();
        this.referringPhysicianName = study.getReferringPhysicianName();
        this.patientHistory = study.getPatientHistory();
        this.statusID = study.getStatusID();
        this.studyPriorityID = study.getStudyPriorityID();
        this.modifiedDate = study.getModifiedDate();
        // The study link is cleared on whatever object getPatient returned; a study without a
        // patient makes the next line throw.
        this.patient = study.getPatient();
        this.patient.setStudy(null);
        this.totalImages = study.getTotalImages();
        this.onlineImageCount = onlineImageCount;
        this.deleteFromCloud = study.getDeleteFromCloud();
        this.publishedToDoctor = study.getPublishedToDoctor();
        this.reportArrived = study.getReportArrived();
        this.reportFromRt = study.getReportFromRt();
        // Both status enums are copied by reference; enum constants are shared singletons, so no
        // copy is needed.
        this.studyStatus = study.getStudyStatus();
        this.studyStatus2 = study.getStudyStatus2();
        this.projectId = study.getProjectId();
        this.region = study.getRegion();
        this.dataSet = study.getDataSet();
        this.dataStore = study.getDataStore();
        this.errorInUpload = study.getErrorInUpload();
        this.uploadInBucket = study.isUploadInBucket();
        this.zipUpload = study.getZipUpload();
        this.expectedReportCount = study.getExpectedReportCount();
        // Copying into an ArrayList gives a resizable list; the fixed-size view from Arrays.asList
        // alone would reject add and remove.
        this.reportNameList = new ArrayList<>(Arrays.asList(study.getReportNameList()));
        // Taken from the argument, not from the study.
        this.instituteId = instituteId;
        this.approachType = isNewApproch ? 1 : 0;
        return this;
    }
}
