package com.obridex.pacs.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A patient as identified by the DICOM headers, with the contact details used for sharing.
 */
@Entity
@Table(name = "Patient",
        indexes = {
                @Index(name = "idx_patient_identifier", columnList = "studyIdentifier"),
                @Index(name = "idx_patient_pid", columnList = "patientID")
        })
public class Patient implements Serializable {
    // Changing this makes instances serialized under the old value unreadable.
    private static final long serialVersionUID = 1L;

    // Assigned by the database on insert; null until the patient is saved.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long ppin;

    // Indexed but not unique, so several patient rows may share one patient ID.
    private String patientID;
    private String name;
    // Kept as text and set separately from birthDay; nothing here keeps the two in step.
    private String age;
    private String sex;

    @Temporal(TemporalType.TIMESTAMP)
    private Date birthDay;

    /**
     * Lookup key built by PuruPacsUtils.prepareStudyIdentifier, from the patient ID and either the
     * study ID or the patient name depending on the study identity mode.
     */
    private String studyIdentifier;

    /**
     * The patient's mobile number; the share viewer also uses it as the patient's password.
     */
    @Column(length = 20)
    private String phone;

    // Addresses longer than 150 characters do not fit the column.
    @Column(length = 150)
    private String email;

    /**
     * The patient's studies. Not loaded with the patient and left out of JSON, since every study
     * already carries its patient; callers clear it (setStudy(null)) before the patient is written
     * to Firestore.
     */
    @JsonIgnore
    @OneToMany(mappedBy = "patient")
    private List<Study> study;

    // Required by JPA to load rows.
    public Patient() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPpin() {
        return ppin;
    }

    public void setPpin(Long ppin) {
        this.ppin = ppin;
    }

    public String getPatientID() {
        return patientID;
    }

    public void setPatientID(String patientID) {
        this.patientID = patientID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public Date getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(Date birthDay) {
        this.birthDay = birthDay;
    }

    public String getStudyIdentifier() {
        return studyIdentifier;
    }

    public void setStudyIdentifier(String studyIdentifier) {
        this.studyIdentifier = studyIdentifier;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    // The list is loaded lazily, so reading it after the persistence context has closed can throw.
    // Setting it writes nothing, since Study.patient owns the link.
    public List<Study> getStudy() {
        return study;
    }

    public void setStudy(List<Study> study) {
        this.study = study;
    }
}
