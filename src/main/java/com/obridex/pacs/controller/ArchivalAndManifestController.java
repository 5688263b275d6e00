/*
 * Exposes HTTP endpoints for study cleanup and manifest generation. The cloud-deletion endpoint
 * selects studies by age and upload flag and posts each StudyInstanceUID to a message queue.
 * deleteStudy renames a study's folder on disk. The manifest endpoints parse the id, call
 * ManifestService and return its PuruResult unchanged. Every instance field is an injected
 * collaborator, so requests share no mutable state here.
 */
package com.obridex.pacs.controller;

import com.obridex.pacs.Utils.StudyPaths;
import com.obridex.pacs.entities.PuruResult;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.repo.PatientRepo;
import com.obridex.pacs.repo.ReportRepo;
import com.obridex.pacs.repo.SeriesRepo;
import com.obridex.pacs.repo.StudyRepo;
import com.obridex.pacs.services.ManifestService;
import com.obridex.pacs.services.MessageBrokerService;
import com.obridex.pacs.services.VariableFactoryService;

import jakarta.transaction.Transactional;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
public class ArchivalAndManifestController {

	private static final Logger LOG = LoggerFactory.getLogger(ArchivalAndManifestController.class);

	@Autowired
	PatientRepo patientDao;
	@Autowired
	StudyRepo studyDao;
	@Autowired
	SeriesRepo seriesDao;
	
	@Autowired
	ReportRepo reportRepo;
	
	@Autowired
	MessageBrokerService messageBrokerService;
	
	@Autowired
	ManifestService manifestService;
	
	private static final String DCM_EXT = ".dcm";
	
	@Autowired
	private SimpMessagingTemplate simpMessagingTemplate;
	
	@Autowired
	VariableFactoryService variableFactoryService;
	
	/**
	 * days is the retention period. For "30" the cutoff is 30 days before now, and every study
	 * modified at or before it with uploadNeeded true has its UID queued. A non-numeric value
	 * throws NumberFormatException before any query runs, and a negative value puts the cutoff in
	 * the future.
	 */
	@GetMapping("/deleteFromCloud/{days}")
	public void scheduleDeleteFromCloud(@PathVariable String days)
	{
		//getting studies, those age >= noOfDays
		int noOfDayOfDataToBeRetain = Integer.valueOf(days);
		
		Date dateBeforeNDays = DateUtils.addDays(new Date(), noOfDayOfDataToBeRetain * -1);
		
		List<Study> studiesToBeDeleted = studyDao.findAllByModifiedDateLessThanEqualAndUploadNeededTrue(dateBeforeNDays);

		for (Study study : studiesToBeDeleted) {
			String studyUID = study.getStudyInstanceUID();
			messageBrokerService.sendMessage("q_dicom_to_be_deleted_from_cloud",studyUID);
		}
		
	}

	
	@Transactional
	public PuruResult deleteStudy(@PathVariable Long id)
	{
		// The result starts as a failure, and only a completed move sets the flag to true. Any
		// exception from the move is turned into a message in the result instead of propagating.
		PuruResult pr = new PuruResult(false);
		
		 // An id with no study makes get() throw NoSuchElementException here, outside the try, so
		 // that case propagates instead of returning a failed result.
		 Study s = studyDao.findById(id).get();
		 
		 // The storage root is joined with the recorded storage path or the legacy folder, so
		 // StudyPaths.studyDir decides which layout gets renamed.
		 String sourceFolderPath = variableFactoryService.getStorageDir() + StudyPaths.studyDir(s);
		 
		 try {
			 // The study folder is moved to a sibling folder with the suffix _DELETED. Success means
			 // the move finished.
			 FileUtils.moveDirectory(new File(sourceFolderPath), new File(sourceFolderPath+"_DELETED"));
			pr.setB(true);
		} catch (IOException e) {
			pr.setS("Unable to delete "+e.getLocalizedMessage());
		}
		 catch (IllegalArgumentException e) {
				pr.setS("Unable to delete "+e.getLocalizedMessage());
			}
		 catch (Exception e) {
				pr.setS("Unable to delete "+e.getLocalizedMessage());
			}
		
				
		
		return pr;
	}
	/**
	 * forArchival is fixed to false. A non-numeric id throws NumberFormatException before the
	 * service is called.
	 */
	@GetMapping("/generatemanifest/{id}")
	public PuruResult handleGenerateManifestRequest(@PathVariable String id)
	{
		boolean forArchival=false;
		Long idLong = Long.valueOf(id);
		return manifestService.generateManifest(idLong,forArchival );
	}

	@GetMapping("/generatemanifestjson/{id}")
	public PuruResult handleGenerateManifestJsonRequest(@PathVariable String id) {
		return manifestService.generateManifestJson(Long.valueOf(id));
	}
}
