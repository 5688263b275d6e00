/*
 * Drives the background work on fixed timers: retrying failed image uploads, catching uploads
 * stuck in retry or in the queue, building entities from pending DICOM series, and purging
 * finished upload and series rows. Each method only delegates to the matching service.
 */
package com.obridex.pacs.services;

import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.annotation.Schedules;
import org.springframework.stereotype.Service;

@Service
public class ScheduleJobService {

    private static final Logger LOG = LoggerFactory.getLogger(DicomStatusService.class);

	private static final int TIME_SECOND_30_SEC = 30000;
	private static final int TIME_SECOND_40_SEC = 40000;
	private static final int TIME_SECOND_60_SEC = 60000;
	private static final int TIME_SECOND_90_SEC = 90000;

    @Autowired
	private DicomRetryUploadService dicomRetryUploadService;

	@Autowired
	private DicomEntityDBService dicomEntityDBService;
	
	@Autowired
	ProcessDicomFileFromDBService processDicomFileFromDBService;
   


	/**
	 * fixedRate starts a run every 40 s measured from the previous start, however long that run
	 * took.
	 */
	@Scheduled(fixedRate = TIME_SECOND_40_SEC)
	public void dicomImageRetryUploadMechanism() {
		LOG.debug("Time: {}, dicomImageRetryUploadMechanism triggered", new Date());
		dicomRetryUploadService.scheduleJobForDicomImageRetryUploadMechanism();
	}


	/**
	 **************** START DICOM SEGREGATOR (TREE) *********************************
	 */
    @Scheduled(fixedDelay = 5000)
	public void processDicomImageFromDB() throws IOException {
		processDicomFileFromDBService.processDicomInDatabaseScheduler();
	}


	/**
	 **************** START DICOM RETRY UPLOAD MECHANISM **********************************
	 */
	@Scheduled(fixedRate = TIME_SECOND_90_SEC)
	public void dicomImageRetryUploadMechanismStuckInRetryingAndInQueue() {
		LOG.debug("Time: {}, dicomImageRetryUploadMechanism_StuckInRetryingAndInQueue triggered", new Date());
		dicomRetryUploadService.scheduleJobDicomImageRetryUploadMechanismStuckInRetryingAndInQueue();
	}
	
	@Async
	@Schedules( {
        @Scheduled(cron = "0 5 23 * * *"),
        @Scheduled(fixedRate = TIME_SECOND_90_SEC)
    })
	public void clearInstancesToBeUploadedTable() {
		LOG.debug("Time: {}, clearInstancesToBeUploadedTable triggered", new Date());
		dicomRetryUploadService.handleCleanupJobForInstances();		
		processDicomFileFromDBService.handleCleanupJobForHotSeries();
	}

}
