/*
 * Maps one share link row for a study, holding the study's id and UID, the patient's phone and
 * name, the modality and description, plus the link's limits and hold state. The study is
 * referenced by a plain id column, so no JPA relation or cascade ties the two rows together.
 * createdAt is filled once at insert and is then left out of updates.
 */
package com.obridex.pacs.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

// A public share link of one study; its recipients are ShareRadioStudyRecipient rows.
@Entity
@Table(name = "share_radio_study", indexes = {
        @Index(name = "idx_srs_study", columnList = "studyId")
})
public class ShareRadioStudy implements Serializable {

    private static final long serialVersionUID = 1L;

    // Database identity value; ShareMessage.shareId refers to it.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Soft FK to Study.id (kept as plain Long)
    private Long studyId;

    // Kept on this row beside studyId, so reading a link needs no join to Study.
    @Column(length = 100)
    private String studyInstanceUID;

    // Also the number the patient types to open the link.
    @Column(length = 20)
    private String patientPhone;

    private String patientName;

    @Column(length = 20)
    private String modality;

    private String studyDescription;

    // Lifetime of the link in hours; reused to extend an expired link when it is resumed.
    private int expiryHours;

    // Only the limit is stored here; the row keeps no view count, and an unset limit reads 0.
    private int maxViews;

    // Stored separately from expiryHours; this class never derives one from the other, so callers
    // set both.
    @Temporal(TemporalType.TIMESTAMP)
    private Date expiresAt;

    // False while the link is on hold.
    private boolean active;

    // updatable = false leaves this column out of UPDATE statements, so calling setCreatedAt on a
    // saved link changes only the object in memory.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(updatable = false)
    private Date createdAt;

    // Fills createdAt when the caller left it null.
    @PrePersist
    public void prePersist() {
        // A createdAt set by the caller before the first save is kept.
        if (createdAt == null) {
            createdAt = new Date();
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getStudyId() {
        return studyId;
    }

    public void setStudyId(Long studyId) {
        this.studyId = studyId;
    }

    public String getStudyInstanceUID() {
        return studyInstanceUID;
    }

    public void setStudyInstanceUID(String studyInstanceUID) {
        this.studyInstanceUID = studyInstanceUID;
    }

    public String getPatientPhone() {
        return patientPhone;
    }

    public void setPatientPhone(String patientPhone) {
        this.patientPhone = patientPhone;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getModality() {
        return modality;
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public String getStudyDescription() {
        return studyDescription;
    }

    public void setStudyDescription(String studyDescription) {
        this.studyDescription = studyDescription;
    }

    public int getExpiryHours() {
        return expiryHours;
    }

    public void setExpiryHours(int expiryHours) {
        this.expiryHours = expiryHours;
    }

    public int getMaxViews() {
        return maxViews;
    }

    public void setMaxViews(int maxViews) {
        this.maxViews = maxViews;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Date expiresAt) {
        this.expiresAt = expiresAt;
    }

    // The field is a primitive that starts false, so a link saved without setActive(true) is on
    // hold from the start.
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
