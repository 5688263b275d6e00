/*
 * Serves study endpoints over the local database by passing requests to repositories and services.
 * It covers patient and study lookups, online upload progress, lists of failed upload instances,
 * temporary series, and maintenance tasks that fill report names and report times. Most handlers
 * return the service result unchanged. Only the online-count handler reshapes its data, and it
 * also absorbs its own errors.
 */
package com.obridex.pacs.controller;

import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.entities.HotSeries;
import com.obridex.pacs.entities.InstanceToBeUploaded;
import com.obridex.pacs.entities.Patient;
import com.obridex.pacs.entities.PuruResult;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.entities.StudyOnlineInfo;
import com.obridex.pacs.entities.StudyOnlineStatusInfo;
import com.obridex.pacs.exception.PuruException;
import com.obridex.pacs.repo.InstanceToBeUploadedRepository;
import com.obridex.pacs.repo.PatientRepo;
import com.obridex.pacs.repo.ReportRepo;
import com.obridex.pacs.repo.SeriesRepo;
import com.obridex.pacs.repo.StudyRepo;
import com.obridex.pacs.services.DBService;
import com.obridex.pacs.services.DicomStatusService;
import com.obridex.pacs.services.ProcessDicomFileFromDBService;
import com.obridex.pacs.services.StudyOnlineService;
import com.obridex.pacs.services.StudyService;
import com.obridex.pacs.services.VariableFactoryService;

import java.util.ArrayList;
import java.util.Collections;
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
public class StudyController {
	private static final Logger LOG = LoggerFactory.getLogger(StudyController.class);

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
	private StudyService studyService;
	
	@Autowired
	private DicomStatusService dicomStatusService;
	
	@Autowired
	DBService dbService;
	
	@Autowired
	VariableFactoryService variableFactoryService;

	@Autowired
	StudyOnlineService studyOnlineService;

	@Autowired
	ProcessDicomFileFromDBService processDicomFileFromDBService;

  	@GetMapping("/p")
	public List<Patient> getAllPatient() {
		return patientDao.findAll();
	}

	@GetMapping("/test")
	public String test() {
		return variableFactoryService.getDataset();
	}
	
	@GetMapping(path = "/getstudy/{id}")
    public Study getStudy(@PathVariable String id) {
		// The id arrives as text, so a non-numeric id throws NumberFormatException, and an unknown
		// id makes Optional.get throw NoSuchElementException.
		Long idLong = Long.valueOf(id);
        return studyDao.findById(idLong).get();
    }

	@GetMapping(path = "/studyreportingdone")
	public List<Study> getAllStudyAlreadySendToDoctor() {
		// Returns only studies whose publishedToDoctor flag is true.
		return studyDao.findAllByPublishedToDoctor(true);
	}

	@GetMapping(path = "/fillreportname")
	public String fillReportName() {
		return studyService.fillReportNameList();
	}

	@GetMapping(path = "/fillReportNullReportTime")
	public String fillReportNullReportTime() {
		return studyService.fillNullReportTime();
	}

	@GetMapping("/getstudyonlinestats/{id}")
    public StudyOnlineStatusInfo getStudyOnlineStats(@PathVariable Long id) {
	    // The service works on a set of ids, so the single id is wrapped and the first element of
	    // the returned collection is taken.
	    return dicomStatusService.getAndUpdateStudyOnlineInfo(Collections.singleton(id)).iterator().next();
    }

	@GetMapping("/getcurrentonlinecount/{id}")
	public PuruResult getCurrentOnlineCount(@PathVariable Long id) {
		try {
			// Index 0 of the service list is read as the uploaded count and index 1 as the online
			// total.
			ArrayList<Integer> list = dicomStatusService.getStudyOnlineStatus(id);
			int uploaded = list.get(0);
			int totalOnline = list.get(1);
			// For example, 40 uploaded out of 100 online gives 60 remaining.
			int remaining = totalOnline - uploaded;
			// The result carries uploaded as its constructor value, remaining in L, and the total
			// as a string in S.
			PuruResult pr = new PuruResult(uploaded);
			pr.setL(remaining);
			pr.setS(Integer.toString(totalOnline));
			return pr;
		} catch (Exception e) {
			LOG.error("Error Occurred", e);
		}
		// Any failure is logged and answered with null instead of an error status.
		return null;
	}

	@GetMapping("/getstudyonlineinfo/{id}")
	public StudyOnlineInfo getStudyOnlineInfo(@PathVariable Long id) {
		return studyOnlineService.getById(id);
	}

    // The path has no {id} segment, so the variable is optional.
    @GetMapping("/test2")
    public String Test(@PathVariable(required = false) Long id) {
		return "Yes, Robin it's working";
	}

	@GetMapping("/getinstancebystatus/{status}")
    public List<InstanceToBeUploaded> getInstanceToBeUploadedByStatus(@PathVariable PuruPacsConstant.DICOMUploadStatus status) {
		// Only FAILED has a branch; any other status returns null.
		switch (status) {
		case FAILED:
			return dicomStatusService.getAllFailureInstance();
		}
		return null;
	}
	
	@GetMapping("/getonlineinstancebystudyidandstatus/{studyId}/{status}")
    public List<InstanceToBeUploaded> getInstanceToBeUploadedByStatusAndStudyId(@PathVariable Long studyId, @PathVariable PuruPacsConstant.DICOMUploadStatus status) {
		switch (status) {
		case FAILED:
			// Same rule as the previous handler, but the failed instances are limited to one
			// study.
			return dicomStatusService.getAllFailureInstanceForStudyId(studyId);
		}
		return null;
	}
	
	@GetMapping("/getonlineinstancebystudyid/{studyId}")
    public List<InstanceToBeUploaded> getInstanceToBeUploadedByStudyId(@PathVariable Long studyId) {
		return dicomStatusService.getAllInstanceForStudyId(studyId);
	}
	
	@GetMapping("/getalltempseries")
    public List<HotSeries> getAllTempProcessDicomSeries() {
		return processDicomFileFromDBService.getTempProcessDicomSeries();
	}
	
	@PostMapping("/update-study-description")
	public PuruResult updateStudyDescription(@RequestBody PuruResult puruResult) throws PuruException {
		// PuruResult serves as the request carrier here: its S and L values are passed in that
		// order to the service's description update.
		return studyService.updateStudyDescription(puruResult.getS(),puruResult.getL());
	}

}
