/*
 * Spring Data repository for PuruProperty entities keyed by String id.
 */
package com.obridex.pacs.entities;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PuruPropertyRepository extends JpaRepository<PuruProperty, String> {
}
