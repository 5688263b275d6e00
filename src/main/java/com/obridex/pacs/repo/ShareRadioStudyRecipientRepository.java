/*
 * Lists the recipient rows that belong to one ShareRadioStudy, by its id.
 */
package com.obridex.pacs.repo;

import com.obridex.pacs.entities.ShareRadioStudyRecipient;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ShareRadioStudyRecipientRepository extends JpaRepository<ShareRadioStudyRecipient, Long> {
    List<ShareRadioStudyRecipient> findByShareRadioStudyId(Long shareRadioStudyId);
}
