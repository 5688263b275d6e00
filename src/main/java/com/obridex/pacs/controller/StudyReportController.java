/*
 * Serves HTTP endpoints for study reports and handles report payloads that arrive on the
 * "notify_pacs_report_downloaded" local queue. Reports in "html_file" mode get a PDF and a DOCX
 * rendered under the storage reports tree, with a patient header and a radiologist signature;
 * uploaded doc/docx files are copied under storage/report instead. A queued payload is matched to
 * one local Study by resolveStudyForFbReport. On a match, saveReportsForStudy stores the reports
 * and the broker gets an ack; on a miss, the payload is parked as an UnmatchedReport, which an
 * operator can later attach (through the same saveReportsForStudy) or dismiss. The report
 * directories are fixed in the constructor, and the queue handler is registered only after
 * injection, in the @PostConstruct method.
 */
package com.obridex.pacs.controller;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.itextpdf.html2pdf.HtmlConverter;
import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.Utils.PuruPacsUtils;
import com.obridex.pacs.Utils.ReportUtils;
import com.obridex.pacs.Utils.StudyPaths;
import com.obridex.pacs.entities.OnlineUser;
import com.obridex.pacs.entities.PuruResult;
import com.obridex.pacs.entities.Report;
import com.obridex.pacs.entities.Study;
import com.obridex.realtime.pojo.StudyConsize;
import com.obridex.pacs.entities.UnmatchedReport;
import com.obridex.pacs.repo.OnlineUserRepository;
import com.obridex.pacs.repo.ReportRepo;
import com.obridex.pacs.repo.StudyRepo;
import com.obridex.pacs.repo.UnmatchedReportRepository;
import com.obridex.pacs.services.DBService;
import com.obridex.pacs.services.LocalQueueService;
import com.obridex.pacs.services.MessageBrokerService;
import com.obridex.pacs.services.OnlineUserSyncService;
import com.obridex.pacs.services.StudyService;
import com.obridex.pacs.services.VariableFactoryService;
import com.obridex.pacs.services.WebSocketService;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.contenttype.ContentType;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.CTAltChunk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@CrossOrigin
public class StudyReportController {
	private static final Logger LOG = LoggerFactory.getLogger(StudyReportController.class);
	/**
	 * Derived once from the storage directory in the constructor. Source HTML for html_file
	 * reports is read from unProcessedReportDir plus the report's localLink, and generated files
	 * are written to wordReportDir and pdfReportDir.
	 */
	final String storageDir;
	final String reportRootDirFullPath;
	final String wordReportDir;
	final String unProcessedReportDir;
	final String radiologistInfoDir;
	final String pdfReportDir;

	@Autowired
	StudyRepo studyDao;
	@Autowired
	DBService dbService;
	@Autowired
	WebSocketService webSocketService;
	@Autowired
	private ReportRepo reportRepo;
	@Autowired
	private MessageBrokerService messageBrokerService;
	@Autowired
	VariableFactoryService variableFactoryService;
	@Autowired
	StudyService studyService;
	@Autowired
	OnlineUserRepository onlineUserRepository;
	@Autowired
	OnlineUserSyncService onlineUserSyncService;
	@Autowired
	UnmatchedReportRepository unmatchedReportRepository;

	@Autowired
	private LocalQueueService localQueueService;

	/**
	 * The service is taken as a constructor argument because the final directory fields need it
	 * during construction, and field injection only happens after the constructor returns.
	 * Example: with storage dir "/data", pdfReportDir becomes "/data/reports/pdf".
	 */
	public StudyReportController(VariableFactoryService variableFactoryService) {
		this.variableFactoryService = variableFactoryService;
		storageDir = variableFactoryService.getStorageDir();
		reportRootDirFullPath = storageDir + "/reports";
		wordReportDir = storageDir + "/reports/" + "word";
		unProcessedReportDir = storageDir + "/reports/" + "unprocessed";
		pdfReportDir = storageDir + "/reports/" + "pdf";
		radiologistInfoDir = storageDir + "/reports/" + "radiologist_info";
	}

	/**
	 * Returns the stored reports as they are; unlike getacceptedreports, it does not load the
	 * html_file body from disk.
	 */
	@GetMapping("/getreportsbystudyid/{id}")
	public List<Report> getReportsByStudyId(@PathVariable Long id) {
		return reportRepo.findAllByStudyId(id);
	}

	@GetMapping("/getReportByID/{id}")
	public Report getReportById(@PathVariable Long id) {
		// An html_file report keeps its body in a file, so text is filled from
		// unProcessedReportDir + localLink. If the read fails, the error is logged and the report
		// is returned without that text.
		Report report = reportRepo.findById(id).get();

		try {
			if ("html_file".equals(report.getMode())) {
				File file = new File(unProcessedReportDir + report.getLocalLink());
				String fileContent = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
				report.setText(fileContent);
			}
		} catch (Exception e) {
			LOG.error("Error Occurred", e);
		}
		return report;
	}

	@GetMapping("/regeneratereportfiles/{id}")
	public void regenerateReportFiles(@PathVariable long id) {
		try {
			Optional<Study> studyO = studyDao.findById(id);

			if (studyO.isPresent()) {
				Study studyFromDB = studyO.get();
				if (studyFromDB != null) {
					studyFromDB.setReportFromRt(true);
					Collection<Report> reports = studyFromDB.getReport();
					Collection<Report> reportsToBeSaved = new ArrayList<Report>();
					for (Report report : reports) {
						// Sets the back-reference to the study before saveAll, so each saved
						// report stays linked to this study.
						report.setStudy(studyFromDB);
						if ("html_file".equals(report.getMode())) {
							generateFilesForReport(studyFromDB, report);
						}
						reportsToBeSaved.add(report);
					}
					reportRepo.saveAll(reportsToBeSaved);
				} else {
					LOG.error("Study Not Found");
				}
			}
		} catch (Exception e) {
			LOG.error("Error Occurred", e);
		}
	}

	@GetMapping("/requestreportfromfb/{id}")
	public void requestReportFromFirebase(@PathVariable long id) {
		try {
			Optional<Study> studyO = studyDao.findById(id);

			if (studyO.isPresent()) {
				Study study = studyO.get();
				String docId = StringUtils.isNotBlank(study.getFbDocId()) ? study.getFbDocId()
						: PuruPacsUtils.getFirestoreDocId(study, variableFactoryService.isNewApproach(),
								variableFactoryService.getInstituteNameCaps());
				messageBrokerService.sendMessage("download_report_for_study", docId);
			}
		} catch (Exception e) {
			LOG.error("Error Occurred", e);
		}
	}

	@GetMapping("/getacceptedreports/{id}")
	public List<Report> getacceptedreports(@PathVariable String id) {
		try {
			// A non-numeric id throws NumberFormatException, which the outer catch logs before
			// returning null.
			Long idLong = Long.valueOf(id);

			// A Study holding only its id is enough for the repository to query by association,
			// without loading the study itself.
			Study s = new Study();
			s.setId(idLong);
			List<Report> listOfR = reportRepo.findAllByStudy(s);
			for (Report report : listOfR) {
				if ("html_file".equals(report.getMode())) {
					File file = new File(unProcessedReportDir + report.getLocalLink());
					// A missing or unreadable file leaves that report without text; the others are still listed.
					try {
						String fileContent = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
						report.setText(fileContent);
					} catch (IOException e) {
						LOG.error("Error Occurred", e);
					}
				}
			}
			return listOfR;
		} catch (Exception e) {
			LOG.error("Error Occurred", e);
			return null;
		}
	}

	@GetMapping("/tooglereportstatus/{id}")
	public PuruResult toogleReportStatus(@PathVariable Long id) {
		try {
			Report report = reportRepo.findById(id).get();
			report.setValid(!report.getValid());
			report = reportRepo.save(report);
			List<Report> allReports = reportRepo.findAllByStudyIdAndName(report.getStudy().getId(), report.getName());
			allReports.forEach(r -> {
				// The Long id is unboxed to a primitive so the comparison is by value, not by
				// object identity.
				if (r.getId() != id.longValue()) {
					r.setValid(false);
				}
			});
			reportRepo.saveAll(allReports);
		} catch (Exception e) {
			LOG.error("Error Occurred", e);
		}
		return null;
	}

	@PostMapping("/uploadreportdocx")
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<InputStreamResource> handleReportUpload(@RequestParam("file") MultipartFile file,
			@RequestParam("m") String m, @RequestParam("pid") String patientID, @RequestParam("sid") String studyID,
			@RequestParam("ph") String patientHistory, @RequestParam("psid") String psid, Principal user)
			throws IOException {
		// Stores an uploaded doc or docx report for the study whose PACS id is psid, creates a
		// Report row for it, updates the study flags and pushes the study to websocket
		// subscribers. The HTTP body is always empty.
		LOG.info("handleReportUpload(): [" + studyID + "]");
		Long pacsStudyId = Long.valueOf(psid);
		Study studyFromDB = studyDao.findById(pacsStudyId).get();

		// The new layout names the file after the StudyInstanceUID. Otherwise the name joins m,
		// patient id and study id; for example m="CT", pid="P1", sid="S9" gives "report/CT_P1_S9".
		String finalPathChild = StudyPaths.isNewLayout(studyFromDB)
				? "report/" + studyFromDB.getStudyInstanceUID()
				: "report/" + m + "_" + patientID + "_" + studyID;
		String finalFileNameWithPath = variableFactoryService.getStorageDir() + "/" + finalPathChild;

		String extn = FilenameUtils.getExtension(file.getOriginalFilename());
		// Any other extension is still accepted but saved with ".doc", so mode is either
		// "doc_file" or "docx_file". The file name keeps the uploaded case of the extension, while
		// mode is lowercased.
		if (!extn.equalsIgnoreCase("doc") && !extn.equalsIgnoreCase("docx")) {
			LOG.error("Unrecognized document format:[" + extn + "]");
			extn = "doc";
		} else {
			LOG.info("DocumentType:[" + extn + "] found");
		}
		String mode = extn.toLowerCase() + "_file";
		String docxFileFinalPath = finalFileNameWithPath + "." + extn;

		Path filePath = Paths.get(docxFileFinalPath);
		// The request values become part of the path, so the normalized target must stay inside
		// storage/report. A pid or sid containing "../" that climbs out of that folder is rejected
		// with an IOException before anything is written.
		Path reportBase = Paths.get(variableFactoryService.getStorageDir() + "/report").toAbsolutePath().normalize();
		if (!filePath.toAbsolutePath().normalize().startsWith(reportBase)) {
			LOG.error("Report path outside report folder: [" + finalPathChild + "]");
			throw new IOException("Invalid report path");
		}
		Files.createDirectories(filePath.getParent());
		try (InputStream in = file.getInputStream()) {
			Files.copy(in, filePath, StandardCopyOption.REPLACE_EXISTING);
		}
		// The link stored on the report is relative to the storage dir ("report/....docx"); the
		// text is empty and the report is created valid.
		Report report = new Report(studyFromDB, "", new Date(), finalPathChild + "." + extn, true, mode);
		reportRepo.save(report);

		studyFromDB.setPatientHistory(patientHistory);
		studyFromDB.setReportArrived(true);
		studyFromDB.setAccepted(true);
		studyFromDB = studyDao.save(studyFromDB);
		// Series are cleared on the saved object just before it is pushed over the websocket.
		studyFromDB.setSeries(null);

		webSocketService.sendToWebSocket(studyFromDB, "/topic/dicom_report_arrived");
		return null;
	}

	@PostConstruct
	void registerQueueHandlers() {
		localQueueService.register("notify_pacs_report_downloaded", LocalQueueService.Pool.REPORT,
				String.class, this::saveReportFromFirebase);
	}

	/**
	 * Decodes one queued payload, resolves its local study, and then either saves the reports and
	 * acks, or parks the payload. No exception escapes: any failure is logged with its message
	 * only.
	 */
	public void saveReportFromFirebase(String studyString) {
		try {
			LOG.info("Report arrived from fb for: [" + studyString + "]");
			Gson gson = new Gson();

			Study study;
			try {
				// A payload that fails to parse is logged and dropped without an ack or an
				// unmatched-report row.
				StudyConsize studyC = gson.fromJson(studyString, StudyConsize.class);
				study = studyC.toStudy();
			} catch (Exception e) {
				LOG.error("Error unmarshalling StudyConsize: " + e.getMessage(), e);
				return;
			}

			FbReportMatch match = resolveStudyForFbReport(study);
			Study studyFromDB = match.study;
			if (studyFromDB != null) {
				studyFromDB = saveReportsForStudy(studyFromDB, study.getReport());
				// The ack prefers the doc id carried in the payload; if that is blank, it is
				// computed from the matched local study.
				String docId = StringUtils.isNotBlank(study.getFbDocId()) ? study.getFbDocId()
						: PuruPacsUtils.getFirestoreDocId(studyFromDB, variableFactoryService.isNewApproach(),
								variableFactoryService.getInstituteNameCaps());
				messageBrokerService.sendMessage("ack_report_register", docId);
				LOG.info("Report successfully saved for: [" + studyString + "]");
			} else {
				// Safe parking: no unambiguous match — never attach by guess. Save it on the
				// Unmatched reports page so an operator can attach it to the right study later.
				LOG.error(
						"No Study safely matched incoming tele report ({}) — parking it in Unmatched reports. "
								+ "incoming id={} studyID={} SIUID={} accession={} fbDocId={}",
						match.reason, study.getId(), study.getStudyID(), study.getStudyInstanceUID(),
						study.getAccessionNumber(), study.getFbDocId());
				saveUnmatchedReport(studyString, study, match.reason);

				// A parked payload is acked only when it carries an fbDocId. Otherwise no ack is
				// sent, and a later delivery creates another parked row.
				if (StringUtils.isNotBlank(study.getFbDocId())) {
					messageBrokerService.sendMessage("ack_report_register", study.getFbDocId());
				}
			}
		} catch (Exception e) {
			LOG.error("Error Occurred while updating report: " + e.getMessage());
		}
	}

	/**
	 * Persist the new reports of an already-resolved study and mark it
	 * scan-complete. Shared by the normal report-arrival path and the operator
	 * "attach unmatched report" path.
	 */
	private Study saveReportsForStudy(Study studyFromDB, Collection<Report> reports) throws Exception {
		// Returns the saved study with its series cleared, after the websocket push. Callers may
		// pass an empty collection; the study is then still marked SCAN_COMPLETE and pushed.
		studyFromDB.setReportFromRt(true);
		Collection<Report> reportsToBeSaved = new ArrayList<Report>();
		for (Report report : reports) {
			// A report whose link is already stored is skipped entirely, so a repeat
			// delivery neither overwrites it nor re-runs the invalidation below.
			if (!reportRepo.findAllByLink(report.getLink()).isEmpty()) {
				continue;
			}
			// An edited report first marks the study's other reports with the same name invalid,
			// so the edited one saved below is the valid copy.
			if (report.getIsEdited() == 1) {
				reportRepo.setAllOtherReportInValid(studyFromDB.getId(), report.getName());
			}
			report.setStudy(studyFromDB);
			report.setAccepted(false);
			report.setValid(true);
			// The payload's timestamp becomes the report time.
			report.setReportTime(report.getTimestamp());
			if ("html_file".equals(report.getMode())) {
				generateFilesForReport(studyFromDB, report);
			}
			reportsToBeSaved.add(report);
		}
		reportRepo.saveAll(reportsToBeSaved);

		// The status is set even when every incoming report was a repeat and nothing new was
		// stored.
		studyFromDB.setStudyStatus2(PuruPacsConstant.StudyStatus2.SCAN_COMPLETE);
		studyFromDB = studyDao.save(studyFromDB);
		studyFromDB.setSeries(null);
		webSocketService.sendToWebSocket(studyFromDB, "/topic/dicom_report_arrived");
		return studyFromDB;
	}

	/** Park an unmatchable tele report on the Unmatched reports page (deduped by FB doc id). */
	private void saveUnmatchedReport(String studyString, Study incoming, String reason) {
		try {
			UnmatchedReport ur = StringUtils.isNotBlank(incoming.getFbDocId())
					? unmatchedReportRepository.findFirstByFbDocId(incoming.getFbDocId())
							.orElseGet(UnmatchedReport::new)
					: new UnmatchedReport();
			// A blank doc id is stored as null, so an empty value never becomes a dedupe key for
			// later payloads.
			ur.setFbDocId(StringUtils.trimToNull(incoming.getFbDocId()));
			ur.setPayloadJson(studyString);
			// Truncate to fixed lengths; the full payload is kept in payloadJson.
			ur.setReason(StringUtils.abbreviate(reason, 500));
			ur.setStudyID(StringUtils.abbreviate(incoming.getStudyID(), 50));
			ur.setStudyInstanceUID(StringUtils.abbreviate(incoming.getStudyInstanceUID(), 100));
			ur.setAccessionNumber(StringUtils.abbreviate(incoming.getAccessionNumber(), 30));
			ur.setPatientName(StringUtils.abbreviate(extractPatientName(studyString), 100));
			// Only non-blank local links are listed, joined with ";", e.g. "a.html;b.html", and
			// cut to 2000 characters.
			if (incoming.getReport() != null) {
				List<String> files = new ArrayList<>();
				for (Report r : incoming.getReport()) {
					if (StringUtils.isNotBlank(r.getLocalLink())) {
						files.add(r.getLocalLink());
					}
				}
				ur.setReportFiles(StringUtils.abbreviate(String.join(";", files), 2000));
			}
			ur.setReceivedAt(new Date());
			ur.setStatus(UnmatchedReport.Status.OPEN);
			// Reopened as a fresh OPEN park: clear resolution fields left from an earlier pass.
			ur.setAttachedStudyId(null);
			ur.setResolvedBy(null);
			ur.setResolvedAt(null);
			unmatchedReportRepository.save(ur);
		} catch (Exception e) {
			// A failure here is only logged; saveReportFromFirebase still goes on to ack when the
			// payload has an fbDocId.
			LOG.error("Unable to save unmatched report fbDocId={}", incoming.getFbDocId(), e);
		}
	}

	/** Best-effort patient display name from the raw firebase payload. */
	private static String extractPatientName(String studyString) {
		try {
			JsonObject obj = JsonParser.parseString(studyString).getAsJsonObject();
			if (!obj.has("patient") || !obj.get("patient").isJsonObject()) {
				return null;
			}
			JsonObject p = obj.getAsJsonObject("patient");
			if (!p.has("name") || p.get("name").isJsonNull()) {
				return null;
			}
			return p.get("name").getAsString();
		} catch (Exception e) {
			LOG.warn("Unable to read patient name from report payload: {}", e.getMessage());
			return null;
		}
	}

	@GetMapping("/unmatched-reports")
	public List<UnmatchedReport> getUnmatchedReports(
			@RequestParam(value = "status", defaultValue = "OPEN") UnmatchedReport.Status status) {
		return unmatchedReportRepository.findAllByStatusOrderByReceivedAtDesc(status);
	}

	/** Operator attach: bind a parked report to the study the user picked. */
	@PostMapping("/unmatched-reports/{id}/attach/{studyId}")
	public PuruResult attachUnmatchedReport(@PathVariable Long id, @PathVariable Long studyId, Principal user) {
		PuruResult pr = new PuruResult(false);
		try {
			UnmatchedReport ur = unmatchedReportRepository.findById(id).orElse(null);
			Study studyFromDB = studyDao.findById(studyId).orElse(null);
			if (ur == null || studyFromDB == null) {
				pr.setS("Unmatched report or study not found");
				return pr;
			}
			// Only OPEN rows can be attached, so a row that is already attached or dismissed is
			// never applied to a study twice.
			if (ur.getStatus() != UnmatchedReport.Status.OPEN) {
				pr.setS("Report is already " + ur.getStatus());
				return pr;
			}
			// The stored raw payload is parsed again, so the reports attached are exactly the ones
			// that arrived. A payload without reports attaches an empty list.
			StudyConsize studyC = new Gson().fromJson(ur.getPayloadJson(), StudyConsize.class);
			List<Report> reports = studyC.getReport() != null ? studyC.getReport() : new ArrayList<>();
			// Reports whose link is already stored are skipped here as well. If this throws, the
			// row is not saved as ATTACHED and keeps its status, although reports saved before the
			// failure stay.
			saveReportsForStudy(studyFromDB, reports);
			ur.setStatus(UnmatchedReport.Status.ATTACHED);
			ur.setAttachedStudyId(studyId);
			ur.setResolvedBy(user != null ? user.getName() : null);
			ur.setResolvedAt(new Date());
			unmatchedReportRepository.save(ur);
			LOG.info("Unmatched report {} (fbDocId={}) attached to Study {} by {}", id, ur.getFbDocId(), studyId,
					ur.getResolvedBy());
			pr.setB(true);
		} catch (Exception e) {
			LOG.error("Unable to attach unmatched report {} to study {}", id, studyId, e);
			pr.setS("Unable to attach: " + e.getMessage());
		}
		return pr;
	}

	@PostMapping("/unmatched-reports/{id}/dismiss")
	public PuruResult dismissUnmatchedReport(@PathVariable Long id, Principal user) {
		PuruResult pr = new PuruResult(false);
		Optional<UnmatchedReport> urO = unmatchedReportRepository.findById(id);
		if (urO.isEmpty()) {
			pr.setS("Unmatched report not found");
			return pr;
		}
		UnmatchedReport ur = urO.get();
		// An attached report keeps its attachment.
		if (ur.getStatus() == UnmatchedReport.Status.ATTACHED) {
			pr.setS("Unmatched report already attached");
			return pr;
		}
		ur.setStatus(UnmatchedReport.Status.DISMISSED);
		ur.setResolvedBy(user != null ? user.getName() : null);
		ur.setResolvedAt(new Date());
		unmatchedReportRepository.save(ur);
		LOG.info("Unmatched report {} (fbDocId={}) dismissed by {}", id, ur.getFbDocId(), ur.getResolvedBy());
		pr.setB(true);
		return pr;
	}

	/** Resolved match decision for one incoming tele-report payload. */
	private static final class FbReportMatch {
		final Study study;
		final String reason;
		FbReportMatch(Study study, String reason) {
			this.study = study;
			this.reason = reason;
		}
	}

	/**
	 * Resolve exactly one local Study for an incoming tele-report payload.
	 * Each finder must hit a single study; a StudyInstanceUID match wins,
	 * otherwise PACS id, StudyID and accession number must agree. Any
	 * ambiguity returns no study together with the reason.
	 */
	private FbReportMatch resolveStudyForFbReport(Study incoming) {
		// Each key is looked up on its own. A blank key or a key hitting several studies counts as
		// no answer, and the PACS id is looked up only when it is positive.
		Study byUid = singleMatch("studyInstanceUID", incoming.getStudyInstanceUID(),
				studyDao::findAllByStudyInstanceUIDOrderByIdDesc);
		Study byId = null;
		if (incoming.getId() != null && incoming.getId() > 0) {
			byId = studyDao.findById(incoming.getId()).orElse(null);
		}
		Study byStudyId = singleMatch("studyID", incoming.getStudyID(),
				studyDao::findAllByStudyIDOrderByIdDesc);
		Study byAccession = singleMatch("accessionNumber", incoming.getAccessionNumber(),
				studyDao::findAllByAccessionNumberOrderByIdDesc);

		// A pairwise disagreement between keys is logged loudly for investigation.
		warnIfMismatch("SIUID vs id", byUid, byId);
		warnIfMismatch("SIUID vs studyID", byUid, byStudyId);
		warnIfMismatch("SIUID vs accession", byUid, byAccession);
		warnIfMismatch("id vs studyID", byId, byStudyId);
		warnIfMismatch("id vs accession", byId, byAccession);
		warnIfMismatch("studyID vs accession", byStudyId, byAccession);

		// A single StudyInstanceUID hit is returned even when other keys point at another study;
		// that disagreement has already been logged above.
		if (byUid != null) {
			LOG.info("Matched Study {} by studyInstanceUID", byUid.getId());
			return new FbReportMatch(byUid, null);
		}
		// Every non-null key must name the same study, and nulls count as agreeing. Example:
		// id->12, studyID->null, accession->12 matches 12 by id. id->null, studyID->12,
		// accession->15 gives "Keys point at different studies: id->null, studyID->12,
		// accession->15".
		if (sameStudy(byId, byStudyId) && sameStudy(byId, byAccession) && sameStudy(byStudyId, byAccession)) {
			if (byId != null) {
				LOG.info("Matched Study {} by PACS id", byId.getId());
				return new FbReportMatch(byId, null);
			}
			if (byStudyId != null) {
				LOG.info("Matched Study {} by studyID (single-hit fallback)", byStudyId.getId());
				return new FbReportMatch(byStudyId, null);
			}
			if (byAccession != null) {
				LOG.info("Matched Study {} by accessionNumber (single-hit fallback)", byAccession.getId());
				return new FbReportMatch(byAccession, null);
			}
			// Reached only when all three keys found nothing.
			return new FbReportMatch(null,
					"No single study matched StudyInstanceUID, id, StudyID or accession");
		}
		return new FbReportMatch(null, String.format(
				"Keys point at different studies: id->%s, studyID->%s, accession->%s",
				idOf(byId), idOf(byStudyId), idOf(byAccession)));
	}

	/** Trivial agreement between two independent keys ({@code null} = no opinion). */
	private static boolean sameStudy(Study a, Study b) {
		// Two lookups agree when either found nothing or both found the same id.
		return a == null || b == null || Objects.equals(a.getId(), b.getId());
	}

	private static Long idOf(Study s) {
		return s != null ? s.getId() : null;
	}

	/** Enforce single-hit semantics on a non-unique Study lookup. */
	private Study singleMatch(String key, String value, Function<String, List<Study>> finder) {
		// A blank value returns null without a query. Zero hits return null silently; more than
		// one hit logs a warning and also returns null.
		if (value != null && !value.isBlank()) {
			List<Study> matches = finder.apply(value);
			if (matches != null && matches.size() == 1) {
				return matches.get(0);
			}
			if (matches != null && matches.size() > 1) {
				LOG.warn("{} '{}' matches {} Studies — skipping {} resolution", key, value, matches.size(), key);
			}
			return null;
		}
		return null;
	}

	private void warnIfMismatch(String label, Study a, Study b) {
		// Logs only when both lookups found a study and their ids differ; a missing side is not a
		// mismatch.
		if (a != null && b != null && !Objects.equals(a.getId(), b.getId())) {
			LOG.error("Study lookup MISMATCH [{}]: {} vs {} — data-integrity bug or cross-hospital "
					+ "collision, preferring the strongest key", label, a.getId(), b.getId());
		}
	}

	/**
	 * Renders one html_file report to PDF and DOCX and stores the returned relative file names as
	 * the report's pdf and word links; the report itself is not saved here. The header, raw body
	 * and signature are prepared once and shared by both outputs.
	 */
	private void generateFilesForReport(Study studyFromDB, Report report) throws Exception {
		String radiologistSignPhotoFilePath = variableFactoryService.getStorageDir()
				+ "/reports/radiologist_info/radiologist_sign.png";
		String headerHtml = ReportUtils.getPatientHeader(studyFromDB);
		String reportRawString = ReportUtils.getReportString(report, unProcessedReportDir);

		// ---------signature----------
		String signatureString = "";
		try {
			// The signature uses the radiologist's own sign file when one exists, and the shared
			// radiologist_sign.png otherwise. Any failure, or an unknown done_by user, leaves the
			// signature empty, and both files are still produced.
			Optional<OnlineUser> onlineUserOptional = onlineUserRepository.findById(report.getDone_by());
			if (onlineUserOptional.isPresent()) {
				OnlineUser onlineUser = onlineUserOptional.get();
				File ownSign = onlineUserSyncService.signFileOf(onlineUser);
				String signPath = (ownSign != null) ? ownSign.getPath() : radiologistSignPhotoFilePath;
				signatureString = ReportUtils.prepareSignature(signPath, onlineUser.getName(), onlineUser.getDegree(),
						onlineUser.getDesignation());
			}
		} catch (Exception e) {
			LOG.error("Error Occurred", e);
		}

		// A report without a name is named after the study description in the file names.
		String reportName = Optional.ofNullable(report.getName()).orElse(studyFromDB.getDescription());

		// ------For PDF--------------
		String reportStringForPDF = ReportUtils.cleanHtmlForFile(reportRawString, false, true);
		String finalStringForPDF = ReportUtils.getComleteHTMLFromReport(headerHtml, reportStringForPDF, signatureString);
		String pdfFilePath = generatePDFFile(finalStringForPDF, reportName, studyFromDB);
		report.setPdfFileLink(pdfFilePath);

		// ------For Doc-------------
		String reportStringForWord = ReportUtils.cleanHtmlForFile(reportRawString, true, false);
		String finalStringForWord = ReportUtils.getComleteHTMLFromReport(headerHtml, reportStringForWord, signatureString);
		String wordFilePath = generateWordFile(finalStringForWord, reportName, studyFromDB);
		report.setWordFileLink(wordFilePath);
	}

	private String generateWordFile(String finalString, String reportName, Study study) throws Docx4JException {
		String extn = ".docx";
		// The name joins patient name, report name and study ID, e.g. "/PNAME-CT-1234.docx".
		// Regenerating the same report overwrites the same file, and download resolves this name
		// against wordReportDir.
		String fileName = "/" + study.getPatient().getName() + "-" + reportName + "-" + study.getStudyID() + extn;

		finalString = "<html><body>" + finalString + "</body></html>";
		WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.createPackage();
		// The HTML goes in as an altChunk part, so Word renders it when the document is opened
		// rather than docx4j converting it into Word paragraphs.
		AlternativeFormatInputPart afiPart = new AlternativeFormatInputPart(new PartName("/hw.html"));
		// The bytes come from the platform default charset.
		afiPart.setBinaryData(finalString.getBytes());
		afiPart.setContentType(new ContentType("text/html"));
		Relationship altChunkRel = wordMLPackage.getMainDocumentPart().addTargetPart(afiPart);
		CTAltChunk ac = Context.getWmlObjectFactory().createCTAltChunk();
		ac.setId(altChunkRel.getId());
		wordMLPackage.getMainDocumentPart().addObject(ac);
		// Registers text/html as the default content type for the .html part so the package
		// declares the part's type.
		wordMLPackage.getContentTypeManager().addDefaultContentType("html", "text/html");
		new File(wordReportDir).mkdirs();
		wordMLPackage.save(new File(wordReportDir + fileName));
		return fileName;
	}

	/**
	 * Converts the HTML to PDF with iText into pdfReportDir under the same naming scheme as the
	 * DOCX, and returns the relative name stored as the pdf link. The stream is closed even when
	 * conversion throws.
	 */
	public String generatePDFFile(String finalString, String reportName, Study study) throws Exception {
		String extn = ".pdf";
		String fileName = "/" + study.getPatient().getName() + "-" + reportName + "-" + study.getStudyID() + extn;
		new File(pdfReportDir).mkdirs();
		try (FileOutputStream out = new FileOutputStream(pdfReportDir + fileName)) {
			HtmlConverter.convertToPdf(finalString, out);
		}
		return fileName;
	}

	@GetMapping("/updatereportnamelist/{mode}/{id}/{name}")
	public PuruResult updateReportNameList(@PathVariable Integer mode, @PathVariable Long id, @PathVariable String name) {
		Study s = studyService.getStudyByPacsID(id).get();
		int newCount = s.getExpectedReportCount();
		String[] nameInArry = s.getReportNameList();
		ArrayList<String> nameInArryList = new ArrayList<String>(Arrays.asList(nameInArry));

		if (mode == -1) {
			for (int i = 0; i < nameInArryList.size(); i++) {
				String r = nameInArryList.get(i);
				if (name.equals(r)) {
					nameInArryList.remove(i);
				}
			}
			newCount = newCount - 1;
		} else if (mode == 1) {
			nameInArryList.add(name);
			newCount = newCount + 1;
		}
		nameInArry = ReportUtils.toStringByArrayList(nameInArryList);
		s.setReportNameList(nameInArry);
		studyDao.updateReportNameAndCount(newCount, s.getReportNameList(), s.getId());
		return new PuruResult(newCount);
	}

	@GetMapping("/getcleanhtml")
	public String getCleanHTML() throws IOException {
		File file = new File("sample_report.html");
		String htmlString = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		htmlString = ReportUtils.cleanHtmlForFileForJasper(htmlString, false, false);
		System.out.println(htmlString);
		return htmlString;
	}

	@RequestMapping(path = "/download-report/{id}/{mode}", method = RequestMethod.GET)
	public ResponseEntity<Resource> download(@PathVariable Long id, @PathVariable String mode) throws IOException {
		Report r = reportRepo.findById(id).get();
		String filePath = "";
		switch (mode) {
		case "pdf":
			filePath = pdfReportDir + r.getPdfFileLink();
			break;
		case "word":
			filePath = wordReportDir + r.getWordFileLink();
			break;
		default:
			break;
		}
		if (filePath.isBlank()) {
			return null;
		}
		File file = new File(filePath);
		HttpHeaders header = new HttpHeaders();
		// The download name is the last part of the stored link, i.e. the generated file name.
		header.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + file.getName());
		header.add("Cache-Control", "no-cache, no-store, must-revalidate");
		header.add("Pragma", "no-cache");
		header.add("Expires", "0");

		Path path = Paths.get(file.getAbsolutePath());
		// The whole file is read into memory before the response is built.
		ByteArrayResource resource = new ByteArrayResource(Files.readAllBytes(path));

		return ResponseEntity.ok().headers(header).contentLength(file.length())
				.contentType(MediaType.parseMediaType("application/octet-stream")).body(resource);
	}

}
