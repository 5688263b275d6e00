/*
 * Covers reports whose keys match no single study. Such reports are parked as UnmatchedReport rows
 * found by fbDocId and listed by status, then attached to a chosen study or dismissed through the
 * unmatched-reports endpoints. The second test shows that keys leading to two different studies
 * park the report with a reason instead of choosing one.
 */
package com.obridex.pacs.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obridex.pacs.entities.Study;
import com.obridex.pacs.entities.UnmatchedReport;
import com.obridex.pacs.repo.UnmatchedReportRepository;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;

class UnmatchedReportsTest extends ReportTestBase {

    @Autowired
    UnmatchedReportRepository unmatchedReportRepository;

    @Test
    void aReportForNoKnownStudyIsListedThenAttachedAndAnotherDismissed() throws Exception {
        Study study = study("1.2.826.66.1", "S66");
        // Neither delivered study UID is the created study's, so both reports are parked and
        // listed as OPEN.
        deliver(keys("1.2.826.66.999", "FB-66A"), "CT HEAD", null, new Date(), "<p>lost report</p>");
        deliver(keys("1.2.826.66.998", "FB-66B"), "CT HEAD", null, new Date(), "<p>wrong report</p>");
        UnmatchedReport a = parked("FB-66A");
        UnmatchedReport b = parked("FB-66B");
        assertTrue(list("OPEN").containsAll(List.of("FB-66A", "FB-66B")));

        // Attaching makes the parked report the study's only report, named CT HEAD. The row
        // becomes ATTACHED and records the study id.
        assertEquals(true, post("/unmatched-reports/" + a.getId() + "/attach/" + study.getId()).get("b"));
        assertEquals("CT HEAD", awaitReports(study.getId(), 1).get(0).getName());
        assertEquals(true, post("/unmatched-reports/" + b.getId() + "/dismiss").get("b"));
        assertTrue(list("ATTACHED").contains("FB-66A"));
        assertTrue(list("DISMISSED").contains("FB-66B"));
        assertEquals(study.getId(), unmatchedReportRepository.findById(a.getId()).get().getAttachedStudyId());

        // A dismissed report can no longer be attached, and study id 0 is answered as not found.
        // Both refusals carry their message in s.
        assertEquals("Report is already DISMISSED",
                post("/unmatched-reports/" + b.getId() + "/attach/" + study.getId()).get("s"));
        assertEquals("Unmatched report or study not found", post("/unmatched-reports/" + a.getId() + "/attach/0").get("s"));
    }

    @Test
    void aReportWhoseKeysPointAtTwoStudiesIsParkedNotGuessed() throws Exception {
        study("1.2.826.67.1", "S67A");
        study("1.2.826.67.2", "S67B");
        // The study id names the first study while the accession number is set to a different
        // value. The report is parked with a reason beginning "Keys point at different studies".
        Study keys = keys(null, "FB-67");
        keys.setStudyID("S67A");
        keys.setAccessionNumber("ACC-S67B");
        deliver(keys, "CT HEAD", null, new Date(), "<p>which study?</p>");
        assertTrue(parked("FB-67").getReason().startsWith("Keys point at different studies"));
    }

    private UnmatchedReport parked(String fbDocId) throws Exception {
        // Waits until a parked row with the document id exists, then returns it.
        return await(() -> unmatchedReportRepository.findFirstByFbDocId(fbDocId).orElse(null));
    }

    /**
     * Keeps only the fbDocId of each row listed for the status, so tests compare document ids.
     */
    private List<Object> list(String status) {
        return http().get().uri("/unmatched-reports?status=" + status).retrieve()
                .body(new ParameterizedTypeReference<List<Map<String, Object>>>() {}).stream()
                .map(u -> u.get("fbDocId")).toList();
    }

    private Map<String, Object> post(String uri) {
        return http().post().uri(uri).retrieve().body(new ParameterizedTypeReference<Map<String, Object>>() {});
    }
}
