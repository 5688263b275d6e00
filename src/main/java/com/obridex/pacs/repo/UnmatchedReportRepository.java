/*
 * Spring Data JPA repository for UnmatchedReport rows: find the first by fbDocId, list one status
 * with the newest received first, or count rows in a status.
 */
package com.obridex.pacs.repo;

import com.obridex.pacs.entities.UnmatchedReport;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UnmatchedReportRepository extends JpaRepository<UnmatchedReport, Long> {
    Optional<UnmatchedReport> findFirstByFbDocId(String fbDocId);
    List<UnmatchedReport> findAllByStatusOrderByReceivedAtDesc(UnmatchedReport.Status status);
    long countByStatus(UnmatchedReport.Status status);
}
