/*
 * Spring Data JPA repository for CloudInfo rows keyed by Long.
 */
package com.obridex.pacs.repo;

import com.obridex.pacs.entities.CloudInfo;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.lang.NonNull;

public interface CloudInfoRepository extends JpaRepository<CloudInfo, Long> {
    /**
     * Derived query that needs all four fields to match. It returns an empty Optional when no row
     * matches, and Spring Data throws if more than one row matches.
     */
    Optional<CloudInfo> findByProjectIdAndRegionAndDataSetAndDataStore(
            @NonNull String projectId, @NonNull String region, @NonNull String dataSet, @NonNull String dataStore);
}
