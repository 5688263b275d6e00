/*
 * Persists one report for a study: its text, time, several file links, acceptance flag and
 * workflow markers. Each report points to its study through the study_id foreign key. That link is
 * left out of JSON, so serializing a report does not include the study. The transient timestamp is
 * never stored, but setting it also overwrites reportTime, which is stored.
 */
package com.obridex.pacs.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.Date;

@Entity
public class Report implements Serializable {
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	private long id;
	
	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "study_id")
	private Study study;
	
	@Lob
	private String text;
	private Date reportTime;
    /**
     * Shown in toString; the six-argument constructor fills localLink, not this field.
     */
    private String link;
    private String name;
	private String localLink;
	private String wordFileLink;
	private String pdfFileLink;

	private boolean accepted;
	private String done_by;
	private String mode;
	/**
	 * These three are ints rather than booleans and start at 0 for a new report.
	 */
	private int submitStatus;
	private int reportLater;
	private int isEdited;
	private String templateUsed;
	private boolean valid;


	/**
	 * Not stored, so it reads null after a reload, while reportTime keeps the value written
	 * through setTimestamp.
	 */
	@Transient
	private Date timestamp;

	/**
	 * The link argument goes to localLink, not link. The link, name, file-link and template fields
	 * stay null, and valid starts false.
	 */
	public Report (Study study, String text, Date reportTime, String link, boolean accepted, String mode) {
		this.study = study;
		this.text = text;
		this.reportTime = reportTime;
		this.localLink = link;
		this.accepted = accepted;
		this.mode = mode;
	}
	
	public Report() {
		
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Study getStudy() {
		return study;
	}
	
	public void setStudy(Study study) {
		this.study = study;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}

	public Date getReportTime() {
		return reportTime;
	}

	public void setReportTime(Date reportTime) {
		this.reportTime = reportTime;
	}

	public boolean getAccepted() {
		return accepted;
	}

	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	} 

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
	
	public String getLocalLink() {
		return localLink;
	}

	public void setLocalLink(String localLink) {
		this.localLink = localLink;
	}
	
	public void setDone_by(String done_by) {
		this.done_by = done_by;
	}
	
	public String getDone_by() {
		return done_by;
	}
	
	/**
	 * Example: setTimestamp(t) sets both timestamp and reportTime to t, so setTimestamp(null) also
	 * clears the stored reportTime.
	 */
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
		reportTime = timestamp;
	}
	
	public Date getTimestamp() {
		return timestamp;
	}
	
	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
	
	public int getSubmitStatus() {
		return submitStatus;
	}

	public void setSubmitStatus(int submitStatus) {
		this.submitStatus = submitStatus;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWordFileLink() {
		return wordFileLink;
	}

	public void setWordFileLink(String wordFileLink) {
		this.wordFileLink = wordFileLink;
	}

	public String getPdfFileLink() {
		return pdfFileLink;
	}

	public void setPdfFileLink(String pdfFileLink) {
		this.pdfFileLink = pdfFileLink;
	}

	public int getReportLater() {
		return reportLater;
	}

	public void setReportLater(int reportLater) {
		this.reportLater = reportLater;
	}

	public int getIsEdited() {
		return isEdited;
	}

	public void setIsEdited(int isEdited) {
		this.isEdited = isEdited;
	}

	public String getTemplateUsed() {
		return templateUsed;
	}

	public void setTemplateUsed(String templateUsed) {
		this.templateUsed = templateUsed;
	}

	public boolean getValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Prints the study's id rather than the study, and null when no study is set. The full report
	 * text is included.
	 */
	@Override
	public String toString() {
		return "Report [id=" + id + ", study=" + (study == null ? null : study.getStudyID()) + ", text=" + text + ", reportTime=" + reportTime
				+ ", link=" + link + ", accepted=" + accepted + "]";
	}
	
	
	
}
