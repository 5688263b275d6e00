/*
 * Copies values from a DICOM header into new Patient, Study and Series objects, with one static
 * factory method per entity. Each method makes a fresh instance with the no-argument constructor
 * and passes every argument to its matching setter unchanged, with no checks or conversions. The
 * methods share no state and need no call order; the caller links the three objects and saves
 * them.
 */
package com.obridex.pacs.Utils;

import com.obridex.pacs.entities.Patient;
import com.obridex.pacs.entities.Series;
import com.obridex.pacs.entities.Study;

import java.util.Date;

/**
 * Builds new, unsaved Patient, Study and Series entities from DICOM header values. Relations,
 * counters and flags are left for the caller to set.
 */
public class DicomEntityBuilder {

    /**
     * Only static methods are offered; the private constructor stops instances being made.
     */
    private DicomEntityBuilder() {
    }

    /**
     * Each call makes a separate object, so two calls with the same patientID give two unsaved
     * patients; finding an existing one is left to the caller.
     */
    public static Patient newPatient(String age, Date birthDay, String patientID, String name, String sex,
                                     String studyIdentifier) {
        Patient patient = new Patient();
        patient.setAge(age);
        patient.setBirthDay(birthDay);
        patient.setPatientID(patientID);
        patient.setName(name);
        patient.setSex(sex);
        patient.setStudyIdentifier(studyIdentifier);
        return patient;
    }

    /**
     * statusID and studyPriorityID are stored as the strings given; nothing here checks them
     * against known values.
     */
    public static Study newStudy(String accessionNumber, String modality, String additionalPatientHistory,
                                 String admittingDiagnosesDescription, String referringPhysicianName,
                                 Date studyDateTime, String studyID, String description, String studyInstanceUID,
                                 String studyPriorityID, String statusID) {
        Study study = new Study();
        study.setAccessionNumber(accessionNumber);
        study.setModality(modality);
        study.setAdditionalPatientHistory(additionalPatientHistory);
        study.setAdmittingDiagnosesDescription(admittingDiagnosesDescription);
        study.setReferringPhysicianName(referringPhysicianName);
        study.setStudyDateTime(studyDateTime);
        study.setStudyID(studyID);
        study.setDescription(description);
        study.setStudyInstanceUID(studyInstanceUID);
        study.setStudyPriorityID(studyPriorityID);
        study.setStatusID(statusID);
        return study;
    }

    /**
     * seriesNumber is an Integer rather than an int, so a missing number can be passed as null.
     */
    public static Series newSeries(String bodyPartExamined, String laterality, String operatorsName,
                                   String patientPosition, String protocolName, Date seriesDateTime,
                                   String description, String seriesInstanceUID, Integer seriesNumber) {
        Series series = new Series();
        series.setBodyPartExamined(bodyPartExamined);
        series.setLaterality(laterality);
        series.setOperatorsName(operatorsName);
        series.setPatientPosition(patientPosition);
        series.setProtocolName(protocolName);
        series.setSeriesDateTime(seriesDateTime);
        series.setDescription(description);
        series.setSeriesInstanceUID(seriesInstanceUID);
        series.setSeriesNumber(seriesNumber);
        return series;
    }
}
