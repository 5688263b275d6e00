/*
 * Queries Series by study, modification time and ids, marks series for upload in bulk, and sums
 * imageCount per study.
 */
package com.obridex.pacs.repo;

import com.obridex.pacs.entities.InstanceCountInfo;
import com.obridex.pacs.entities.Series;
import com.obridex.pacs.entities.Study;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.support.JpaRepositoryImplementation;
import org.springframework.data.repository.query.Param;

public interface SeriesRepo extends JpaRepositoryImplementation<Series, Long> {
    /**
     * Returning a Set collapses a study with many recently changed series to one id. The >=
     * comparison includes targetDate itself.
     */
    @Query("select s.study.id from Series s where s.modifiedDate >= :targetDate")
    Set<Long> getAllStudyChangedInLastNModifiedTime(Date targetDate);

    /**
     * After is strict, so a series modified exactly at date is left out.
     */
    List<Series> findByModifiedDateAfter(Date date);

    /**
     * Both the UID and the series number must match. It returns null when nothing matches and
     * throws when more than one row matches.
     */
    @Query("select sr from Series sr " +
            " where sr.seriesNumber = :seriesNumber AND sr.seriesInstanceUID = :seriesInstanceUID")
    Series findBySeriesInstanceUID(@Param("seriesInstanceUID") String seriesInstanceUID,
                                   @Param("seriesNumber") Integer seriesNumber);

    List<Series> findByStudy(Study study);

    /**
     * JPA runs a JPQL bulk update only inside an active transaction. This method declares none
     * itself, so it relies on the caller's transaction. Loaded Series objects do not see the new
     * values.
     */
    @Modifying
    @Query("update Series s set s.uploadNeeded=true, s.modifiedDate = :modifiedDate where s.id in (:seriesListId) ")
    void updateUploadNeededForSeries(@Param("seriesListId") List<Long> seriesIds, @Param("modifiedDate") Date modifiedDate);

    List<Series> findAllByIdIn(List<Long> ids);


    /**
     * Gives one row per study holding the sum of imageCount over its series. Studies with no
     * series produce no row, so callers see them as missing rather than as 0.
     */
    @Query("select s.study.id as pacsStudyId, sum(s.imageCount) as instanceCount from Series s where s.study.id in :pacsStudyIdList group by s.study.id")
    List<InstanceCountInfo> findTotalCountOfImagesForStudyIds(@Param("pacsStudyIdList") Set<Long> studyIds);

    /**
     * SUM over no matching series gives null, not 0, so callers must handle a null Integer.
     */
    @Query("select sum(s.imageCount) from Series s where s.study.id = :studyId and s.uploadNeeded = true")
    Integer findTotalCountOfOnlineRequiredImagesForStudyId(@Param("studyId")Long studyId);

    /**
     * The underscore makes Spring Data traverse study and then id, matching series whose study id
     * is in the set.
     */
    List<Series> findByStudy_IdIn(Set<Long> idSet);
}
