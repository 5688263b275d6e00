/*
 * Lists a study's ShareRadioStudy records, newest createdAt first.
 */
package com.obridex.pacs.repo;

import com.obridex.pacs.entities.ShareRadioStudy;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ShareRadioStudyRepository extends JpaRepository<ShareRadioStudy, Long> {
    List<ShareRadioStudy> findByStudyIdOrderByCreatedAtDesc(Long studyId);
}
