/*
 * Persists one file path queued for upload, tied to a study by its numeric id, with its upload
 * status, last error, response code and retry count. A JPA lifecycle callback runs before every
 * insert and every update, stamping modifiedDate and raising retryCount, so both change on each
 * write without any caller setting them. The path is unique and fixed after the first insert.
 * Indexes on study, status, modified date and upload time serve lookups by those columns.
 */
package com.obridex.pacs.entities;

import com.obridex.pacs.Utils.PuruPacsConstant;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

/**
 * A second row with a path that is already stored breaks the unique index, and its insert fails.
 */
@Entity
@Table(name = "InstanceToBeUploaded",
        indexes = {
                @Index(name = "pathIndex", columnList = "path", unique = true),
                @Index(name = "studyIdIndex", columnList = "studyId"),
                @Index(name = "statusIndex", columnList = "status"),
                @Index(name = "modifiedDateIndex", columnList = "modifiedDate"),
                @Index(name = "idx_instancetobeuploaded", columnList = "uploadTime")
        })
public class InstanceToBeUploaded implements Serializable {
    private static final long serialVersionUID = -4366785097270784782L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // updatable = false leaves this column out of UPDATE statements, so calling setPath on a saved
    // entity changes only the in-memory value.
    @Column(name = "path", updatable = false, nullable = false, unique = true)
    private String path;

    @Temporal(TemporalType.TIMESTAMP)
    private Date modifiedDate;

    // Stored as the constant's name, so renaming a constant leaves existing rows with a value that
    // no longer matches any constant when they are loaded.
    @Enumerated(EnumType.STRING)
    private PuruPacsConstant.DICOMUploadStatus status;

    // Primitive, so a row built with the no-arg constructor holds 0 rather than null.
    private long studyId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date uploadTime;

    private String error;

    private int retryCount;

    private int responseStatus;

    private String patientName;

    // Leaves id, status and both dates null, and sets retryCount to 0, which the callback raises
    // to 1 on the first save.
    public InstanceToBeUploaded(String path, long studyId) {
        this.path = path;
        this.studyId = studyId;
        this.retryCount = 0;
    }

    public InstanceToBeUploaded() {
    }

    // Example: a new entity is saved with retryCount 1; changing its status and saving again gives
    // 2; setRetryCount(5) followed by a save is raised to 6 before the write. PreUpdate runs only
    // when the entity has changes at flush, so an entity with no changes keeps its count and its
    // modifiedDate.
    @PreUpdate
    @PrePersist
    public void updateTimeStamps() {
        modifiedDate = new Date();
        this.retryCount++;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getStudyId() {
        return studyId;
    }

    public void setStudyId(long studyId) {
        this.studyId = studyId;
    }

    public Date getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(Date uploadTime) {
        this.uploadTime = uploadTime;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public PuruPacsConstant.DICOMUploadStatus getStatus() {
        return status;
    }

    public void setStatus(PuruPacsConstant.DICOMUploadStatus status) {
        this.status = status;
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(int responseStatus) {
        this.responseStatus = responseStatus;
    }

    // Leaves out path, studyId, patientName and both dates, so log lines show only the id and the
    // upload outcome.
    @Override
    public String toString() {
        return "InstanceToBeUploaded{" +
                "id=" + id +
                ", status=" + status +
                ", error='" + error + '\'' +
                ", retryCount=" + retryCount +
                ", responseStatus=" + responseStatus +
                '}';
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }
}
