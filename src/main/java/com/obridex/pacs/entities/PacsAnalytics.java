package com.obridex.pacs.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * One user event reported by the web app (for example a study being opened), with who did it and
 * when.
 */
@Entity
public class PacsAnalytics {

    /**
     * Assigned by the database on insert; null on a new object until it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Events longer than 500 characters do not fit the column.
     */
    @Column(length = 500)
    private String event;

    private String username;

    @Temporal(TemporalType.TIMESTAMP)
    private Date eventTime;

    /**
     * Used by JPA when loading rows; leaves eventTime null, unlike the two-argument constructor.
     */
    public PacsAnalytics() {
    }

    // The event time is the time the row is built.
    public PacsAnalytics(String event, String username) {
        this.event = event;
        this.username = username;
        this.eventTime = new Date();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }
}
