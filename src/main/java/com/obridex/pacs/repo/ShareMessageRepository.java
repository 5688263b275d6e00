/*
 * Reads ShareMessage history per study, by status after a send time, or within a creation window.
 */
package com.obridex.pacs.repo;

import com.obridex.pacs.entities.ShareMessage;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ShareMessageRepository extends JpaRepository<ShareMessage, Long> {
    List<ShareMessage> findByStudyIdOrderByCreatedAtDesc(Long studyId);
    /**
     * sentAtAfter is exclusive: a message sent exactly at that time is left out.
     */
    List<ShareMessage> findByStatusInAndSentAtAfter(Collection<ShareMessage.Status> statuses, Date sentAtAfter);
    /**
     * Returns the newest message for the study, or null when it has none.
     */
    ShareMessage findFirstByStudyIdOrderByCreatedAtDesc(Long studyId);
    /**
     * Between includes both start and end, and the results come newest first.
     */
    List<ShareMessage> findByCreatedAtBetweenOrderByCreatedAtDesc(Date start, Date end);
}
