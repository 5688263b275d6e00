/*
 * Stores one recipient of a shared study: which share row it belongs to, whether it is a patient
 * or a consultant, an optional employee id, a name, a contact, a pin and the time it was sent. JPA
 * creates each row, and the prePersist callback runs just before the insert. That callback fills
 * sentAt when the caller left it null and always stores the row as active. The two indexes serve
 * lookups of recipients by share id and by employee id. Every other member is a plain accessor
 * with no checks.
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
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

// One row per recipient of a ShareRadioStudy.
@Entity
@Table(name = "share_radio_study_recipient", indexes = {
        @Index(name = "idx_srs_recipient_share", columnList = "shareRadioStudyId"),
        @Index(name = "idx_srs_recipient_employee", columnList = "employeeId")
})
public class ShareRadioStudyRecipient implements Serializable {

    private static final long serialVersionUID = 1L;

    // Stored by constant name, so renaming a constant leaves existing rows unreadable, while
    // reordering constants does not change stored values.
    public enum RecipientType {
        PATIENT,
        CONSULTANT
    }

    // Assigned by the database identity column, so it stays null until the insert has been
    // flushed.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Soft FK to ShareRadioStudy.id (kept as plain Long)
    private Long shareRadioStudyId;

    // The column holds at most 16 characters, so any new constant name must fit within that
    // length.
    @Enumerated(EnumType.STRING)
    @Column(columnDefinition = "VARCHAR(16)")
    private RecipientType recipientType;

    // Soft FK to Employee.id (kept as plain Long)
    private Long employeeId;

    @Column(length = 100)
    private String recipientName;

    @Column(length = 20)
    private String recipientContact;

    // The schema limits the pin to 10 characters.
    @Column(length = 10)
    private String pin;

    // Written only on insert, so a later setSentAt on a saved row never reaches the database.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(updatable = false)
    private Date sentAt;

    // Java starts this at false, but prePersist sets it to true before the first insert.
    private boolean active;

    // Runs only before the first insert, not when an existing row is updated.
    @PrePersist
    public void prePersist() {
        if (sentAt == null) {
            sentAt = new Date();
        }
        // Overwrites any earlier value, so setActive(false) before saving still stores true; to
        // deactivate, update the row after it exists.
        this.active = true;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getShareRadioStudyId() {
        return shareRadioStudyId;
    }

    public void setShareRadioStudyId(Long shareRadioStudyId) {
        this.shareRadioStudyId = shareRadioStudyId;
    }

    public RecipientType getRecipientType() {
        return recipientType;
    }

    public void setRecipientType(RecipientType recipientType) {
        this.recipientType = recipientType;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public String getRecipientContact() {
        return recipientContact;
    }

    public void setRecipientContact(String recipientContact) {
        this.recipientContact = recipientContact;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public Date getSentAt() {
        return sentAt;
    }

    // Has effect in the database only before the first insert, because the column is not
    // updatable.
    public void setSentAt(Date sentAt) {
        this.sentAt = sentAt;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
