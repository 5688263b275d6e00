/*
 * Persists the sharing details of one study: its string study ID, the linked CloudInfo, consulting
 * emails, reporting radiologist and agency, send time and history. The id is not generated, so the
 * caller must assign it before persisting. The remaining members are plain accessors with no
 * validation.
 */
package com.obridex.pacs.entities;

import com.obridex.pacs.converter.StringListConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.util.Date;

@Entity
public class StudyOnlineInfo {


    /**
     * No generation strategy, so a caller that saves an id already in use targets the existing row
     * instead of creating a new one.
     */
    @Id
    private Long id;

    @Column(length = 50)
    private String studyID;

    /**
     * Many rows may point to the same CloudInfo; by default a ManyToOne link is loaded eagerly
     * along with this entity.
     */
    @ManyToOne
    private CloudInfo cloudInfo;

    /**
     * StringListConverter turns the whole array into a single column value and back, so its
     * storage format is fixed by that converter.
     */
    @Convert(converter = StringListConverter.class)
    private String[] consultingEmails;

    private String reportingRadiologist;

    private String reportingAgency;

    private Date studySendTime;

    private String history;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStudyID() {
        return studyID;
    }

    public void setStudyID(String studyID) {
        this.studyID = studyID;
    }

    public CloudInfo getCloudInfo() {
        return cloudInfo;
    }

    public void setCloudInfo(CloudInfo cloudInfo) {
        this.cloudInfo = cloudInfo;
    }

    public String[] getConsultingEmails() {
        return consultingEmails;
    }

    /**
     * Keeps the array it is given, so the caller and this entity share the same elements
     * afterwards.
     */
    public void setConsultingEmails(String[] consultingEmails) {
        this.consultingEmails = consultingEmails;
    }

    public String getReportingRadiologist() {
        return reportingRadiologist;
    }

    public void setReportingRadiologist(String reportingRadiologist) {
        this.reportingRadiologist = reportingRadiologist;
    }

    public String getReportingAgency() {
        return reportingAgency;
    }

    public void setReportingAgency(String reportingAgency) {
        this.reportingAgency = reportingAgency;
    }

    public Date getStudySendTime() {
        return studySendTime;
    }

    public void setStudySendTime(Date studySendTime) {
        this.studySendTime = studySendTime;
    }

    public String getHistory() {
        return history;
    }

    public void setHistory(String history) {
        this.history = history;
    }
}
