/*
 * Tracks the processing status of one series, one row per unique seriesPath in the HotSeries
 * table. The six-argument constructor stamps a new row as READY with entryTime set to now and an
 * instance count of 0; finishedTime, failedAttempts and id are left for later updates and the
 * database. seriesPath, status and finishedTime are indexed, so lookups by path and scans by
 * status or completion time avoid a full table scan.
 */
package com.obridex.pacs.entities;

import com.obridex.pacs.Utils.PuruPacsConstant;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;

/**
 * Inserting a second row with an existing seriesPath breaks uc_seriesPath and fails in the
 * database rather than merging with the first row.
 */
@Entity
@Table(
        name = "HotSeries",
        indexes = {
                // Index helps SELECT by seriesPath quickly
                @Index(name = "idx_seriesPath", columnList = "seriesPath"),

                @Index(name = "idx_HotSeries1", columnList = "status"),

                @Index(name = "idx_HotSeries2", columnList = "finishedTime")
        },
        uniqueConstraints = {
                // ensures only one row per seriesPath
                @UniqueConstraint(name = "uc_seriesPath", columnNames = {"seriesPath"})
        }
)
public class HotSeries {

    // Assigned by the database identity column on insert, so it is null on a new instance until
    // persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    private String patientId;
    private String studyId;
    private String modality;

    private String seriesPath;      // UNIQUE via constraint + index
    private String seriesName;
    // Set to 0 by the six-argument constructor and otherwise changed only through its setter.
    private int instanceFoundInLastIteration;
    // Enum field with no @Enumerated, so JPA stores it by ordinal; reordering SeriesProcessStatus
    // constants would change the meaning of rows already stored.
    private PuruPacsConstant.SeriesProcessStatus status;

    private Date entryTime;         // set in the constructor
    // Null until a setter records it; idx_HotSeries2 supports queries by this time.
    private Date finishedTime;

    private String source;
    // Primitive int, so a new row starts at 0; nothing here increments it.
    private int failedAttempts;

    // Does not set failedAttempts, finishedTime or id, which keep 0, null and null.
    public HotSeries(
            String patientId,
            String studyId,
            String modality,
            String seriesPath,
            String seriesName,
            String source
    ) {
        this.patientId = patientId;
        this.studyId = studyId;
        this.modality = modality;
        this.seriesPath = seriesPath;
        this.instanceFoundInLastIteration = 0;
        // Every newly constructed series starts as READY, whatever its source.
        this.status = PuruPacsConstant.SeriesProcessStatus.READY;
        this.entryTime = new Date();
        this.seriesName = seriesName;
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    // Needed by JPA to instantiate rows when loading; unlike the other constructor it sets no
    // status or entryTime.
    public HotSeries() {
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getStudyId() {
        return studyId;
    }

    public void setStudyId(String studyId) {
        this.studyId = studyId;
    }

    public String getSeriesPath() {
        return seriesPath;
    }

    public void setSeriesPath(String seriesPath) {
        this.seriesPath = seriesPath;
    }

    public String getModality() {
        return modality;
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public int getInstanceFoundInLastIteration() {
        return instanceFoundInLastIteration;
    }

    public void setInstanceFoundInLastIteration(int instanceFoundInLastIteration) {
        this.instanceFoundInLastIteration = instanceFoundInLastIteration;
    }

    public PuruPacsConstant.SeriesProcessStatus getStatus() {
        return status;
    }

    public void setStatus(PuruPacsConstant.SeriesProcessStatus status) {
        this.status = status;
    }

    public Date getEntryTime() {
        return entryTime;
    }

    public void setEntryTime(Date entryTime) {
        this.entryTime = entryTime;
    }

    public Date getFinishedTime() {
        return finishedTime;
    }

    public void setFinishedTime(Date finishedTime) {
        this.finishedTime = finishedTime;
    }

    public int getFailedAttempts() {
        return failedAttempts;
    }

    public void setFailedAttempts(int failedAttempts) {
        this.failedAttempts = failedAttempts;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }
}
