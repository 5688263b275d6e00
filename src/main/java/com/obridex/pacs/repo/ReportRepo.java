/*
 * Reads Report rows by study, name, link, time and author, and can invalidate reports in bulk. It
 * also builds the audit rows joined with study and patient data.
 */
package com.obridex.pacs.repo;

import com.obridex.pacs.dto.RadiologyAuditRowDTO;
import com.obridex.pacs.entities.Report;
import com.obridex.pacs.entities.Study;

import jakarta.transaction.Transactional;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.support.JpaRepositoryImplementation;
import org.springframework.data.repository.query.Param;

public interface ReportRepo extends JpaRepositoryImplementation<Report,Long> {

    /**
     * findAllByStudy matches the entity, while findAllByStudyId matches its id; both should return
     * the same reports.
     */
    List<Report> findAllByStudy(Study study);
    List<Report> findAllByStudyId(Long id);

    List<Report> findAllByStudyIdAndName(Long studyId, String name);
    List<Report> findAllByLink(String link);
    List<Report> findAllByName(String name);
    /**
     * The update has no id exclusion, so every report of that study with that name gets valid =
     * false. A JPQL bulk update bypasses the persistence context, so Report objects that are
     * already loaded keep their old value.
     */
    @Transactional
    @Modifying
    @Query("update Report r set r.valid = false where r.study.id = :studyId and r.name = :name")
    void setAllOtherReportInValid( @Param("studyId") Long id, @Param("name") String name );


    @Query("select r from Report r " +
            "where r.reportTime >= :eds and r.reportTime <= :ede and r.done_by = :doneBy"
    )
    List<Report> findAllByDone_byAndReportTimeLessThanEqualAndReportTimeGreaterThanEqual(@Param("doneBy") String done_by,
                                                                                         @Param( "eds") Date startTime,
                                                                                         @Param( "ede") Date endTime);


    /**
     * Returns reports that have never had a reportTime set.
     */
    List<Report> findAllByReportTimeNull();

    /**
     * Builds one RadiologyAuditRowDTO per report through the constructor expression, whose
     * arguments must match a DTO constructor in order and type. The inner join drops reports
     * without a study. The left join keeps studies without a patient, with null name and
     * patientID. Between is inclusive, and the newest rows come first.
     */
    @Query(
            "select new com.obridex.pacs.dto.RadiologyAuditRowDTO(" +
                    "r.id, s.id, s.studyID, p.name, p.patientID, " +
                    "s.studyDateTime, s.modality, s.accessionNumber, s.description, " +
                    "r.reportTime, r.done_by, r.name, r.valid, r.mode, r.pdfFileLink, r.wordFileLink, s.reportFromRt) " +
                    "from Report r join r.study s left join s.patient p " +
                    "where r.reportTime between :start and :end " +
                    "order by r.reportTime desc"
    )
    List<RadiologyAuditRowDTO> findAuditRowsBetween(@Param("start") Date start,
                                                    @Param("end") Date end);


}
