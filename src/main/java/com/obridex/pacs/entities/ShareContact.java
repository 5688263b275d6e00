package com.obridex.pacs.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

// A consultant in the share contact book, keyed by WhatsApp number.
@Entity
@Table(name = "share_contact", indexes = {
        @Index(name = "idx_share_contact_number", columnList = "whatsappNumber", unique = true)
})
public class ShareContact implements Serializable {

    // Changing this makes instances serialized under the old value unreadable.
    private static final long serialVersionUID = 1L;

    // Assigned by the database. The unique index on whatsappNumber, not the id, stops duplicates:
    // a second insert with the same number fails.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Names longer than 100 characters do not fit.
    @Column(length = 100)
    private String name;

    // Normalized number; one contact per number.
    @Column(length = 20)
    private String whatsappNumber;

    // Optional; null when the consultant was never given an address.
    @Column(length = 150)
    private String email;

    // Set on every share to the contact, so the picker lists recent contacts first.
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastUsedAt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWhatsappNumber() {
        return whatsappNumber;
    }

    public void setWhatsappNumber(String whatsappNumber) {
        this.whatsappNumber = whatsappNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Date getLastUsedAt() {
        return lastUsedAt;
    }

    public void setLastUsedAt(Date lastUsedAt) {
        this.lastUsedAt = lastUsedAt;
    }
}
