/*
 * REST endpoints that put studies back into the upload pipeline and scan the storage directory for
 * study folders. The selective-series and retry requests are handed to the cloud-upload and retry
 * services, which do the queuing. The controller only gathers ids and returns their counts in a
 * PuruResult. The folder endpoints walk storageDir/modality/patient/study on disk. One queues each
 * entry of a study folder in the temporary table. The other lists recently changed study folders
 * for CT, MR and CR and flags whether each already exists in the database.
 */
package com.obridex.pacs.controller;

import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.Utils.PuruPacsUtils;
import com.obridex.pacs.entities.PuruResult;
import com.obridex.pacs.entities.Series;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.repo.InstanceToBeUploadedRepository;
import com.obridex.pacs.repo.PatientRepo;
import com.obridex.pacs.repo.ReportRepo;
import com.obridex.pacs.repo.SeriesRepo;
import com.obridex.pacs.repo.StudyRepo;
import com.obridex.pacs.services.DicomRetryUploadService;
import com.obridex.pacs.services.DicomStatusService;
import com.obridex.pacs.services.MessageBrokerService;
import com.obridex.pacs.services.ProcessDicomFileFromDBService;
import com.obridex.pacs.services.StudyCloudUploadService;
import com.obridex.pacs.services.VariableFactoryService;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin 
public class ReUploadStudyController {
	private static final Logger LOG = LoggerFactory.getLogger(ReUploadStudyController.class);
	
	@Autowired
	PatientRepo patientDao;
	@Autowired
	StudyRepo studyDao;
	@Autowired
	SeriesRepo seriesDao;
	@Autowired
	InstanceToBeUploadedRepository instanceToBeUploadedRepository;
	@Autowired
	ReportRepo reportRepo;
	
	@Autowired
	VariableFactoryService variableFactoryService;
	@Autowired
	MessageBrokerService messageBrokerService;
	@Autowired
	DicomStatusService dicomStatusService;
	@Autowired
	private DicomRetryUploadService dicomRetryUploadService;
	@Autowired
	ProcessDicomFileFromDBService processDicomFileFromDBService;
	@Autowired
	StudyCloudUploadService studyCloudUploadService;
	
	
	/**
	 * Only the study id, the series ids and the requested online image count are taken from the
	 * body. The integer returned by queueSeries is passed straight back.
	 */
	@PostMapping("/uploadselectiveseries")
	public PuruResult uploadSelectiveSeries(@RequestBody Study s, Principal user) throws IOException {
		List<Long> listOfSeriesId = new ArrayList<>();
		for(Series se:s.getSeries()) {
			listOfSeriesId.add(se.getId());
		}
		int totalOnlineImage = studyCloudUploadService.queueSeries(s.getId(), listOfSeriesId, s.getTotalOnlineImagesReq());
		return new PuruResult(totalOnlineImage);
	}
	
	
	
	/**
	 * Re upload a study or an instance.
	 * @param mode
	 * Can be instance, series, study; series currently does nothing
	 * @param status
	 * Can be null. For the study mode it is passed on to select which images are re-uploaded.
	 */
	@GetMapping(value = {"/retryupload/{mode}/{id}", "/retryupload/{mode}/{id}/{status}"})
	public PuruResult reUpload(@PathVariable Long id, @PathVariable String mode,
			@PathVariable(required = false) PuruPacsConstant.DICOMUploadStatus status) {
		PuruResult result = new PuruResult(0);

		// Modes are matched with equals on the literal, so an unknown mode falls through and the
		// result stays 0. Instance mode always reports 1.
		if("instance".equals(mode)) {
			dicomRetryUploadService.prepareAndSendReUploadForInstance(id);
			result.setI(1);
		}else if("study".equals(mode)) {
			// The flag is cleared before the images are queued. The count the retry service
			// returns becomes the result.
			studyDao.resetUploadComplete(id);//resets the study-level upload-complete flag
			result.setI(dicomRetryUploadService.prepareAndSendReUploadListForStudy(id, status));
		}else if("series".equals(mode)) {
		}

		return result;
	}
	
	@GetMapping("/processstudyfolder/{modality}/{patientId}/{studyId}")
	public PuruResult processStudy(@PathVariable String modality, 
			@PathVariable String patientId, 
			@PathVariable String studyId){
		
		String path = String.join("/", modality, patientId, studyId);
		File studyPathFile = new File(variableFactoryService.getStorageDir()+"/"+path);
		
		// File.listFiles returns null when the path is not a directory or cannot be read; that
		// case becomes a false result with a message.
		File[] seriesList = studyPathFile.listFiles();
		if(seriesList==null) {
			PuruResult pr = new PuruResult(false);
			pr.setS("Study Folder does not exists");
			return pr;
		}
		// Every entry is queued, plain files as well as folders, with a path relative to the
		// storage directory such as /CT/P1/S1/series1.
		for(File seriesFolder: seriesList) {
			String seriesPath = "/"+path+"/"+seriesFolder.getName();
			processDicomFileFromDBService.saveDicomInTempTable(modality, patientId, studyId, seriesPath, "", "Force API Call"); 
		}
		return new PuruResult(true);
	}
	
	@GetMapping("/listfolder")
	public List<PuruResult> processStudiesOnFileSystem(){
		// 300 days is 300 * 24 * 60 * 60 * 1000 = 25,920,000,000 ms, which is above the int
		// maximum of 2,147,483,647. The 24L makes the product a long so it does not overflow.
		int days = 300;
		long targetTimeMS = System.currentTimeMillis() - 
								(days * 24L * 60 * 60 * 1000);
		
		List<PuruResult> puruResults = new ArrayList<>();
		
		// Only these three modality folders are scanned, and their results are appended in this
		// order.
		puruResults.addAll(getModalityFolder(targetTimeMS, "CT"));
		puruResults.addAll(getModalityFolder(targetTimeMS, "MR"));
		puruResults.addAll(getModalityFolder(targetTimeMS, "CR"));
		
		return puruResults;
	}

	private List<PuruResult> getModalityFolder(long targetTimeMS, String modality) {
		List<PuruResult> puruResults = new ArrayList<>();
		File modalityFolder = new File(variableFactoryService.getStorageDir()+"/"+modality);
		
		// Only patient folders modified after the cut-off pass this filter; the study folders
		// inside them are not filtered by age.
		FileFilter recentFolders = ((pathname) -> {
			if(pathname.isDirectory() && pathname.lastModified()> targetTimeMS) { 
				return true; 
			}
			return false;
		});
		File[] patientIds = modalityFolder.listFiles(recentFolders);
		if(patientIds!=null) {
			for(File patientId: patientIds) {
				File[] studyIds = patientId.listFiles();
				for(File studyId: studyIds) {
					String patientIdString = patientId.getName();
					String studyIdString = studyId.getName();
					// The database check uses the identifier without the modality prefix. The
					// returned string carries the prefix, as in CT;<identifier>.
					String studyIdentifier = PuruPacsUtils.prepareStudyIdentifier(patientIdString, studyIdString);
					//Append modality
					String studyIdentifierWithModality = modality+";"+studyIdentifier;
					PuruResult puruResult = new PuruResult(studyIdentifierWithModality);
					boolean existsByStudyIdentifier = studyDao.existsByPatient_StudyIdentifier(studyIdentifier);
					puruResult.setB(existsByStudyIdentifier);
					puruResults.add(puruResult);
				}
			}
		}
		return puruResults;
	}
	
	@GetMapping("/openanydesk")
	public String openAnydesk() {
		// Starts the executable at the fixed Windows path and returns without waiting for it. On
		// an IOException the stack trace is printed and a different string is returned instead of
		// success.
		Runtime runtime = Runtime.getRuntime(); 
		try {
			runtime.exec(new String[] {"C:\\Program Files (x86)\\AnyDesk.exe"});
		} catch (IOException e) {
			e.printStackTrace();
			return "ss";
		}
		return "success";
	}	
}
