/*
 * Maps one DICOM series row, tied to its study through the study_id column, with descriptive
 * header fields, an image count and an upload flag. Series owns the study link, so setStudy
 * decides the stored foreign key. One lifecycle method restamps modifiedDate on every insert and
 * entity update. Indexes serve lookups by series UID and scans by modification time.
 */
package com.obridex.pacs.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

/**
 * One DICOM series of a study, with its image count and whether it is to be uploaded to the cloud.
 */
@Entity
@Table(name = "Series",
        indexes = {
                @Index(name = "idx_series_uid", columnList = "seriesInstanceUID"),
                @Index(name = "idx_series_modified", columnList = "modifiedDate")
        })
public class Series implements Serializable {
    // Fixed, so Java serialization keeps accepting stored forms after compatible changes to the
    // class.
    private static final long serialVersionUID = 1L;

    // Assigned by the database identity column on insert; null on a series that has not been saved
    // yet.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The owning study is left out of JSON output, since the study already lists its series.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "study_id")
    private Study study;

    // Indexed for lookups by UID, but the index is not declared unique, so the schema alone does
    // not stop two rows from sharing a UID.
    private String seriesInstanceUID;
    // Boxed, so a series without a number stays null instead of reading 0.
    private Integer seriesNumber;
    private String modality;
    private String description;
    private String bodyPartExamined;
    private String laterality;
    private String operatorsName;
    private String patientPosition;
    private String protocolName;

    @Temporal(TemporalType.TIMESTAMP)
    private Date seriesDateTime;

    // Primitive, so a new series counts 0 images until a caller sets the count.
    private int imageCount;

    /**
     * Decided per series from the protocol setup when the series is created.
     */
    private boolean uploadNeeded;

    /**
     * Stamped on insert and on every entity update; SeriesRepo.updateUploadNeededForSeries sets it
     * itself.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date modifiedDate;

    public Series() {
    }

    // Both callbacks run this one method, so any modifiedDate set before a save is replaced: a
    // series saved with last week's modifiedDate comes back stamped with the flush time.
    @PrePersist
    @PreUpdate
    public void updateTimeStamps() {
        modifiedDate = new Date();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Study getStudy() {
        return study;
    }

    // This side holds the join column, so the stored study_id follows this field; adding the
    // series to Study.series alone writes nothing.
    public void setStudy(Study study) {
        this.study = study;
    }

    public String getSeriesInstanceUID() {
        return seriesInstanceUID;
    }

    public void setSeriesInstanceUID(String seriesInstanceUID) {
        this.seriesInstanceUID = seriesInstanceUID;
    }

    public Integer getSeriesNumber() {
        return seriesNumber;
    }

    public void setSeriesNumber(Integer seriesNumber) {
        this.seriesNumber = seriesNumber;
    }

    public String getModality() {
        return modality;
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBodyPartExamined() {
        return bodyPartExamined;
    }

    public void setBodyPartExamined(String bodyPartExamined) {
        this.bodyPartExamined = bodyPartExamined;
    }

    public String getLaterality() {
        return laterality;
    }

    public void setLaterality(String laterality) {
        this.laterality = laterality;
    }

    public String getOperatorsName() {
        return operatorsName;
    }

    public void setOperatorsName(String operatorsName) {
        this.operatorsName = operatorsName;
    }

    public String getPatientPosition() {
        return patientPosition;
    }

    public void setPatientPosition(String patientPosition) {
        this.patientPosition = patientPosition;
    }

    public String getProtocolName() {
        return protocolName;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    public Date getSeriesDateTime() {
        return seriesDateTime;
    }

    public void setSeriesDateTime(Date seriesDateTime) {
        this.seriesDateTime = seriesDateTime;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    // Named with get rather than is; bean mappers still expose it as the boolean property
    // uploadNeeded.
    public boolean getUploadNeeded() {
        return uploadNeeded;
    }

    public void setUploadNeeded(boolean uploadNeeded) {
        this.uploadNeeded = uploadNeeded;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    // A value set here lasts only until the entity's next insert or update flush, when
    // updateTimeStamps overwrites it.
    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }
}
