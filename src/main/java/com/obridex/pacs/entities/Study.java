/*
 * Maps a study row linked to one patient through patient_id, with series and report lists that
 * load together with the study. Hibernate fills each list with one subselect query covering every
 * study loaded by the same query, rather than one query per study. Study is the mapped side of
 * both lists, so foreign keys are written through each Series's study and each Report's study,
 * never through setSeries or setReport. Two lifecycle callbacks stamp createdDate once and refresh
 * modifiedDate on each insert and entity update. Indexes serve lookups by instance UID, study ID
 * and accession number, and scans by study time and modification time.
 */
package com.obridex.pacs.entities;

import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.converter.StringListConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * One DICOM study of a patient, with its series, its reports and the local and cloud state used by
 * the upload, publishing and reporting flows.
 *
 * <p>Also a plain bean: it is read from Firestore documents and written and read with Gson, so it
 * keeps a no-argument constructor and one setter per property.
 */
@Entity
@Table(name = "Study",
        indexes = {
                @Index(name = "idx_study_siuid", columnList = "studyInstanceUID"),
                @Index(name = "idx_study_studyid", columnList = "studyID"),
                @Index(name = "idx_study_accession", columnList = "accessionNumber"),
                @Index(name = "idx_study_datetime", columnList = "studyDateTime"),
                @Index(name = "idx_study_modified", columnList = "modifiedDate")
        })
public class Study implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Indexed, like studyInstanceUID and accessionNumber, but none of these three indexes is
    // unique, so the schema allows repeated values.
    private String studyID;
    private String description;
    // ShareMessage.studyId and ShareRadioStudy.studyId hold the numeric id, not this UID, so
    // renaming or rewriting the UID leaves those rows pointing at the same study.
    private String studyInstanceUID;
    private String accessionNumber;
    private String modality;

    // Indexed, so sorting or filtering by study time can use the index.
    @Temporal(TemporalType.TIMESTAMP)
    private Date studyDateTime;

    /**
     * Referring physician plus any consulting physician names, joined with ";", so it can run
     * longer than a single DICOM name.
     */
    @Column(length = 1000)
    private String referringPhysicianName;

    /**
     * History shown and edited on the reporting screens; starts as the DICOM additional patient
     * history.
     */
    @Lob
    private String patientHistory;

    // Large-object columns, like patientHistory, so no length cap applies to this free text,
    // unlike the 1000-character physician column.
    @Lob
    private String additionalPatientHistory;

    @Lob
    private String admittingDiagnosesDescription;

    // Free text as stored, with no enum check, unlike studyStatus and studyStatus2.
    private String statusID;
    private String studyPriorityID;

    /**
     * Stamped on insert; never changed afterwards.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdDate;

    /**
     * Stamped on insert and on every entity update. Bulk JPQL updates in StudyRepo do not touch
     * it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date modifiedDate;

    // This side holds the patient_id join column, so setPatient decides the stored link;
    // Patient.study is hidden from JSON, so writing a study with its patient does not loop back.
    @ManyToOne
    @JoinColumn(name = "patient_id")
    private Patient patient;

    /**
     * Loaded with the study, because callers walk the series outside a transaction. Callers clear
     * it (setSeries(null)) before pushing the study to the UI to keep the message small.
     */
    @OneToMany(mappedBy = "study", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private List<Series> series;

    /**
     * Loaded with the study for the same reason as series. Each Report hides its study from JSON,
     * so there is no loop.
     */
    @OneToMany(mappedBy = "study", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private List<Report> report;

    // Primitive counters that start at 0 on a new study, and on a bean read from a document that
    // lacks them.
    private int totalImages;
    private int totalOnlineImagesReq;
    private int errorImageCount;

    // A date, not a flag; null until a caller sets one.
    @Temporal(TemporalType.TIMESTAMP)
    private Date deleteFromCloud;

    // Primitive flags start false, so a Gson or Firestore read of a document without one of these
    // keys leaves that flag false rather than null.
    private boolean publishedToDoctor;
    private boolean reportArrived;
    private boolean reportFromRt;
    private boolean accepted;

    // Stored by ordinal, like the other PuruPacsConstant enums.
    private PuruPacsConstant.StudyStatus studyStatus;
    // Because the ordinal is stored, inserting or reordering a constant in StudyStatus or
    // StudyStatus2 shifts what existing rows mean: a row saved as ordinal 2 reads as whichever
    // constant then sits third.
    private PuruPacsConstant.StudyStatus2 studyStatus2;

    private String projectId;
    private String region;
    private String dataSet;
    private String dataStore;

    // Like the flags above these start false, so a new study counts as needing no upload until a
    // caller sets uploadNeeded.
    private boolean uploadNeeded;
    private boolean uploadComplete;
    private boolean errorInUpload;
    private boolean uploadInBucket;
    private boolean zipUpload;
    private boolean archived;
    private boolean manifest;

    /**
     * Report names expected for this study, kept in one column through StringListConverter.
     */
    @Convert(converter = StringListConverter.class)
    @Column(length = 1000)
    private String[] reportNameList;

    // Not tied to reportNameList by this class: setting three names leaves the count at whatever
    // value was last set.
    private int expectedReportCount;

    /**
     * Firestore document id of the study once it has one; see StudyRepo.updateFbDocIdIfMissing.
     */
    private String fbDocId;

    /**
     * Folder of the study below the storage folder when it was stored in the StudyPaths layout;
     * null for studies in the legacy modality/patient/study layout.
     */
    @Column(length = 500)
    private String storagePath;

    // Primitive, so a study without a value reads 0 rather than null.
    private long activeServiceId;

    // JPA needs this constructor too, besides the bean readers.
    public Study() {
    }

    // Runs once before the first insert; a createdDate set before the first save is kept,
    // otherwise the insert time is used.
    @PrePersist
    public void onCreate() {
        // One Date feeds both fields, so a freshly inserted study has createdDate equal to
        // modifiedDate to the millisecond.
        Date now = new Date();
        if (createdDate == null) {
            createdDate = now;
        }
        // Overwritten even when the caller set a modifiedDate.
        modifiedDate = now;
    }

    // Runs only when JPA flushes changes to a managed study; createdDate keeps the value stamped
    // at insert.
    @PreUpdate
    public void onUpdate() {
        modifiedDate = new Date();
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

    public Date getStudyDateTime() {
        return studyDateTime;
    }

    public void setStudyDateTime(Date studyDateTime) {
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

    public String getAdditionalPatientHistory() {
        return additionalPatientHistory;
    }

    public void setAdditionalPatientHistory(String additionalPatientHistory) {
        this.additionalPatientHistory = additionalPatientHistory;
    }

    public String getAdmittingDiagnosesDescription() {
        return admittingDiagnosesDescription;
    }

    public void setAdmittingDiagnosesDescription(String admittingDiagnosesDescription) {
        this.admittingDiagnosesDescription = admittingDiagnosesDescription;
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

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    // Overwritten by onCreate or onUpdate at the next insert or entity update flush, so a value
    // set here does not survive a save.
    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public Patient getPatient() {
        return patient;
    }

    // Writes the foreign key on the next flush, since this field owns the relation.
    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    // Null after a caller has cleared it with setSeries(null), so readers check before walking it.
    public List<Series> getSeries() {
        return series;
    }

    // Study is the mapped side, so replacing or nulling this list never changes which series rows
    // point at the study.
    public void setSeries(List<Series> series) {
        this.series = series;
    }

    public List<Report> getReport() {
        return report;
    }

    // As with setSeries, Report rows keep their study link whatever list is set here.
    public void setReport(List<Report> report) {
        this.report = report;
    }

    public int getTotalImages() {
        return totalImages;
    }

    public void setTotalImages(int totalImages) {
        this.totalImages = totalImages;
    }

    public int getTotalOnlineImagesReq() {
        return totalOnlineImagesReq;
    }

    public void setTotalOnlineImagesReq(int totalOnlineImagesReq) {
        this.totalOnlineImagesReq = totalOnlineImagesReq;
    }

    public int getErrorImageCount() {
        return errorImageCount;
    }

    public void setErrorImageCount(int errorImageCount) {
        this.errorImageCount = errorImageCount;
    }

    public Date getDeleteFromCloud() {
        return deleteFromCloud;
    }

    public void setDeleteFromCloud(Date deleteFromCloud) {
        this.deleteFromCloud = deleteFromCloud;
    }

    public boolean getPublishedToDoctor() {
        return publishedToDoctor;
    }

    public void setPublishedToDoctor(boolean publishedToDoctor) {
        this.publishedToDoctor = publishedToDoctor;
    }

    public boolean getReportArrived() {
        return reportArrived;
    }

    public void setReportArrived(boolean reportArrived) {
        this.reportArrived = reportArrived;
    }

    public boolean getReportFromRt() {
        return reportFromRt;
    }

    public void setReportFromRt(boolean reportFromRt) {
        this.reportFromRt = reportFromRt;
    }

    public boolean getAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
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

    public boolean getUploadNeeded() {
        return uploadNeeded;
    }

    public void setUploadNeeded(boolean uploadNeeded) {
        this.uploadNeeded = uploadNeeded;
    }

    public boolean getUploadComplete() {
        return uploadComplete;
    }

    public void setUploadComplete(boolean uploadComplete) {
        this.uploadComplete = uploadComplete;
    }

    public boolean getErrorInUpload() {
        return errorInUpload;
    }

    public void setErrorInUpload(boolean errorInUpload) {
        this.errorInUpload = errorInUpload;
    }

    // The only flag getter here named with is; bean mappers map both the isX and getX forms to the
    // same property name, uploadInBucket.
    public boolean isUploadInBucket() {
        return uploadInBucket;
    }

    public void setUploadInBucket(boolean uploadInBucket) {
        this.uploadInBucket = uploadInBucket;
    }

    public boolean getZipUpload() {
        return zipUpload;
    }

    public void setZipUpload(boolean zipUpload) {
        this.zipUpload = zipUpload;
    }

    public boolean getArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public boolean getManifest() {
        return manifest;
    }

    public void setManifest(boolean manifest) {
        this.manifest = manifest;
    }

    // Returns the stored array itself, not a copy, so changing its elements changes the study's
    // state.
    public String[] getReportNameList() {
        return reportNameList;
    }

    // Keeps the caller's array reference; StringListConverter turns it into the single column
    // value on save.
    public void setReportNameList(String[] reportNameList) {
        this.reportNameList = reportNameList;
    }

    public int getExpectedReportCount() {
        return expectedReportCount;
    }

    public void setExpectedReportCount(int expectedReportCount) {
        this.expectedReportCount = expectedReportCount;
    }

    public String getFbDocId() {
        return fbDocId;
    }

    public void setFbDocId(String fbDocId) {
        this.fbDocId = fbDocId;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public long getActiveServiceId() {
        return activeServiceId;
    }

    public void setActiveServiceId(long activeServiceId) {
        this.activeServiceId = activeServiceId;
    }
}
