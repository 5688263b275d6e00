/*
 * Plain CRUD for StudyOnlineInfo, keyed by Long, with no custom queries.
 */
package com.obridex.pacs.repo;

import com.obridex.pacs.entities.StudyOnlineInfo;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StudyOnlineInfoRepository extends JpaRepository<StudyOnlineInfo, Long> {

}
