/*
 * Keeps a received report that no local study matched, with its raw JSON payload, its report
 * files, a reason and the keys used for matching: patient name, study ID, study instance UID and
 * accession number. A row is resolved by setting status to ATTACHED with attachedStudyId, or to
 * DISMISSED, along with resolvedBy and resolvedAt. Nothing in the entity fills these fields or
 * checks that they agree, so the calling code must set them together. The unique constraint allows
 * one row per fbDocId, and the status index serves lists filtered by status.
 */
package com.obridex.pacs.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;

// Received report that could not be matched to a local study; resolved by
// attaching it to a study or dismissing it.
@Entity
@Table(name = "UnmatchedReport",
        indexes = @Index(name = "idx_unmatched_report_status", columnList = "status"),
        uniqueConstraints = @UniqueConstraint(name = "uc_unmatched_report_fbdocid", columnNames = "fbDocId"))
public class UnmatchedReport {

    /**
     * Stored by name in a column of at most 20 characters. The field has no default, so a new row
     * saves a null status unless the caller sets one.
     */
    public enum Status {
        OPEN,
        ATTACHED,
        DISMISSED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique across the table, so inserting a second row with the same value fails at flush and
     * callers must check for an existing row first.
     */
    @Column(length = 150)
    private String fbDocId;

    /**
     * The LONGTEXT type is passed to the schema as written, so generated DDL works only on a
     * database that knows that type.
     */
    @Column(columnDefinition = "LONGTEXT")
    private String payloadJson;

    /**
     * A single string of up to 2000 characters; the way several file entries are joined is chosen
     * by the code that writes it.
     */
    @Column(length = 2000)
    private String reportFiles;

    @Column(length = 500)
    private String reason;

    @Column(length = 100)
    private String patientName;

    @Column(length = 50)
    private String studyID;

    @Column(length = 100)
    private String studyInstanceUID;

    @Column(length = 30)
    private String accessionNumber;

    /**
     * Set by the caller; no callback fills it, so it stays null unless the caller sets it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date receivedAt;

    @Enumerated(EnumType.STRING)
    @Column(length = 20)
    private Status status;

    // Soft FK to Study.id once the row is attached (kept as plain Long)
    private Long attachedStudyId;

    /**
     * Filled only when the row leaves OPEN; it stays null while the report is unresolved.
     */
    @Column(length = 100)
    private String resolvedBy;

    @Temporal(TemporalType.TIMESTAMP)
    private Date resolvedAt;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFbDocId() {
        return fbDocId;
    }

    public void setFbDocId(String fbDocId) {
        this.fbDocId = fbDocId;
    }

    public String getPayloadJson() {
        return payloadJson;
    }

    public void setPayloadJson(String payloadJson) {
        this.payloadJson = payloadJson;
    }

    public String getReportFiles() {
        return reportFiles;
    }

    public void setReportFiles(String reportFiles) {
        this.reportFiles = reportFiles;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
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

    public Date getReceivedAt() {
        return receivedAt;
    }

    public void setReceivedAt(Date receivedAt) {
        this.receivedAt = receivedAt;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Changes only the status; attachedStudyId, resolvedBy and resolvedAt must be set in separate
     * calls.
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    public Long getAttachedStudyId() {
        return attachedStudyId;
    }

    /**
     * Meaningful only when status is ATTACHED; a DISMISSED row has no matching study to point to.
     */
    public void setAttachedStudyId(Long attachedStudyId) {
        this.attachedStudyId = attachedStudyId;
    }

    public String getResolvedBy() {
        return resolvedBy;
    }

    public void setResolvedBy(String resolvedBy) {
        this.resolvedBy = resolvedBy;
    }

    public Date getResolvedAt() {
        return resolvedAt;
    }

    public void setResolvedAt(Date resolvedAt) {
        this.resolvedAt = resolvedAt;
    }
}
