/*
 * Lists and saves the protocol setup, and re-queues a stored study for cloud upload. The re-upload
 * first resets the study's cloud upload status in the database. It then walks each series folder
 * under the storage root and posts one broker message per file. The upload itself is left to
 * whoever consumes the upload_dicom_image queue.
 */
package com.obridex.pacs.controller;

import com.obridex.pacs.Utils.StudyPaths;
import com.obridex.pacs.entities.ProtocolSetupInfo;
import com.obridex.pacs.entities.Series;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.repo.ReportRepo;
import com.obridex.pacs.repo.SeriesRepo;
import com.obridex.pacs.repo.StudyRepo;
import com.obridex.pacs.services.DBService;
import com.obridex.pacs.services.DicomEntityDBService;
import com.obridex.pacs.services.MessageBrokerService;
import com.obridex.pacs.services.VariableFactoryService;

import java.io.File;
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
public class StudyInCloudStorageController {
	private static final Logger LOG = LoggerFactory.getLogger(StudyInCloudStorageController.class);
	@Autowired
	StudyRepo studyDao;

	@Autowired
	SeriesRepo seriesDao;
	
	@Autowired
	ReportRepo reportRepo;
	
	@Autowired
	VariableFactoryService variableFactoryService;

	@Autowired
	MessageBrokerService messageBrokerService;

	@Autowired
	DBService dbService;

	@Autowired
	DicomEntityDBService dicomEntityDBService;

	/** The protocols (modality and series description) whose received series are uploaded or not. */
	@GetMapping("/listprotocol")
	public List<ProtocolSetupInfo> listProtocol() {
		return dbService.listProtocol();
	}

	@PostMapping("/saveprotocol")
	public ProtocolSetupInfo saveProtocol(@RequestBody ProtocolSetupInfo protocolSetupInfo) {
		return dicomEntityDBService.saveProtocol(protocolSetupInfo);
	}

	@GetMapping("/uploadstudytocloud/{id}")
	public void reUploadStudy(@PathVariable String id) {
		try {
			Long idLong = Long.valueOf(id);
			Study s = studyDao.findById(idLong).get();
			String modality = s.getModality();
			String patientID = s.getPatient().getPatientID();
			String studyID = s.getStudyID();
			boolean isArchived = s.getArchived();
			// Archived studies are read from the archive root and all others from the main storage
			// root. Each series folder is the root, then the study directory, then a slash and the
			// series UID.
			String storageDir = isArchived ? variableFactoryService.getStorageDirArchive()
					: variableFactoryService.getStorageDir();
			String seriesUID = "";
			String iuid = "";
			String filePath = "";

			// set status of study UploadToCloud to null and contextPathLocationStatus to null so that it can be uploaded to cloud
			studyDao.resetUploadStatusForCloud(idLong);

			int iCount = 0; // instances count
			int sCount = 0; // Series count

			// When the study's series collection was not loaded, it is fetched from the repository
			// so the loop below has something to walk.
			if (s.getSeries() == null) {
				LOG.info("get series was null");
				List<Series> byStudy = seriesDao.findByStudy(s);
				s.setSeries(byStudy);
			}
			for (Series series : s.getSeries()) {
				seriesUID = series.getSeriesInstanceUID();
				File[] instances = new File(storageDir + StudyPaths.studyDir(s) + "/" + seriesUID).listFiles();
				// listFiles returns null for a missing or unreadable folder. That case is treated
				// as an empty folder, so the series is still counted with no messages.
				for (File instance : instances == null ? new File[0] : instances) {
					// Each message is the study id and the file path joined by a semicolon; for
					// example, study 7 and file /x/a.dcm give "7;/x/a.dcm".
					messageBrokerService.sendMessage("upload_dicom_image", idLong + ";" + instance.getPath());
					iCount++;
				}
				sCount++;
			}
			// Logs the messages posted and the series walked, which together show how much of the
			// study was re-queued.
			LOG.info("NoOfMsgPostedToRMQ:[" + iCount + "], TotalSeriesFound:[" + sCount + "]");
		} catch (Exception e) {
			// Every failure, including an unknown id, is only logged, and the endpoint returns no
			// body whether or not it succeeded.
			LOG.error("Error Occurred", e);
		}
	}

}
