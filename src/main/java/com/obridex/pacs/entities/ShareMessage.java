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

// One outgoing share message (a link or images, over WhatsApp or e-mail) and its delivery state.
@Entity
@Table(name = "share_message", indexes = {
        @Index(name = "idx_share_message_study", columnList = "studyId"),
        @Index(name = "idx_share_message_created", columnList = "createdAt"),
        @Index(name = "idx_share_message_status", columnList = "status")
})
public class ShareMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    // Stored as VARCHAR(16), so a new channel name must fit in 16 characters.
    public enum Channel {
        WHATSAPP,
        EMAIL
    }

    // Stored by name in VARCHAR(32); the longest current name, CONSULTANT_LINK, is 15 characters.
    public enum Kind {
        PATIENT_LINK,
        CONSULTANT_LINK,
        XRAY_IMAGE
    }

    // QUEUED until the send returns, then SENT or FAILED; WhatsApp rows move on to DELIVERED and
    // READ as the status records arrive.
    public enum Status {
        /**
         * Stored by name in VARCHAR(16), so reordering constants leaves rows intact but renaming
         * one breaks stored rows.
         */
        QUEUED,
        SENT,
        DELIVERED,
        READ,
        FAILED;

        // READ and FAILED never change again, so the status sync stops polling them.
        public boolean isFinal() {
            // Any status not listed here, including a newly added one, counts as still changing
            // and stays polled.
            return this == READ || this == FAILED;
        }
    }

    // Assigned by the database on insert; null until the message is saved.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Stored by enum name, so renaming a constant breaks existing rows.
    @Enumerated(EnumType.STRING)
    @Column(columnDefinition = "VARCHAR(16)")
    private Channel channel;

    @Enumerated(EnumType.STRING)
    @Column(columnDefinition = "VARCHAR(32)")
    private Kind kind;

    @Enumerated(EnumType.STRING)
    @Column(columnDefinition = "VARCHAR(16)")
    private Status status;

    // Soft FK to Study.id (kept as plain Long)
    private Long studyId;

    // Soft FK to ShareRadioStudy.id; null for image sends, which are not tied to a link.
    private Long shareId;

    // No length given, so the JPA default of 255 characters applies.
    private String recipientName;

    // Normalized phone number or e-mail address the message went to.
    private String destination;

    // Template or message name used for the send.
    @Column(length = 100)
    private String template;

    // What a resend needs: "seriesId#instanceIndex" (comma-separated for several images), or the
    // consultant's number for a consultant e-mail.
    @Column(length = 1000)
    private String refKey;

    // Id returned by the provider; WhatsApp status records are keyed by it.
    private String externalMessageId;

    // Error text longer than 500 characters does not fit the column.
    @Column(length = 500)
    private String errorMessage;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;

    // The entity itself sets none of sentAt, deliveredAt, readAt or failedAt; they stay null until
    // a caller fills them.
    @Temporal(TemporalType.TIMESTAMP)
    private Date sentAt;

    @Temporal(TemporalType.TIMESTAMP)
    private Date deliveredAt;

    @Temporal(TemporalType.TIMESTAMP)
    private Date readAt;

    @Temporal(TemporalType.TIMESTAMP)
    private Date failedAt;

    // Fills createdAt when the caller left it null.
    @PrePersist
    public void prePersist() {
        // A createdAt set by the caller before saving is kept as given.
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

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public Kind getKind() {
        return kind;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Long getStudyId() {
        return studyId;
    }

    public void setStudyId(Long studyId) {
        this.studyId = studyId;
    }

    public Long getShareId() {
        return shareId;
    }

    public void setShareId(Long shareId) {
        this.shareId = shareId;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getRefKey() {
        return refKey;
    }

    public void setRefKey(String refKey) {
        this.refKey = refKey;
    }

    public String getExternalMessageId() {
        return externalMessageId;
    }

    public void setExternalMessageId(String externalMessageId) {
        this.externalMessageId = externalMessageId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getSentAt() {
        return sentAt;
    }

    public void setSentAt(Date sentAt) {
        this.sentAt = sentAt;
    }

    public Date getDeliveredAt() {
        return deliveredAt;
    }

    public void setDeliveredAt(Date deliveredAt) {
        this.deliveredAt = deliveredAt;
    }

    public Date getReadAt() {
        return readAt;
    }

    public void setReadAt(Date readAt) {
        this.readAt = readAt;
    }

    public Date getFailedAt() {
        return failedAt;
    }

    public void setFailedAt(Date failedAt) {
        this.failedAt = failedAt;
    }
}
