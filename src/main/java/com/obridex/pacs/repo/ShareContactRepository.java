/*
 * Finds a share contact by WhatsApp number, or lists all contacts, most recently used first.
 */
package com.obridex.pacs.repo;

import com.obridex.pacs.entities.ShareContact;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ShareContactRepository extends JpaRepository<ShareContact, Long> {
    Optional<ShareContact> findByWhatsappNumber(String whatsappNumber);
    List<ShareContact> findAllByOrderByLastUsedAtDesc();
}
