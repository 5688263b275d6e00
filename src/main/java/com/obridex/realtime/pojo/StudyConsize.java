package com.obridex.realtime.pojo;

import com.google.cloud.firestore.annotation.IgnoreExtraProperties;
import com.obridex.pacs.entities.Patient;
import com.obridex.pacs.entities.Report;
import com.obridex.pacs.entities.Study;

import java.util.List;

/**
 * The part of a study that an arriving tele report needs: the keys used to find the local study,
 * the patient, the report names and the reports themselves.
 *
 * <p>Read from Firestore study documents (written from StudyToBeSend) and, with Gson, from the
 * JSON of a Study. Only fields whose form is the same in both are kept here; for example the study
 * date is left out, since Firestore holds it as epoch milliseconds and Study as a Date. The other
 * document fields are skipped without a warning.
 */
@IgnoreExtraProperties
public class StudyConsize {
    /**
     * These names must match the Firestore document fields and the Study JSON keys, since both
     * readers map by name.
     */
    private Long id;
    private String studyID;
    private String studyInstanceUID;
    private String accessionNumber;
    private String fbDocId;
    private Patient patient;
    private List<String> reportNameList;
    private List<Report> report;

    /**
     * Firestore and Gson build the object through this no-argument constructor, then fill it field
     * by field.
     */
    public StudyConsize() {
    }

    /**
     * A detached Study holding these fields. The reports are shared, not copied, and are not
     * linked back to the study, so the result can still be written with Gson.
     */
    public Study toStudy() {
        Study study = new Study();
        study.setId(id);
        study.setStudyID(studyID);
        study.setStudyInstanceUID(studyInstanceUID);
        study.setAccessionNumber(accessionNumber);
        study.setFbDocId(fbDocId);
        study.setPatient(patient);
        // Study keeps the names as an array. A missing list stays null rather than becoming an
        // empty array.
        study.setReportNameList(reportNameList == null ? null : reportNameList.toArray(new String[0]));
        // The same list object is handed over, so changes to it show in both objects.
        study.setReport(report);
        return study;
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

    public String getFbDocId() {
        return fbDocId;
    }

    public void setFbDocId(String fbDocId) {
        this.fbDocId = fbDocId;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public List<String> getReportNameList() {
        return reportNameList;
    }

    public void setReportNameList(List<String> reportNameList) {
        this.reportNameList = reportNameList;
    }

    public List<Report> getReport() {
        return report;
    }

    public void setReport(List<Report> report) {
        this.report = report;
    }
}
