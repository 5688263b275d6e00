/*
 * Carries one report row for a radiology audit listing. The long constructor takes nullable boxed
 * values and derives several fields rather than storing the raw inputs: status from the valid
 * flag, source from whether doneBy has text, and the two has-file flags from whether the file
 * links have text. The no-argument constructor and setters do none of these derivations, and
 * doneByEmail and doneByName are set only through their setters.
 */
package com.obridex.pacs.dto;

import java.util.Date;

public class RadiologyAuditRowDTO {
    /**
     * Values stored in source; the long constructor picks TELE for a row with a non-blank doneBy
     * and LOCAL for every other row.
     */
    public static final String SOURCE_TELE = "TELE";
    public static final String SOURCE_LOCAL = "LOCAL";

    private long reportId;
    private long studyId;
    private String studyIdString;
    private String patientName;
    private String uhid;
    private Date studyDateTime;
    private String modality;
    private String accessionNumber;
    private String description;
    private Date reportTime;
    private String doneBy;
    private String reportName;
    /**
     * Built by the long constructor, this is APPROVED only when valid is Boolean.TRUE; null and
     * false both give REJECTED.
     */
    private ReportConsoleStatus status;
    private String source;
    private boolean reportFromRt;
    private String mode;
    private boolean hasPdf;
    private boolean hasWord;
    private String doneByEmail;
    private String doneByName;

    /**
     * Leaves both ids at 0, every boolean false and every reference null, so status and source
     * stay null until set.
     */
    public RadiologyAuditRowDTO() {
    }

    /**
     * All arguments are positional, so callers must keep this exact order; pdfFileLink and
     * wordFileLink are not kept, only reduced to hasPdf and hasWord, and valid is reduced to
     * status.
     */
    public RadiologyAuditRowDTO(
            Long reportId,
            Long studyId,
            String studyIdString,
            String patientName,
            String uhid,
            Date studyDateTime,
            String modality,
            String accessionNumber,
            String description,
            Date reportTime,
            String doneBy,
            String reportName,
            Boolean valid,
            String mode,
            String pdfFileLink,
            String wordFileLink,
            Boolean reportFromRt
    ) {
        // Null ids become 0 because the fields are primitive longs and unboxing a null Long would
        // throw NullPointerException.
        this.reportId = reportId != null ? reportId : 0L;
        this.studyId = studyId != null ? studyId : 0L;
        this.studyIdString = studyIdString;
        this.patientName = patientName;
        this.uhid = uhid;
        this.studyDateTime = studyDateTime;
        this.modality = modality;
        this.accessionNumber = accessionNumber;
        this.description = description;
        this.reportTime = reportTime;
        this.doneBy = doneBy;
        this.reportName = reportName;
        this.status = ReportConsoleStatus.fromValid(valid);
        this.mode = mode;
        // isBlank treats whitespace as empty, so a doneBy of "  " gives LOCAL while "dr1" gives
        // TELE.
        this.source = (doneBy != null && !doneBy.isBlank()) ? SOURCE_TELE : SOURCE_LOCAL;
        // Same blank test as source: null, "" and "  " all give false, any text gives true.
        this.hasPdf = pdfFileLink != null && !pdfFileLink.isBlank();
        this.hasWord = wordFileLink != null && !wordFileLink.isBlank();
        // Null-safe: null and Boolean.FALSE both give false; only TRUE gives true.
        this.reportFromRt = Boolean.TRUE.equals(reportFromRt);
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public long getStudyId() {
        return studyId;
    }

    public void setStudyId(long studyId) {
        this.studyId = studyId;
    }

    public String getStudyIdString() {
        return studyIdString;
    }

    public void setStudyIdString(String studyIdString) {
        this.studyIdString = studyIdString;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getUhid() {
        return uhid;
    }

    public void setUhid(String uhid) {
        this.uhid = uhid;
    }

    public Date getStudyDateTime() {
        return studyDateTime;
    }

    public void setStudyDateTime(Date studyDateTime) {
        this.studyDateTime = studyDateTime;
    }

    public String getModality() {
        return modality;
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public void setAccessionNumber(String accessionNumber) {
        this.accessionNumber = accessionNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getReportTime() {
        return reportTime;
    }

    public void setReportTime(Date reportTime) {
        this.reportTime = reportTime;
    }

    public String getDoneBy() {
        return doneBy;
    }

    public void setDoneBy(String doneBy) {
        this.doneBy = doneBy;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public ReportConsoleStatus getStatus() {
        return status;
    }

    public void setStatus(ReportConsoleStatus status) {
        this.status = status;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isReportFromRt() {
        return reportFromRt;
    }

    public void setReportFromRt(boolean reportFromRt) {
        this.reportFromRt = reportFromRt;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public boolean isHasPdf() {
        return hasPdf;
    }

    public void setHasPdf(boolean hasPdf) {
        this.hasPdf = hasPdf;
    }

    public boolean isHasWord() {
        return hasWord;
    }

    public void setHasWord(boolean hasWord) {
        this.hasWord = hasWord;
    }

    public String getDoneByEmail() {
        return doneByEmail;
    }

    public void setDoneByEmail(String doneByEmail) {
        this.doneByEmail = doneByEmail;
    }

    public String getDoneByName() {
        return doneByName;
    }

    public void setDoneByName(String doneByName) {
        this.doneByName = doneByName;
    }
}
