/*
 * Queries and bulk-updates the per-file upload queue, by status, study, path and time window. Some
 * methods aggregate counts for a study or for a status.
 */
package com.obridex.pacs.repo;

import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.entities.InstanceToBeUploaded;
import com.obridex.pacs.entities.StudyStatusDaoInfo;

import jakarta.transaction.Transactional;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface InstanceToBeUploadedRepository extends JpaRepository<InstanceToBeUploaded, Long> {
    /**
     * Matches any of the given statuses, so passing a set of several statuses returns the union of
     * their rows.
     */
    List<InstanceToBeUploaded> findByStatusIn(Collection<PuruPacsConstant.DICOMUploadStatus> statuses);
    List<InstanceToBeUploaded> findByStatus(PuruPacsConstant.DICOMUploadStatus status);
    List<InstanceToBeUploaded> findByStudyId(Long pacsStudyId);
    List<InstanceToBeUploaded> findByStudyIdAndStatus(Long pacsStudyId, PuruPacsConstant.DICOMUploadStatus status);
    /**
     * An empty Optional means the path has not been queued.
     */
    Optional<InstanceToBeUploaded> findByPath(String path);

    // update the status of files in bulk(based on id)
    @Transactional
    @Modifying
    @Query("update InstanceToBeUploaded a set a.status = :status where a.id in :asId")
    int updateStatusForIdList(@Param("status") PuruPacsConstant.DICOMUploadStatus status, @Param("asId") List<Long> asId);


    @Query("select count(i.id) from InstanceToBeUploaded i where i.studyId = :studyId and i.uploadTime is not null")
    Integer findAllByUploadTimeNotNullAndPacsStudyId(@Param("studyId") Long pacsStudyId);


    /**
     * Gives one row per study and status pair. For example, a study with 3 rows in one status and
     * 2 in another yields two rows with instanceCount values 3 and 2. A study in idList with no
     * rows yields none.
     */
    @Query("select i.studyId as studyId, i.status as status, count(i.status) as instanceCount from InstanceToBeUploaded i where i.studyId in :idList group by i.studyId, i.status")
    List<StudyStatusDaoInfo> findStatusForStudies(Set<Long> idList);

    /**
     * Both bounds are inclusive, so a row modified exactly at startTime or at endTime is counted.
     */
    @Query("select count(i.id) from InstanceToBeUploaded i where i.status = :status and i.modifiedDate >= :startTime and i.modifiedDate <= :endTime")
    int findSpeedByStatus(@Param("status") PuruPacsConstant.DICOMUploadStatus status, @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /**
     * Counts every row in that status, with no time limit.
     */
    @Query("select count(i.id) from InstanceToBeUploaded i where i.status = :status")
    int findCountByStatus(@Param("status") PuruPacsConstant.DICOMUploadStatus status);
}
