/*
 * Stores uploaded files under the storage directory, records each one as a PuruDocument tied to a
 * study, and pushes a copy to cloud storage. Each file's path is built from forEntity and
 * primaryKey and checked by resolveInside before it is written. The study is then loaded to choose
 * the cloud object path. The record is saved, uploaded, and saved again with the returned link.
 * The GET handler reads back the documents of type Study for a key.
 */
package com.obridex.pacs.controller;

import com.google.gson.Gson;
import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.Utils.PuruPacsUtils;
import com.obridex.pacs.Utils.StudyPaths;
import com.obridex.pacs.entities.PuruDocument;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.repo.PuruDocumentRepository;
import com.obridex.pacs.services.MessageBrokerService;
import com.obridex.pacs.services.StudyService;
import com.obridex.pacs.services.VariableFactoryService;
import com.obridex.realtime.operations.CloudStorageOperations;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@CrossOrigin
public class PuruDocumentController {
	
	@Autowired
	VariableFactoryService variableService;
	
	@Autowired
	StudyService studyService;
	
	@Autowired
	PuruDocumentRepository puruDocumentRepository;
	
	@Autowired
	private MessageBrokerService messageBrokerService;
	
	Gson gson = new Gson();

	/**
	 * Example with storage dir /data, forEntity Study, primaryKey 42 and file scan.pdf: the
	 * relative path is pacs-document/Study/42/scan.pdf and the absolute path is
	 * /data/pacs-document/Study/42/scan.pdf. The extension is stored as .pdf. Files are handled
	 * one at a time, so an exception on a later file leaves the earlier files written and saved.
	 */
	@PostMapping("/upload-files")
	@ResponseStatus(HttpStatus.OK)
	public List<PuruDocument> handleFileUpload(@RequestParam("file") List<MultipartFile> file,
			@RequestParam("forEntity") String forEntity, @RequestParam("primaryKey") String primaryKey) throws IOException {
		List<PuruDocument> documentList = new ArrayList<>();
		for (MultipartFile sFile : file) {
			String originalFilename = sFile.getOriginalFilename();
			String extension = FilenameUtils.getExtension(originalFilename);
			String relativeFilePathWithoutFileName = String.join("/", "pacs-document", forEntity, primaryKey);
			String relativeFilePathWithFileName = String.join("/", relativeFilePathWithoutFileName, originalFilename);
			String absoluteFilePathWithoutFileName = String.join("/", variableService.getStorageDir(), relativeFilePathWithoutFileName);
			// This normalised root is what the first resolveInside check compares against. A
			// forEntity or primaryKey whose .. segments lead out of it throws before any directory
			// is created.
			Path documentRoot = Paths.get(String.join("/", variableService.getStorageDir(), "pacs-document")).toAbsolutePath().normalize();
			Path to = resolveInside(documentRoot, absoluteFilePathWithoutFileName);
			Files.createDirectories(to);
			String absoluteFilePathWithFileName = String.join("/", variableService.getStorageDir(), relativeFilePathWithFileName);
			// The base here is the entity folder itself, so a filename that normalises to
			// somewhere outside that folder is rejected even if it stays under the document root.
			Path filePath = resolveInside(to, absoluteFilePathWithFileName);
			try (InputStream in = sFile.getInputStream()) {
				// REPLACE_EXISTING means a second upload with the same name for the same entity
				// and key overwrites the earlier file on disk.
				Files.copy(in, filePath, StandardCopyOption.REPLACE_EXISTING);
			}
			String httpServerFilePath = String.join("/", variableService.getServerHttpPath(), relativeFilePathWithFileName);
			
			// primaryKey is parsed as a Long here, after the file has already been written, so a
			// non-numeric key throws at this point.
			Study study = studyService.getStudyById(Long.valueOf(primaryKey));
			String studyId = study.getStudyID();
			String patientId = study.getPatient().getPatientID();
			String relativeOnlinePath;
			// The new layout takes the cloud path from the study's stored storage path; the older
			// layout joins institute, modality, patient, study and filename.
			if(StudyPaths.isNewLayout(study)){
				relativeOnlinePath = variableService.getInstituteNameCaps() + study.getStoragePath()+"/"+originalFilename;
			}else{
				relativeOnlinePath = String.join("/", variableService.getInstituteNameCaps(),study.getModality(),patientId,studyId,originalFilename);
			}
			
			PuruDocument puruDocument = new PuruDocument();
			puruDocument.setType(forEntity);
			puruDocument.setSource(PuruPacsConstant.DocumentSource.UPLOADED);
			puruDocument.setPrimaryKey(primaryKey);
			puruDocument.setFileName(originalFilename);
			puruDocument.setExtension("."+extension);
			puruDocument.setFormat(PuruPacsUtils.getFormat(extension));
			puruDocument.setHttpUrl(httpServerFilePath);
			puruDocument.setAbsolutePath(absoluteFilePathWithFileName);
			puruDocument.setRelativePath(relativeFilePathWithFileName);
			puruDocument.setRelativeOnlineUrl(relativeOnlinePath);
			// The first save happens before the cloud upload; the link that comes back is set and
			// saved on the same record.
			puruDocument = puruDocumentRepository.save(puruDocument);
			String onlineLink = CloudStorageOperations.uploadObject(puruDocument.getRelativeOnlineUrl(),puruDocument.getAbsolutePath());
			puruDocument.setOnlineUrl(onlineLink);
			puruDocument = puruDocumentRepository.save(puruDocument);
			documentList.add(puruDocument);
		}
		return documentList;
	}

	/**
	 * Normalises path to an absolute path and requires it to begin with base, throwing IOException
	 * otherwise. Path.startsWith compares whole name elements, so /data/pacs-documentX is not
	 * inside /data/pacs-document.
	 */
	private static Path resolveInside(Path base, String path) throws IOException {
		Path resolved = Paths.get(path).toAbsolutePath().normalize();
		if (!resolved.startsWith(base)) {
			throw new IOException("Invalid upload path: " + path);
		}
		return resolved;
	}

	/**
	 * The type is fixed to Study, so uploads made with any other forEntity are not returned here.
	 */
	@GetMapping("/getstudydocumentbyid/{id}")
	public Set<PuruDocument> getStudyDocumentById(@PathVariable String id) {
		return puruDocumentRepository.findAllByTypeAndPrimaryKey("Study", id);
		
	}
}
