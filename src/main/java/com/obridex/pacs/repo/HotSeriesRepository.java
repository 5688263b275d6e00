/*
 * Tracks HotSeries work items by status, failure count and path.
 */
package com.obridex.pacs.repo;

import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.entities.HotSeries;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface HotSeriesRepository extends JpaRepository<HotSeries, Long> {
    /**
     * Spring Data loads the matching rows and removes each one. The annotations give it its own
     * transaction when the caller has none. LessThanEqual includes a finishedTime exactly equal to
     * finishedBefore.
     */
    @Transactional
    @Modifying
    void deleteByStatusAndFinishedTimeLessThanEqual(PuruPacsConstant.SeriesProcessStatus status, Date finishedBefore);
    /**
     * Returns rows whose status is not the given one and that have strictly fewer failed attempts.
     * For example, a retryCount of 3 returns rows with 0, 1 or 2 failures.
     */
    List<HotSeries> findByStatusNotAndFailedAttemptsLessThan(PuruPacsConstant.SeriesProcessStatus status, int retryCount);
    /**
     * Single-result lookup; it returns null when no path matches.
     */
    HotSeries findBySeriesPath(String seriesPath);
    long countByStatusNot(PuruPacsConstant.SeriesProcessStatus status);
}
