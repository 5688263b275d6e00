/*
 * Looks up Patient rows by study identifier, ppin or patient ID. Each method returns a list,
 * because several rows can share a value.
 */
package com.obridex.pacs.repo;

import com.obridex.pacs.entities.Patient;

import java.util.List;

import org.springframework.data.jpa.repository.support.JpaRepositoryImplementation;

public interface PatientRepo extends JpaRepositoryImplementation<Patient,Long> {
    List<Patient> findByStudyIdentifier(String studyIdentifier);
    List<Patient> findByPpin(Long ppin);
    List<Patient> findByPatientID(String patientId);
}
