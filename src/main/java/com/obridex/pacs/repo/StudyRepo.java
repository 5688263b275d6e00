/*
 * Spring Data JPA repository for Study rows keyed by a Long id, mixing finders derived from method
 * names with hand-written JPQL. Reads select studies by DICOM identifiers, date windows, modality
 * lists, referring physician or upload flags. Writes are transactional bulk UPDATEs on one row by
 * id that flip status and upload flags or adjust image counters. These updates go straight to the
 * database, so Study objects already loaded in a persistence context keep their old values until
 * reloaded.
 */
package com.obridex.pacs.repo;

import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.entities.Study;

import jakarta.transaction.Transactional;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.support.JpaRepositoryImplementation;
import org.springframework.data.repository.query.Param;

public interface StudyRepo extends JpaRepositoryImplementation<Study, Long> {
    boolean existsByPatient_StudyIdentifier(String StudyIdentifier);

    /**
     * Returns null when nothing matches, and Spring Data throws if several studies share the UID,
     * so the list variant below suits data that may hold duplicates.
     */
    Study findByStudyInstanceUID(String studyInstanceUID);

    /**
     * Highest id first, so element 0 is the duplicate with the largest id.
     */
    List<Study> findAllByStudyInstanceUIDOrderByIdDesc(String studyInstanceUID);

    List<Study> findAllByStudyIDOrderByIdDesc(String studyID);

    List<Study> findAllByAccessionNumberOrderByIdDesc(String accessionNumber);

    Study findByStudyID(String studyID);

    List<Study> findAllByPublishedToDoctor(boolean publishedToDoctor);

    /**
     * Both date bounds are inclusive, only modalities in the list are kept, and the newest study
     * comes first.
     */
    @Query("select s from Study s where s.studyDateTime >= :eds and s.studyDateTime <= :ede and s.modality in :mlist order by s.studyDateTime desc")
    List<Study> findAllByStudyDateTimeInBetween(@Param("eds") Date startDate, @Param("ede") Date endDate, @Param("mlist") List<String> modalities);

    /**
     * Matches docName anywhere inside the physician name, e.g. "ab" matches "xaby". Unlike the
     * modality query above, this returns the oldest study first.
     */
    @Query("select s from Study s where s.studyDateTime >= :eds and s.studyDateTime <= :ede and s.referringPhysicianName like %:docName% order by s.studyDateTime")
    List<Study> findAllByStudyDateTimeInBetweenForDoc(@Param("eds") Date startDate, @Param("ede") Date endDate, @Param("docName") String docName);


    /**
     * Finds studies still flagged for upload, not yet zipped and last modified at or before
     * targetDate. Once setZipUpload runs for a study, it drops out of this result.
     */
    @Query("select s from Study s where s.zipUpload = false and s.uploadNeeded = true and s.modifiedDate <= :targetDate")
    List<Study> findAllZip(@Param("targetDate") Date targetDate);

    /**
     * Despite the name, the date bound is inclusive (>=), and the newest id comes first.
     */
    @Query("select s from Study s where s.modality in :mlist and s.studyDateTime >= :studyDateTime order by s.id desc")
    List<Study> findAllForModalityListAndStudyDateTimeGreaterThan(@Param("mlist") List<String> modalities, @Param("studyDateTime") Date studyDateTime);

    @Query(" select s from Study s where s.accepted = :accepted and s.modality in :mlist and s.studyDateTime >= :studyDateTime")
    List<Study> findAllByAcceptedAndForModalityList(@Param("mlist") List<String> modalities, @Param("accepted") boolean accepted, @Param("studyDateTime") Date studyDateTime);

    /**
     * Case-insensitive substring match on the physician name, with an inclusive lower date bound.
     */
    List<Study> findAllByReferringPhysicianNameContainingIgnoreCaseAndStudyDateTimeGreaterThanEqual(String referringPhysicianName, Date studyDateTime);

    List<Study> findAllByModifiedDateLessThanEqualAndArchivedFalse(Date modifiedDate);

    //This list will only fetch those StudyIds which are to be upload
    List<Study> findAllByModifiedDateLessThanEqualAndUploadNeededTrue(Date modifiedDate);

    List<Study> findAllByModifiedDateGreaterThanEqual(Date modifiedDate);

    /**
     * Sets the status and the published flag together in one statement. No row changes when the id
     * does not exist.
     */
    @Transactional
    @Modifying
    @Query("UPDATE Study s set s.studyStatus = :value, s.publishedToDoctor = true where s.id = :studyID")
    void updateStudyStatusToPublishedToDoctor(@Param("studyID") Long studyId, @Param("value") PuruPacsConstant.StudyStatus value);

    /**
     * The is-null guard makes this write-once: a later call with another value leaves the first
     * stored id in place.
     */
    @Transactional
    @Modifying
    @Query("UPDATE Study s set s.fbDocId = :fbDocId where s.id = :id and s.fbDocId is null")
    void updateFbDocIdIfMissing(@Param("id") Long id, @Param("fbDocId") String fbDocId);

    @Transactional
    @Modifying
    @Query("UPDATE Study s set s.referringPhysicianName = :docString where s.id = :id")
    void updateReferringPhysicianName(@Param("id") Long id, @Param("docString") String referringPhysicianName);

    @Transactional
    @Modifying
    @Query("UPDATE Study s set s.totalImages = :totalImages where s.id = :id")
    void setTotalImageCount(@Param("totalImages") int totalImages, @Param("id") Long id);

    /**
     * Adds inside the database in one statement rather than reading, adding and saving in Java.
     * For example, a stored 10 plus totalImages 5 gives 15, and a negative value subtracts.
     */
    @Transactional
    @Modifying
    @Query("UPDATE Study s set s.totalImages = s.totalImages + :totalImages where s.id = :id")
    void updateTotalImageCount(@Param("totalImages") int totalImages, @Param("id") Long id);

    /**
     * Adds both deltas in one statement. For example, stored 100 and 40 plus 20 and 20 give 120
     * and 60.
     */
    @Transactional
    @Modifying
    @Query("UPDATE Study s set s.totalImages = s.totalImages + :newImageCount, s.totalOnlineImagesReq = s.totalOnlineImagesReq + :newOnlineReqImage  where s.id = :id")
    void updateTotalImageCountAndToBeUploaded(@Param("newImageCount") int newImageCount, @Param("newOnlineReqImage") int newOnlineReqImage, @Param("id") Long id);

    @Transactional
    @Modifying
    @Query("UPDATE Study s set s.archived = true where s.id = :id")
    void setArchiveStatus(@Param("id") Long id);

    @Transactional
    @Modifying
    @Query("UPDATE Study s set s.zipUpload = true where s.id = :id")
    void setZipUpload(@Param("id") Long id);

    /**
     * Marks the upload finished and clears any earlier error, replacing both counters with
     * absolute values rather than adding to them.
     */
    @Transactional
    @Modifying
    @Query("UPDATE Study s set s.uploadComplete = true, s.errorInUpload = false, s.totalImages = :totalImages, s.totalOnlineImagesReq = :totalOnlineImagesReq where s.id = :id")
    void setUploadStatusAndTotalCountAndTotalOnlineReq(@Param("id") Long id, @Param("totalImages") int totalImages, @Param("totalOnlineImagesReq") int totalOnlineImagesReq);

    @Transactional
    @Modifying
    @Query("UPDATE Study s set s.uploadComplete = false, s.totalOnlineImagesReq = :totalOnlineImagesReq where s.id = :id")
    void setUploadStatusAndTotalOnlineCount(@Param("id") Long id, @Param("totalOnlineImagesReq") int totalOnlineImagesReq);

    /**
     * Returns the study to the pending state that findAllByUploadNeededTrueAndUploadCompleteFalse
     * selects. resetUploadStatusForCloud below does the same and also sets uploadInBucket.
     */
    @Transactional
    @Modifying
    @Query("UPDATE Study s set s.uploadComplete = false, s.errorInUpload = false, s.uploadNeeded = true where s.id = :id")
    void resetUploadStatus(@Param("id") Long id);

    @Transactional
    @Modifying
    @Query("UPDATE Study s set s.uploadComplete = false where s.id = :id")
    void resetUploadComplete(@Param("id") Long id);

    @Transactional
    @Modifying
    @Query("UPDATE Study s set s.uploadComplete = false, s.errorInUpload = false, s.uploadNeeded = true, s.uploadInBucket = true where s.id = :id")
    void resetUploadStatusForCloud(@Param("id") Long id);

    @Transactional
    @Modifying
    @Query("UPDATE Study s set s.errorInUpload = true, s.errorImageCount = :imageCount where s.id = :id")
    void errorUpdateAndErrorImageCount(@Param("id") Long id, @Param("imageCount") int imageCount);

    @Transactional
    @Modifying
    @Query("UPDATE Study s set s.manifest = true where s.id = :id")
    void updateManifestStatus(@Param("id") Long id);

    @Transactional
    @Modifying
    @Query("UPDATE Study s set s.expectedReportCount = :count, s.reportNameList = :rlist where s.id = :id")
    void updateReportNameAndCount(@Param("count") int count, @Param("rlist") String[] reportNameList, @Param("id") Long id);

    @Query("select s.id from Study s where s.uploadNeeded = true and s.uploadComplete = false")
    Set<Long> findAllByUploadNeededTrueAndUploadCompleteFalse();

    @Query("select s.id from Study s where  s.modifiedDate >= :targetDate")
    Set<Long> findAllByIdsForModifiedDateGreaterThan(@Param("targetDate") Date targetDate);

    @Query("select s from Study s where s.patient.id = :pid")
    List<Study> findByPatientId(Long pid);

    /**
     * Uses Spring's Transactional and positional parameters, and returns the number of rows
     * changed, which is 0 when the id is absent.
     */
    @org.springframework.transaction.annotation.Transactional
    @Modifying
    @Query("update Study s set s.description = ?1 where s.id = ?2")
    int updateDescriptionById(String description, Long id);

    /**
     * A study counts only when both its created and modified dates are at or after since, so one
     * created earlier but modified later is left out.
     */
    @Query("select count(s.id) from Study s where s.modifiedDate >= :since " +
            "and s.createdDate >= :since")
    long countReceivedSince(@Param("since") Date since);
}
