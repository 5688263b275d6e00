/*
 * Provides CRUD for PacsAnalytics. JpaRepositoryImplementation also brings in
 * JpaSpecificationExecutor, so callers can query with Specifications.
 */
package com.obridex.pacs.repo;

import com.obridex.pacs.entities.PacsAnalytics;

import org.springframework.data.jpa.repository.support.JpaRepositoryImplementation;
import org.springframework.stereotype.Repository;

@Repository
public interface PacsAnalyticsRepo extends JpaRepositoryImplementation<PacsAnalytics, Long> {
}
