/*
 * Collects the matches into a HashSet. Rows that are equal under PuruDocument's equals appear
 * once, and the result has no order.
 */
package com.obridex.pacs.repo;

import com.obridex.pacs.entities.PuruDocument;

import java.util.HashSet;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PuruDocumentRepository extends JpaRepository<PuruDocument, Long> {
    HashSet<PuruDocument> findAllByTypeAndPrimaryKey(String type, String primaryKey);
}
