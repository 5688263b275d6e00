/*
 * Wraps the StudyOnlineInfo repository to save records and look them up by id.
 */
package com.obridex.pacs.services;

import com.obridex.pacs.entities.PuruPacsException;
import com.obridex.pacs.entities.StudyOnlineInfo;
import com.obridex.pacs.repo.StudyOnlineInfoRepository;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StudyOnlineService {

    @Autowired
    private StudyOnlineInfoRepository studyOnlineInfoRepository;

    /**
     * Returns the instance that the repository's save hands back.
     */
    public StudyOnlineInfo save(StudyOnlineInfo studyOnlineInfo) {
        return studyOnlineInfoRepository.save(studyOnlineInfo);
    }

    public Optional<StudyOnlineInfo> findById(Long id) {
        return studyOnlineInfoRepository.findById(id);
    }

    /**
     * Unlike findById, a missing id is an error here: it throws PuruPacsException instead of
     * returning an empty Optional.
     */
    public StudyOnlineInfo getById(Long id) {
        Optional<StudyOnlineInfo> byId = studyOnlineInfoRepository.findById(id);
        if (byId.isPresent()) {
            return byId.get();
        } else
            throw new PuruPacsException("No Info found");
    }
}
