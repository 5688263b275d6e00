/*
 * Drives the study REST endpoints over real HTTP against the server on its local test port.
 * Studies are either received through DICOM or built directly with DicomEntityDBService. Answers
 * are read as untyped maps or raw strings, so short field names such as b, s, i and l are checked
 * exactly as sent. Several tests then read the repositories to confirm the endpoint changed stored
 * rows. The client from http never throws on error statuses, which lets the error test compare 400
 * and 500 codes directly.
 */
package com.obridex.pacs.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obridex.PacsTestBase;
import com.obridex.pacs.Utils.PuruPacsConstant.DICOMUploadStatus;
import com.obridex.pacs.entities.InstanceToBeUploaded;
import com.obridex.pacs.entities.Report;
import com.obridex.pacs.entities.Series;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.entities.StudyOnlineInfo;
import com.obridex.pacs.repo.InstanceToBeUploadedRepository;
import com.obridex.pacs.repo.ReportRepo;
import com.obridex.pacs.repo.SeriesRepo;
import com.obridex.pacs.repo.StudyOnlineInfoRepository;
import com.obridex.pacs.repo.StudyRepo;
import com.obridex.pacs.server.DicomReader;
import com.obridex.pacs.services.DicomEntityDBService;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.web.client.RestClient;

class StudyEndpointsTest extends PacsTestBase {

    @LocalServerPort
    int port;

    @Autowired
    StudyRepo studyRepo;

    @Autowired
    SeriesRepo seriesRepo;

    @Autowired
    InstanceToBeUploadedRepository uploads;

    @Autowired
    StudyOnlineInfoRepository onlineInfos;

    @Autowired
    ReportRepo reportRepo;

    @Autowired
    DicomEntityDBService dicomEntityDBService;

    @TempDir
    Path tmp;

    /**
     * The status handler matches every status and does nothing, so 4xx and 5xx answers return
     * normally instead of throwing. A new client is built on each call.
     */
    private RestClient http() {
        return RestClient.builder().baseUrl("http://localhost:" + port).defaultStatusHandler(s -> true, (q, r) -> { }).build();
    }

    /**
     * The JSON body becomes an untyped map, so small JSON numbers arrive as Integer. This is why
     * the assertions compare them with int literals.
     */
    private Map<?, ?> get(String path) {
        return http().get().uri(path).retrieve().body(Map.class);
    }

    /**
     * Drops the body and returns only the numeric HTTP status, which the error test needs.
     */
    private int status(String path) {
        return http().get().uri(path).retrieve().toBodilessEntity().getStatusCode().value();
    }

    @Test
    void aReceivedStudyIsAnsweredByTheStudyEndpoints() throws Exception {
        // Study date 20240401 places the series under the /2024/0401/ path checked by the
        // temporary-series listing below.
        storescu(dicomFile(tmp, "P50", "Doe^Jo", "1.2.826.50.1", "S50", "1.2.826.50.1.1", "1.2.826.50.1.1.1", "CT", "20240401"));
        long id = await(() -> studyRepo.findByStudyInstanceUID("1.2.826.50.1")).getId();

        Map<?, ?> study = get("/getstudy/" + id);
        assertEquals("S50", study.get("studyID"));
        // The caret in the DICOM person name is answered as a space.
        assertEquals("Doe Jo", ((Map<?, ?>) study.get("patient")).get("name"));
        // The /p answer must contain the patient id and study id joined by an underscore, P50_S50.
        assertTrue(http().get().uri("/p").retrieve().body(String.class).contains("\"P50_S50\""));
        assertTrue(http().get().uri("/getalltempseries").retrieve().body(String.class)
                .contains("/2024/0401/1.2.826.50.1/1.2.826.50.1.1"));

        // In the request body, s is the new description and l is the study id. The answer's b
        // field is true on success, and the new description is then read back.
        Map<?, ?> updated = http().post().uri("/update-study-description").body(Map.of("s", "CT BRAIN", "l", id))
                .retrieve().body(Map.class);
        assertEquals(true, updated.get("b"));
        assertEquals("CT BRAIN", get("/getstudy/" + id).get("description"));

        // A freshly received study has no upload rows. The counters read zero, the current count's
        // s field is the string 0, and the instance list is an empty JSON array.
        assertEquals(0, get("/getstudyonlinestats/" + id).get("countTotal"));
        assertEquals("0", get("/getcurrentonlinecount/" + id).get("s"));
        assertEquals("[]", http().get().uri("/getonlineinstancebystudyid/" + id).retrieve().body(String.class));
        assertEquals("Yes, Robin it's working", http().get().uri("/test2").retrieve().body(String.class));
    }

    @Test
    void uploadCountersComeFromTheInstancesAndMarkFailures() throws Exception {
        // Built directly rather than received, so only the rows written by buildEntities exist
        // before the upload rows below.
        Study study = build("P51", "S51", "1.2.826.51.1");
        Series series = seriesRepo.findByStudy(study).get(0);
        series.setUploadNeeded(true);
        seriesRepo.save(series);
        // Two upload rows for the study: one UPLOADED with an upload time and one FAILED.
        InstanceToBeUploaded done = new InstanceToBeUploaded("/t51/1.dcm", study.getId());
        done.setStatus(DICOMUploadStatus.UPLOADED);
        done.setUploadTime(new Date());
        InstanceToBeUploaded failed = new InstanceToBeUploaded("/t51/2.dcm", study.getId());
        failed.setStatus(DICOMUploadStatus.FAILED);
        uploads.saveAll(List.of(done, failed));

        // Worked example: 1 uploaded of 2 rows gives uploadPercentage 50. The one FAILED row also
        // makes the stored study report errorInUpload as true.
        Map<?, ?> stats = get("/getstudyonlinestats/" + study.getId());
        assertEquals(1, stats.get("countUploaded"));
        assertEquals(1, stats.get("countFailed"));
        assertEquals(2, stats.get("countOnlineCount"));
        assertEquals(50, stats.get("uploadPercentage"));
        assertTrue(studyRepo.findById(study.getId()).get().getErrorInUpload());

        Map<?, ?> count = get("/getcurrentonlinecount/" + study.getId());
        // i and l are both 1, and s carries the total 2 as a string rather than a number.
        assertEquals(List.of(1, 1, "2"), List.of(count.get("i"), count.get("l"), count.get("s")));
        // The failed path is found both by study and status and by status alone.
        String failures = "/getonlineinstancebystudyidandstatus/" + study.getId() + "/FAILED";
        assertTrue(http().get().uri(failures).retrieve().body(String.class).contains("/t51/2.dcm"));
        assertTrue(http().get().uri("/getinstancebystatus/FAILED").retrieve().body(String.class).contains("/t51/2.dcm"));
        // only FAILED is answered; other statuses give an empty body
        assertNull(http().get().uri("/getinstancebystatus/UPLOADED").retrieve().body(String.class));
    }

    @Test
    void unknownIdsAndMissingRowsAnswerWithAnError() {
        // Unknown study ids answer 500, not 404. A status name outside DICOMUploadStatus answers
        // 400, and updating a missing study's description answers 500.
        assertEquals(500, status("/getstudy/999999"));
        assertEquals(500, status("/getstudyonlineinfo/999999"));
        assertEquals(400, status("/getinstancebystatus/NOT_A_STATUS"));
        int update = http().post().uri("/update-study-description").body(Map.of("s", "X", "l", 999999))
                .retrieve().toBodilessEntity().getStatusCode().value();
        assertEquals(500, update);
    }

    @Test
    void onlineInfoPublishedStudiesAndFillsAnswerFromTheirRows() throws Exception {
        Study study = build("P52", "S52", "1.2.826.52.1");
        // The online info row takes the study's id as its own id, and the endpoint returns the
        // row's fields.
        StudyOnlineInfo info = new StudyOnlineInfo();
        info.setId(study.getId());
        info.setReportingRadiologist("Dr Rao");
        onlineInfos.save(info);
        assertEquals("Dr Rao", get("/getstudyonlineinfo/" + study.getId()).get("reportingRadiologist"));

        // A study published to the doctor with no report names must appear in the
        // /studyreportingdone answer by its study id.
        study.setPublishedToDoctor(true);
        study.setReportNameList(null);
        studyRepo.save(study);
        assertTrue(http().get().uri("/studyreportingdone").retrieve().body(String.class).contains("\"S52\""));

        // A report with only its study set. After /fillreportname, the study's report-name list is
        // exactly CT HEAD.
        Report report = new Report();
        report.setStudy(study);
        report = reportRepo.save(report);
        assertTrue(http().get().uri("/fillreportname").retrieve().body(String.class).startsWith("Report names filled for"));
        assertEquals(List.of("CT HEAD"), List.of(studyRepo.findById(study.getId()).get().getReportNameList()));
        // A report with no report time gets the study's modified date, compared in milliseconds.
        http().get().uri("/fillReportNullReportTime").retrieve().toBodilessEntity();
        assertEquals(studyRepo.findById(study.getId()).get().getModifiedDate().getTime(),
                reportRepo.findById(report.getId()).get().getReportTime().getTime());
    }

    /**
     * Reads a generated CT file dated 20240402 and hands it to buildEntities with 2 and a series
     * path in the same date and UID layout. It returns the Study of the result.
     */
    private Study build(String patientId, String studyId, String studyUid) throws Exception {
        DicomReader reader = new DicomReader(dicomFile(tmp, patientId, "Roy^Al", studyUid, studyId, studyUid + ".1",
                studyUid + ".1.1", "CT", "20240402"));
        return dicomEntityDBService.buildEntities(reader, 2, "/2024/0402/" + studyUid + "/" + studyUid + ".1").getStudy();
    }
}
