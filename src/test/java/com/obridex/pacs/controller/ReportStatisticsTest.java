/*
 * Checks the report statistics exports against tele reports delivered for one study. Each delivery
 * is awaited before the next, and one report's status is toggled before anything is read. The
 * monthly workbook from /ereport is fetched in its month form and in its start-end form, and both
 * must read the same. After that, the console's radiologist list, its JSON stats and its Excel
 * export filtered by radiologist are checked. A second test makes sure a study whose modality is
 * null still appears in the monthly workbook.
 */
package com.obridex.pacs.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obridex.pacs.entities.Report;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.entities.StudyOnlineInfo;
import com.obridex.pacs.repo.StudyOnlineInfoRepository;

import java.io.ByteArrayInputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

class ReportStatisticsTest extends ReportTestBase {

    /**
     * Radiologist key used as each report's done-by value and as the filter in the export URLs and
     * JSON.
     */
    static final String RAD = "stats.rad@example.com";
    /**
     * The console JSON is left without its closing brace, so callers either close it or add a
     * radiologist field and then close it.
     */
    static final String RANGE = "{\"startDate\":\"2023-05-10\",\"endDate\":\"2023-05-10\"";

    @Autowired
    StudyOnlineInfoRepository studyOnlineInfoRepository;

    @Test
    void theMonthlyWorkbookAndTheReportConsoleCountTheReportsInRange() throws Exception {
        Study study = study("1.2.826.65.1", "S65");
        // An online-info row that shares the study's id supplies the history text the Details
        // sheet is expected to show in its eleventh column.
        StudyOnlineInfo online = new StudyOnlineInfo();
        online.setId(study.getId());
        online.setHistory("fall from bike");
        studyOnlineInfoRepository.save(online);
        radiologist(RAD, "Dr Stats Rad");
        deliver(keys("1.2.826.65.1", "FB-65A"), "CT HEAD", RAD, at(2023, 5, 10, 10), "<p>head</p>");
        // Waiting after each delivery means the list taken after the second delivery holds exactly
        // the two reports on the range day; the third, a month later, is there to be left out of
        // the counts.
        awaitReports(study.getId(), 1);
        deliver(keys("1.2.826.65.1", "FB-65B"), "CT CHEST", RAD, at(2023, 5, 10, 11), "<p>chest</p>");
        List<Report> reports = awaitReports(study.getId(), 2);
        deliver(keys("1.2.826.65.1", "FB-65C"), "CT SPINE", RAD, at(2023, 6, 1, 10), "<p>out of range</p>");
        awaitReports(study.getId(), 3);
        // Toggling the second report's status is what yields one approved and one rejected report
        // in the console stats.
        http().get().uri("/tooglereportstatus/" + reports.get(1).getId()).retrieve().toBodilessEntity();

        // The monthly export is requested twice: by year and month with filler x segments, and
        // with zero year and month plus an explicit first-to-last-day range. Both must produce the
        // same sheets.
        for (String range : List.of("2023/5/" + RAD + "/x/x", "0/0/" + RAD + "/2023-05-01/2023-05-31")) {
            try (XSSFWorkbook wb = xlsx(http().get().uri("/ereport/" + range).retrieve().toEntity(byte[].class))) {
                Sheet summary = wb.getSheet("Summary");
                // The Summary is expected to count two reports in range, show a count of one two
                // rows lower, and name the head CT in its report list.
                assertEquals(2, summary.getRow(4).getCell(4).getNumericCellValue());
                assertEquals(1, summary.getRow(6).getCell(4).getNumericCellValue());
                assertEquals("CT HEAD", summary.getRow(8).getCell(3).getStringCellValue());
                Sheet details = wb.getSheet("Details");
                assertEquals("S65", details.getRow(1).getCell(0).getStringCellValue());
                assertEquals(2, details.getRow(1).getCell(6).getNumericCellValue());
                assertEquals("fall from bike", details.getRow(1).getCell(10).getStringCellValue());
                // getLastRowNum is zero-based, so 2 means three rows in all, the header included.
                assertEquals(2, details.getLastRowNum());
            }
        }

        // The radiologist list returns e-mail and name pairs, and the one saved above must be
        // among them.
        assertTrue(http().get().uri("/radiology-report-console/radiologists").retrieve().body(List.class)
                .contains(Map.of("email", RAD, "name", "Dr Stats Rad")));
        Map<String, Object> console = http().post().uri("/radiology-report-console")
                .contentType(MediaType.APPLICATION_JSON).body(RANGE + "}").retrieve()
                .body(new ParameterizedTypeReference<Map<String, Object>>() {});
        Map<?, ?> stats = (Map<?, ?>) console.get("stats");
        // Expected counts: both delivered in-range reports are tele, none are local, two in total,
        // split one approved and one rejected by the toggle.
        assertEquals(List.of(1, 1, 2, 0, 2), List.of(stats.get("approved"), stats.get("rejected"), stats.get("tele"),
                stats.get("local"), stats.get("total")));
        assertEquals("Dr Stats Rad", ((Map<?, ?>) ((List<?>) console.get("rows")).get(0)).get("doneByName"));

        ResponseEntity<byte[]> excel = http().post().uri("/radiology-report-console-excel")
                .contentType(MediaType.APPLICATION_JSON).body(RANGE + ",\"radiologist\":\"" + RAD + "\"}").retrieve()
                .toEntity(byte[].class);
        // The download name must end with the radiologist's name with its spaces removed, then the
        // range's start and end, each written as day, month and year without separators.
        assertTrue(excel.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)
                .endsWith("_PuruRadioStats_DrStatsRad_10052023_10052023.xlsx\""));
        try (XSSFWorkbook wb = xlsx(excel)) {
            Sheet summary = wb.getSheet("Summary");
            // With the radiologist filter, the summary holds a table headed Report Name whose
            // first row names the head CT with a count of one.
            assertEquals(1, summary.getRow(4).getCell(2).getNumericCellValue());
            assertEquals("Report Name", summary.getRow(5).getCell(8).getStringCellValue());
            assertEquals("CT HEAD", summary.getRow(6).getCell(8).getStringCellValue());
            assertEquals(1, summary.getRow(6).getCell(9).getNumericCellValue());
            Sheet details = wb.getSheet("CT Report Details");
            // The CT details sheet has two data rows, one Not Accepted and the next Accepted,
            // matching the toggle.
            assertEquals(2, details.getLastRowNum());
            assertEquals("Not Accepted", details.getRow(1).getCell(8).getStringCellValue());
            assertEquals("Accepted", details.getRow(2).getCell(8).getStringCellValue());
        }
    }

    @Test
    void aReportOfAStudyWithNoModalityIsStillCountedInTheMonthlyWorkbook() throws Exception {
        Study study = study("1.2.826.68.1", "S68");
        // The modality is cleared and saved before the report arrives, so the workbook query meets
        // a study without one.
        study.setModality(null);
        studyRepo.save(study);
        StudyOnlineInfo online = new StudyOnlineInfo();
        online.setId(study.getId());
        studyOnlineInfoRepository.save(online);
        deliver(keys("1.2.826.68.1", "FB-68A"), "HAND", RAD, at(2023, 7, 10, 10), "<p>hand</p>");
        awaitReports(study.getId(), 1);

        // Only the study id in the first data row of Details is checked, because its presence is
        // the point.
        try (XSSFWorkbook wb = xlsx(http().get().uri("/ereport/2023/7/" + RAD + "/x/x").retrieve().toEntity(byte[].class))) {
            assertEquals("S68", wb.getSheet("Details").getRow(1).getCell(0).getStringCellValue());
        }
    }

    /**
     * Reads the whole response body as an xlsx workbook; callers close it with try-with-resources.
     */
    private static XSSFWorkbook xlsx(ResponseEntity<byte[]> response) throws Exception {
        return new XSSFWorkbook(new ByteArrayInputStream(response.getBody()));
    }

    /**
     * Builds a local date-time in the JVM's default zone; the server runs in this JVM, so an hour
     * such as 10 stays on the intended calendar day when the exports group by date.
     */
    private static Date at(int year, int month, int day, int hour) {
        return Date.from(LocalDateTime.of(year, month, day, hour, 0).atZone(ZoneId.systemDefault()).toInstant());
    }
}
