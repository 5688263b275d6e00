/*
 * Tracks incoming DICOM series in the HotSeries table and turns each one into database entities
 * once its folder stops growing. saveDicomInTempTable registers or resets a series by path. Each
 * scheduler pass picks up every row that is neither PROCESSED nor at the failure limit. A series
 * is built only when its file count matches the count stored on the previous pass. Its files are
 * then queued for upload, and the path leaves the processing list. Each exception counts as a
 * failed attempt.
 */
package com.obridex.pacs.services;

import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.Utils.PuruPacsUtils;
import com.obridex.pacs.entities.HotSeries;
import com.obridex.pacs.entities.Series;
import com.obridex.pacs.repo.HotSeriesRepository;
import com.obridex.pacs.repo.InstanceToBeUploadedRepository;
import com.obridex.pacs.server.DicomReader;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProcessDicomFileFromDBService {

	@Autowired
	private HotSeriesRepository hotSeriesRepository;

	private static final Logger LOG = LoggerFactory.getLogger(ProcessDicomFileFromDBService.class);

	/**
	 * After this many failed passes the scheduler stops selecting a series; a new arrival on the
	 * same path resets it.
	 */
	public static final int MAX_SERIES_PROCESS_ATTEMPTS = 3;

	@Autowired
	private InstanceToBeUploadedRepository instanceToBeUploadedRepository;

	@Autowired
	DicomEntityDBService dicomEntityDBService;

	@Autowired
	VariableFactoryService variableFactoryService;

	@Autowired
	private MessageBrokerService messageBrokerService;

	public void saveDicomInTempTable(String modality, String patientId, String studyId, String seriesPath,
			String seriesName, String source) {
		// Series are keyed by folder path, so a repeat call for a known path updates the existing
		// row instead of adding one.
		HotSeries existing = hotSeriesRepository.findBySeriesPath(seriesPath);
		if (existing != null) {
			// Same series path receiving new instances: only reset a series that is
			// already processed (or has failed) so it gets recounted with the new files.
			if (existing.getStatus() == PuruPacsConstant.SeriesProcessStatus.PROCESSED
					|| existing.getFailedAttempts() >= MAX_SERIES_PROCESS_ATTEMPTS) {
				// Zeroing the stored count forces at least two more passes: the first records the
				// current file count, and the next must see the same count before building.
				existing.setStatus(PuruPacsConstant.SeriesProcessStatus.READY);
				existing.setInstanceFoundInLastIteration(0);
				existing.setEntryTime(new Date());
				existing.setFinishedTime(null);
				existing.setFailedAttempts(0);
				hotSeriesRepository.save(existing);
				LOG.info("Reset processed/failed HotSeries for re-processing: {}", seriesPath);
			} else {
				LOG.info("HotSeries already exists and is being processed: {}", seriesPath);
			}
		} else {
			HotSeries hotSeries = new HotSeries(patientId, studyId, modality, seriesPath, seriesName, source);
			hotSeriesRepository.save(hotSeries);
		}
	}

	public void processDicomInDatabaseScheduler() throws IOException {

		// Series that failed repeatedly are skipped instead of retried forever
		List<HotSeries> unprocessSeriesList = hotSeriesRepository
				.findByStatusNotAndFailedAttemptsLessThan(PuruPacsConstant.SeriesProcessStatus.PROCESSED,
						MAX_SERIES_PROCESS_ATTEMPTS);

		for (HotSeries hotSeries : unprocessSeriesList) {
			try {
				processDicomSeries(hotSeries);
			} catch (Exception e) {
				handleSeriesFailure(hotSeries, e);
			}
		}

	}

	/**
	 * Records a failed processing attempt. A series that keeps failing is given up
	 * on after MAX_SERIES_PROCESS_ATTEMPTS and removed from the processing list.
	 * It stays out until a new image arrives (saveDicomInTempTable resets it).
	 */
	private void handleSeriesFailure(HotSeries hotSeries, Exception e) {
		// For example, a second failure takes the count from 1 to 2 and only logs a warning; the
		// third reaches 3 and gives the series up.
		int attempts = hotSeries.getFailedAttempts() + 1;
		hotSeries.setFailedAttempts(attempts);
		if (attempts >= MAX_SERIES_PROCESS_ATTEMPTS) {
			hotSeries.setFinishedTime(new Date());
			variableFactoryService.removeValueFromProcessingDicomList(hotSeries.getSeriesPath());
			LOG.error("Series FAILED after {} attempts, giving up until a new image arrives: {}", attempts,
					hotSeries.getSeriesPath(), e);
		} else {
			LOG.warn("Series processing failed (attempt {}/{}): {} - {}", attempts, MAX_SERIES_PROCESS_ATTEMPTS,
					hotSeries.getSeriesPath(), e.getMessage(), e);
		}
		// If this save fails, the raised count is lost and the series is picked up again on the
		// next pass with its old count.
		try {
			hotSeriesRepository.save(hotSeries);
		} catch (Exception e2) {
			LOG.error("Unable to save failure count for series: {}", hotSeries.getSeriesPath(), e2);
		}
	}

	private void processDicomSeries(HotSeries hotSeries) throws IOException {
		String seriesPath = hotSeries.getSeriesPath();
		LOG.info("Processing-Series: {} ", seriesPath);
		int lastProcessedInstanceCount = hotSeries.getInstanceFoundInLastIteration();
		File[] instanceList = getAllInstancesFromSeriesPath(variableFactoryService.getStorageDir() + seriesPath);
		// instanceList null when the folder was deleted or not created yet; avoid NPE
		int countOfInstanceToBeProcessed = instanceList != null ? instanceList.length : 0;
		LOG.info("InstanceFound: {}, InstanceFoundInLastIteration: {} ", countOfInstanceToBeProcessed,
				lastProcessedInstanceCount);
		// Stability check: with 10 files now and 10 stored last pass, the series is built; with 12
		// files now, or with 0 files, it falls to the else branch and waits.
		if (countOfInstanceToBeProcessed > 0 && countOfInstanceToBeProcessed == lastProcessedInstanceCount) {

			// Entities come from the header of the first listed file plus the file count;
			// listFiles gives no particular order, so which file that is may vary.
			Series series = processDicomFile(instanceList[0], countOfInstanceToBeProcessed, seriesPath);
			if (series == null) {
				// Entity building returned nothing; count this as a failed attempt.
				throw new IllegalStateException("Unable to build DB entities for series " + seriesPath);
			}

			// send Images for cloud upload
			if (series.getUploadNeeded()) {
				// onlyNew skips paths already in the upload table, so a series reset by new
				// arrivals queues only files that were not queued before.
				sendInstanceFilesToUpload(series.getStudy().getId(), instanceList, true);
			}

			// Mark as processed only after everything above succeeded (exception aborts).
			hotSeries.setFinishedTime(new Date());
			hotSeries.setStatus(PuruPacsConstant.SeriesProcessStatus.PROCESSED);
			hotSeries.setFailedAttempts(0);
			hotSeriesRepository.save(hotSeries);
			// Remove from Processing-Slot
			variableFactoryService.removeValueFromProcessingDicomList(hotSeries.getSeriesPath());
			LOG.info("Processing done, deleting the series");

		} else {
			LOG.info("Unable to process Series: {} ", seriesPath);

			// The instance count changed or none were found: record the count
			// and wait for the next iteration
			hotSeries.setInstanceFoundInLastIteration(countOfInstanceToBeProcessed);
			// UNDER_PROCESSING keeps the row selectable, since only PROCESSED rows and rows at the
			// attempt limit are left out.
			hotSeries.setStatus(PuruPacsConstant.SeriesProcessStatus.UNDER_PROCESSING);
			hotSeriesRepository.save(hotSeries);
		}
	}
	
	public File[] getAllInstancesFromSeriesPath(String seriesPath) {
		File seriesFolder = new File(seriesPath);
		// Returns null when the path is not a directory or cannot be read; subfolders are listed
		// too.
		return seriesFolder.listFiles();
	}

	public Series processDicomFile(File file, int instanceCountInSeries, String seriesPath) throws IOException {
		DicomReader reader = new DicomReader(file);
		return dicomEntityDBService.buildEntities(reader, instanceCountInSeries, seriesPath);
	}
	
	public void sendInstanceFilesToUpload(Long studyId, File[] instanceFiles) {
		sendInstanceFilesToUpload(studyId, instanceFiles, false);
	}

	public void sendInstanceFilesToUpload(Long studyId, File[] instanceFiles, boolean onlyNew) {
		for (File instanceFile : instanceFiles) {
			String path = instanceFile.getPath();
			if (onlyNew && instanceToBeUploadedRepository.findByPath(path).isPresent()) {
				continue;
			}
			// Each message is the study id and the file path joined by a semicolon, for example
			// 42;/data/s1/img1.dcm.
			messageBrokerService.sendMessage("upload_dicom_image", studyId + ";" + path);
		}
	}

	public List<HotSeries> getTempProcessDicomSeries() {
		return hotSeriesRepository.findAll();
	}

	public void handleCleanupJobForHotSeries() {
		// Only PROCESSED rows whose finish time is at or before the date nMinusDaysDate(2) returns
		// are deleted; given-up series stay until they are reset.
		Date targetDate = PuruPacsUtils.nMinusDaysDate(2);
		hotSeriesRepository.deleteByStatusAndFinishedTimeLessThanEqual(
				PuruPacsConstant.SeriesProcessStatus.PROCESSED, targetDate);

	}

}
