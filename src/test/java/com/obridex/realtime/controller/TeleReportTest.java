/*
 * Checks how reports written on the portal reach this server. The portal writes report fields into
 * a study's Firestore document and puts the report file in Cloud Storage; the server, listening
 * while OnlineHospital is up, downloads the file, saves a Report with PDF and Word copies under
 * the storage directory, and sets reportDownloadedAtRt on the document. receiveAndPublish makes
 * the local study and its document, portalReport stores the file and builds the fields, and doc
 * names the document. Reports are also fetched on demand through /requestreportfromfb, and a
 * report for a study this server does not have becomes an UnmatchedReport.
 */
package com.obridex.realtime.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.setup.MockMvcBuilders.webAppContextSetup;

import com.google.cloud.Timestamp;
import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.SetOptions;
import com.google.cloud.storage.BlobInfo;
import com.obridex.OnlineHospital;
import com.obridex.PacsTestBase;
import com.obridex.pacs.entities.Report;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.entities.UnmatchedReport;
import com.obridex.pacs.repo.ReportRepo;
import com.obridex.pacs.repo.StudyRepo;
import com.obridex.pacs.repo.UnmatchedReportRepository;
import com.obridex.pacs.services.HeartbeatService;
import com.obridex.pacs.services.VariableFactoryService;
import com.obridex.realtime.service.FirebaseService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.context.WebApplicationContext;

class TeleReportTest extends PacsTestBase {

    @Autowired
    ApplicationContext context;

    @Autowired
    FirebaseService firebase;

    @Autowired
    VariableFactoryService settings;

    @Autowired
    StudyRepo studyRepo;

    @Autowired
    HeartbeatService heartbeat;

    @Autowired
    ReportRepo reportRepo;

    @Autowired
    UnmatchedReportRepository unmatchedReportRepository;

    @TempDir
    Path tmp;

    MockMvc mvc;

    @BeforeEach
    void online() throws Exception {
        // Bringing the hospital up before each test keeps the listener running in every test; the
        // waiting-report test takes it down and brings it back up itself.
        OnlineHospital.bringUp(context);
        mvc = webAppContextSetup((WebApplicationContext) context).build();
    }

    @AfterAll
    static void offline() {
        OnlineHospital.takeDown();
    }

    @Test
    void aReportWrittenOnThePortalBecomesAReportWithPdfAndDocxAndIsAcknowledged() throws Exception {
        Study study = receiveAndPublish("1.2.826.82.1", "S82");
        DocumentReference doc = doc("1.2.826.82.1");

        // Merging keeps the fields written by sendonline; a false flag marks the report as not yet
        // downloaded.
        doc.set(portalReport("SUNRISE/reports/S82/report-1.html", "No acute intracranial findings.", false),
                SetOptions.merge()).get();

        // Waits until the server sets the flag, which it does after taking the report in.
        await(() -> doc.get().get().getBoolean("reportDownloadedAtRt"));
        Report report = reportRepo.findAllByStudyId(study.getId()).get(0);
        assertEquals("SUNRISE/reports/S82/report-1.html", report.getLink());
        // The PDF path is the storage directory, then reports/pdf, then the stored file link; its
        // text must contain the text written in the HTML.
        File pdf = new File(settings.getStorageDir() + "/reports/pdf" + report.getPdfFileLink());
        try (PDDocument document = PDDocument.load(pdf)) {
            assertTrue(new PDFTextStripper().getText(document).contains("No acute intracranial findings."));
        }
        // The Word copy must exist and must not be empty.
        assertTrue(new File(settings.getStorageDir() + "/reports/word" + report.getWordFileLink()).length() > 0);
    }

    @Test
    void aReportForAStudyThisServerDoesNotHaveIsParkedAsUnmatched() throws Exception {
        DocumentReference doc = doc("1.2.826.82.404");
        Map<String, Object> fields = portalReport("SUNRISE/reports/S404/report-1.html", "Normal.", false);
        // No local study has this UID, so the document is written whole, with its own study and
        // patient fields, instead of through a publish.
        fields.putAll(Map.of("studyID", "S404", "studyInstanceUID", "1.2.826.82.404", "instituteId", OnlineHospital.CODE,
                "patient", Map.of("patientID", "P404", "name", "Nobody")));
        doc.set(fields).get();

        // The document is still marked downloaded, so the report is not picked up again.
        await(() -> doc.get().get().getBoolean("reportDownloadedAtRt"));
        UnmatchedReport parked = unmatchedReportRepository.findFirstByFbDocId(doc.getId()).get();
        // The parked report stays OPEN and keeps the UID and patient name from the document.
        assertEquals(UnmatchedReport.Status.OPEN, parked.getStatus());
        assertEquals("1.2.826.82.404", parked.getStudyInstanceUID());
        assertEquals("Nobody", parked.getPatientName());
    }

    @Test
    void requestReportFromFbFetchesTheReportsOfOneStudyOnDemand() throws Exception {
        Study study = receiveAndPublish("1.2.826.82.2", "S82B");
        // already marked downloaded, so the listener leaves it alone
        doc("1.2.826.82.2").set(portalReport("SUNRISE/reports/S82B/report-1.html", "Mild sinusitis.", true),
                SetOptions.merge()).get();

        // The request fetches the study's reports even though the flag says downloaded, and the
        // Report row appears later, so it is awaited.
        mvc.perform(get("/requestreportfromfb/" + study.getId()));

        Report report = await(() -> reportRepo.findAllByStudyId(study.getId()).stream().findFirst().orElse(null));
        assertEquals("SUNRISE/reports/S82B/report-1.html", report.getLink());
    }

    @Test
    void aReportWaitingWhenTheListenerStartsIsTakenIn() throws Exception {
        Study study = receiveAndPublish("1.2.826.82.3", "S82C");
        Map<String, Object> report = portalReport("SUNRISE/reports/S82C/report-1.html", "Old fracture.", false);
        // With the listener down, the report is written through the heartbeat's Firestore client,
        // so no change is seen as it happens.
        OnlineHospital.takeDown();
        heartbeat.firestore().collection(OnlineHospital.COLLECTION).document(OnlineHospital.CODE + "_1.2.826.82.3")
                .set(report, SetOptions.merge()).get();

        // When it comes up again, the server must find the waiting report among existing
        // documents, not only in later changes.
        OnlineHospital.bringUp(context);

        await(() -> doc("1.2.826.82.3").get().get().getBoolean("reportDownloadedAtRt"));
        // Exactly one report row is expected: the report is taken in once, not once on start and
        // again on a change.
        assertEquals(1, reportRepo.findAllByStudyId(study.getId()).size());
    }

    @Test
    void reportsAreTakenOnlyOnceEveryLinkedFileDownloadsAndAReportWithNoLinkIsPassedOver() throws Exception {
        Study study = receiveAndPublish("1.2.826.82.4", "S82D");
        DocumentReference doc = doc("1.2.826.82.4");
        Map<String, Object> fields = portalReport("SUNRISE/reports/S82D/report-2.html", "No effusion.", false);
        String missing = "SUNRISE/reports/S82D/report-1.html";
        // In the report list, the first entry links to a file not yet in Storage, the second is
        // the one portalReport stored, and the third has no link at all.
        fields.put("report", List.of(Map.of("link", missing, "name", "CT HEAD", "mode", "html_file", "isEdited", 0),
                ((List<?>) fields.get("report")).get(0), Map.of("name", "NOTE", "mode", "pdf_file", "isEdited", 0)));
        doc.set(fields, SetOptions.merge()).get();

        // Gives the listener time to act; with one linked file missing, it must neither mark the
        // document nor save any report.
        Thread.sleep(5000);
        assertFalse(Boolean.TRUE.equals(doc.get().get().getBoolean("reportDownloadedAtRt")));
        assertTrue(reportRepo.findAllByStudyId(study.getId()).isEmpty());

        // Only stores the missing file in Storage; the returned fields are not needed.
        portalReport(missing, "No bleed.", false);
        // Now that every linked file exists, the on-demand request takes in both linked reports
        // and marks the document, and the entry without a link does not stop it.
        mvc.perform(get("/requestreportfromfb/" + study.getId()));
        await(() -> doc.get().get().getBoolean("reportDownloadedAtRt"));
        List<String> links = reportRepo.findAllByStudyId(study.getId()).stream().map(Report::getLink).toList();
        assertTrue(links.containsAll(List.of(missing, "SUNRISE/reports/S82D/report-2.html")), links.toString());
    }

    private Study receiveAndPublish(String studyUid, String studyId) throws Exception {
        storescu(dicomFile(tmp, "P82", "Roe^Bea", studyUid, studyId, studyUid + ".1", studyUid + ".1.1", "CT", "20240402"));
        Study study = await(() -> studyRepo.findByStudyInstanceUID(studyUid));
        // Publishes with only the id and study ID, which creates the document that the report
        // fields are merged into.
        mvc.perform(post("/sendonline").contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":" + study.getId() + ",\"studyID\":\"" + studyId + "\"}"));
        return study;
    }

    private DocumentReference doc(String studyUid) {
        // The document id is the hospital code, an underscore and the study UID, the same id that
        // sendonline writes.
        return firebase.getFirestore().collection(OnlineHospital.COLLECTION).document(OnlineHospital.CODE + "_" + studyUid);
    }

    /** The portal's report: its file put in Storage, the document's report fields. */
    private Map<String, Object> portalReport(String link, String text, boolean downloaded) {
        // The HTML file is put at the link path in the bucket so the server can download it; the
        // returned HashMap lets callers add fields.
        firebase.getStorage().create(BlobInfo.newBuilder(firebase.getBucketName(), link).setContentType("text/html").build(),
                ("<p>" + text + "</p>").getBytes(StandardCharsets.UTF_8));
        Map<String, Object> fields = new HashMap<>();
        fields.put("reportArrived", true);
        fields.put("reportDownloadedAtRt", downloaded);
        // A single report entry by rad1, with the current time and isEdited 0.
        fields.put("report", List.of(Map.of("link", link, "name", "CT HEAD", "mode", "html_file",
                "done_by", "rad1@x.example", "timestamp", Timestamp.now(), "isEdited", 0)));
        return fields;
    }
}
