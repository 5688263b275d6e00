package com.obridex.pacs.services;

import com.obridex.pacs.Utils.StudyPaths;
import com.obridex.pacs.entities.Series;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.repo.SeriesRepo;
import com.obridex.pacs.repo.StudyRepo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Queues a study for cloud upload so it can be shared online. Does not deliver
 * anything to the patient — this only gets the images into the cloud.
 */
@Service
public class StudyCloudUploadService {

    private final StudyRepo studyRepo;
    private final SeriesRepo seriesRepo;
    private final VariableFactoryService variables;
    private final ProcessDicomFileFromDBService processDicomFileFromDBService;

    public StudyCloudUploadService(StudyRepo studyRepo, SeriesRepo seriesRepo,
                                   VariableFactoryService variables,
                                   ProcessDicomFileFromDBService processDicomFileFromDBService) {
        this.studyRepo = studyRepo;
        this.seriesRepo = seriesRepo;
        this.variables = variables;
        this.processDicomFileFromDBService = processDicomFileFromDBService;
    }

    /**
     * Marks the given series for upload, queues their instances for upload, and
     * sets the study's upload status with the running total of images that will
     * be in the cloud (alreadyRequired + images being added now).
     *
     * @return the new total online image count for the study
     */
    @Transactional
    public int queueSeries(Long studyId, List<Long> seriesIds, int alreadyRequired) {
        // The upload status is reset before queueing, so the count set at the end replaces any
        // earlier state.
        studyRepo.resetUploadStatus(studyId);

        seriesRepo.updateUploadNeededForSeries(seriesIds, new Date());

        Study study = studyRepo.findById(studyId)
                .orElseThrow(() -> new IllegalArgumentException("Study " + studyId + " not found"));
        // Archived studies are read from the archive storage directory; the series path is that
        // directory, then the study dir, then the series instance UID.
        String storageDir = study.getArchived() ? variables.getStorageDirArchive() : variables.getStorageDir();
        String studyDir = StudyPaths.studyDir(study);

        int total = alreadyRequired;
        for (Series series : seriesRepo.findAllByIdIn(seriesIds)) {
            File[] files = processDicomFileFromDBService.getAllInstancesFromSeriesPath(
                    storageDir + studyDir + "/" + series.getSeriesInstanceUID());
            // A series whose folder yields null files adds nothing to the total and is not queued.
            if (files == null) continue;
            processDicomFileFromDBService.sendInstanceFilesToUpload(studyId, files);
            total += files.length;
        }

        // The total is alreadyRequired plus only the files found now, e.g. 10 already online plus
        // 2 series of 5 and 3 files gives 18.
        studyRepo.setUploadStatusAndTotalOnlineCount(studyId, total);
        return total;
    }

    /**
     * Makes sure the WHOLE study is queued for cloud upload. No-op if the study
     * is already complete or has no series. Returns true if it actually queued
     * anything.
     */
    @Transactional
    public boolean ensureWholeStudyUploaded(Study study) {
        // Returns false without queueing when the study is already complete or has no series.
        if (study.getUploadComplete()) return false;
        List<Long> ids = new ArrayList<>();
        for (Series s : seriesRepo.findByStudy(study)) ids.add(s.getId());
        if (ids.isEmpty()) return false;
        // Zero is passed as alreadyRequired because the whole study is queued, so the total counts
        // only files found now.
        queueSeries(study.getId(), ids, 0);
        return true;
    }
}
