/*
 * Finds protocol setups by an exact match of both name and modality. It returns an empty list when
 * none match.
 */
package com.obridex.pacs.repo;

import com.obridex.pacs.entities.ProtocolSetupInfo;

import java.util.List;

import org.springframework.data.jpa.repository.support.JpaRepositoryImplementation;

public interface ProtocolSetupInfoRepo extends JpaRepositoryImplementation<ProtocolSetupInfo, Long> {
    List<ProtocolSetupInfo> findAllByProtocolNameAndModality(String protocolName, String modality);
}
