/*
 * Holds one patient-study row that combines patient details, study details, payment status,
 * consultant and queueNo with PACS-side status fields. The ten-argument constructor fills only the
 * patient, study, payment, service, consultant and queue values; studyStatus2, reportStatus,
 * pacsId and studyId stay at null or 0 until set through their setters. The no-argument
 * constructor leaves every field at its default.
 */
package com.obridex.pacs.entities;

import com.obridex.pacs.Utils.PuruPacsConstant;

public class HasPacsDTO {
    /**
     * Boxed, unlike activeServiceId, so it can hold null.
     */
    private Long ppin;
    private String patientName;
    private String sex;
    private String age;
    private String modality;
    private String studyDesc;
    private String paymentStatus;
    /**
     * Primitive, so it reads 0 rather than null when never set.
     */
    private long activeServiceId;
    private String consultantName;
    private int queueNo;
    /**
     * Set by neither constructor; stays null until setStudyStatus2 is called.
     */
    private PuruPacsConstant.StudyStatus2 studyStatus2;
    /**
     * Likewise null until setReportStatus is called.
     */
    private PuruPacsConstant.DICOMReportStatus reportStatus;
    /**
     * Set by neither constructor, so it stays 0 until setPacsId is called.
     */
    private long pacsId;
    /**
     * A String, unlike the numeric pacsId; null until setStudyId is called.
     */
    private String studyId;


    public HasPacsDTO(){

    }

    /**
     * Takes ten values in fixed positional order; the four PACS-side fields are left for setters,
     * so a caller needing them must set them after construction.
     */
    public HasPacsDTO(Long ppin, String patientName, String sex, String age, String modality, String studyDesc,
                      String paymentStatus, long activeServiceId, String consultantName, int queueNo) {
        this.ppin = ppin;
        this.patientName = patientName;
        this.sex = sex;
        this.age = age;
        this.modality = modality;
        this.studyDesc = studyDesc;
        this.paymentStatus = paymentStatus;
        this.activeServiceId = activeServiceId;
        this.consultantName = consultantName;
        this.queueNo = queueNo;

    }

    /* -------- Getters & Setters -------- */

    public Long getPpin() {
        return ppin;
    }

    public void setPpin(Long ppin) {
        this.ppin = ppin;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getModality() {
        return modality;
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public String getStudyDesc() {
        return studyDesc;
    }

    public void setStudyDesc(String studyDesc) {
        this.studyDesc = studyDesc;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public long getActiveServiceId() {
        return activeServiceId;
    }

    public void setActiveServiceId(long activeServiceId) {
        this.activeServiceId = activeServiceId;
    }

    public String getConsultantName() {
        return consultantName;
    }

    public void setConsultantName(String consultantName) {
        this.consultantName = consultantName;
    }

    public int getQueueNo() {
        return queueNo;
    }

    public void setQueueNo(int queueNo) {
        this.queueNo = queueNo;
    }

    public PuruPacsConstant.StudyStatus2 getStudyStatus2() {
        return studyStatus2;
    }

    public void setStudyStatus2(PuruPacsConstant.StudyStatus2 studyStatus2) {
        this.studyStatus2 = studyStatus2;
    }

    public PuruPacsConstant.DICOMReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(PuruPacsConstant.DICOMReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public long getPacsId() {
        return pacsId;
    }

    public void setPacsId(long pacsId) {
        this.pacsId = pacsId;
    }

    public String getStudyId() {
        return studyId;
    }

    public void setStudyId(String studyId) {
        this.studyId = studyId;
    }
}
