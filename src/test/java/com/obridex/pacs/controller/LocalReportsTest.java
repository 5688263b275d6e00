/*
 * Covers the reports kept for a study. It checks delivered HTML reports and an uploaded DOCX, and
 * how they are listed and fetched. It checks regeneration, PDF and Word downloads, the valid flag
 * toggle, the report-name list and HTML cleaning. The study, radiologist and deliveries come from
 * ReportTestBase helpers, and awaitReports is used to wait until the study holds the given number
 * of reports before the endpoints are called. nameList and get wrap the JSON endpoints these tests
 * call repeatedly.
 */
package com.obridex.pacs.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obridex.pacs.entities.Report;
import com.obridex.pacs.entities.Study;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.junit.jupiter.api.Test;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

class LocalReportsTest extends ReportTestBase {

    /**
     * The sample has a style block, bold text, a &le; entity, an unclosed paragraph and a line
     * break, so each output format can be checked for decoded text.
     */
    static final String HTML = "<html><head><style>p{color:red}</style></head><body><p><b>CT HEAD</b></p>"
            + "<p>Midline shift &le; 2 mm.<br>No bleed.</body></html>";

    @Test
    void aStudyWithAQueuedAndAnUploadedReportListsServesRegeneratesAndDownloadsThem() throws Exception {
        storescu(dicomFile(tmp, "P61", "Rao^Anil", "1.2.826.61.1", "S61", "1.2.826.61.1.1", "1.2.826.61.1.1.1", "CT",
                "20240320"));
        Study study = await(() -> studyRepo.findByStudyInstanceUID("1.2.826.61.1"));
        // The radiologist's display name is what must later appear in the PDF.
        radiologist("jane.roe@example.com", "Dr Jane Roe");
        deliver(keys("1.2.826.61.1", "FB-61"), "CT HEAD", "jane.roe@example.com", new Date(), HTML);
        // The single delivered report's id is used for fetch, regenerate and download calls.
        long htmlId = awaitReports(study.getId(), 1).get(0).getId();

        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Overriding getFilename gives the part a file name, which a plain ByteArrayResource
        // lacks, so the multipart part is sent as a file upload.
        form.add("file", new ByteArrayResource("docx bytes".getBytes()) {
            @Override
            public String getFilename() {
                return "report.docx";
            }
        });
        // The form fields carry modality, patient id, study id, a free-text field and, as psid,
        // the study's database id.
        Map.of("m", "CT", "pid", "P61", "sid", "S61", "ph", "fall", "psid", study.getId().toString()).forEach(form::add);
        http().post().uri("/uploadreportdocx").contentType(MediaType.MULTIPART_FORM_DATA).body(form).retrieve()
                .toBodilessEntity();
        // The upload is stored under storage/report, named after the study UID with a .docx
        // ending, with its bytes unchanged.
        assertEquals("docx bytes", Files.readString(Path.of(variables.getStorageDir(), "report", "1.2.826.61.1.docx")));

        List<Map<String, Object>> listed = get("/getreportsbystudyid/" + study.getId());
        // Reports are listed with the delivered HTML report first and the uploaded DOCX second.
        assertEquals(List.of("html_file", "docx_file"), listed.stream().map(r -> r.get("mode")).toList());
        assertEquals(2, get("/getacceptedreports/" + study.getId()).size());
        Map<String, Object> html = http().get().uri("/getReportByID/" + htmlId).retrieve()
                .body(new ParameterizedTypeReference<Map<String, Object>>() {});
        assertTrue(html.get("text").toString().contains("Midline shift"));

        // Regenerating rebuilds the study's report files, after which the HTML report must have a
        // report time.
        http().get().uri("/regeneratereportfiles/" + study.getId()).retrieve().toBodilessEntity();
        Report regenerated = reportRepo.findById(htmlId).get();
        assertNotNull(regenerated.getReportTime());

        byte[] pdf = http().get().uri("/download-report/" + htmlId + "/pdf").retrieve().body(byte[].class);
        try (PDDocument doc = PDDocument.load(pdf)) {
            String text = new PDFTextStripper().getText(doc);
            // The DICOM name "Rao^Anil" appears with the caret replaced by a space.
            assertTrue(text.contains("Patient Name: Rao Anil"), text);
            // The &le; entity is rendered as the ≤ character in the PDF text.
            assertTrue(text.contains("Midline shift ≤ 2 mm."), text);
            assertTrue(text.contains("Dr Jane Roe"), text);
        }
        byte[] docx = http().get().uri("/download-report/" + htmlId + "/word").retrieve().body(byte[].class);
        WordprocessingMLPackage word = WordprocessingMLPackage.load(new ByteArrayInputStream(docx));
        // The Word download carries the report as an alternative-format part; the first such
        // part's bytes are read as UTF-8 text.
        String chunk = word.getParts().getParts().values().stream().filter(AlternativeFormatInputPart.class::isInstance)
                .map(p -> new String(((AlternativeFormatInputPart) p).getBytes(), StandardCharsets.UTF_8))
                .findFirst().orElseThrow();
        // Inside that part, ≤ is written as the numeric reference &#8804;.
        assertTrue(chunk.contains("Midline shift &#8804; 2 mm."), chunk);
    }

    @Test
    void togglingAReportLeavesOneValidPerNameAndTheNameListGrowsAndShrinks() throws Exception {
        Study study = study("1.2.826.62.1", "S62");
        deliver(keys("1.2.826.62.1", "FB-62A"), "CT HEAD", null, new Date(), "first");
        awaitReports(study.getId(), 1);
        deliver(keys("1.2.826.62.1", "FB-62B"), "CT HEAD", null, new Date(), "second");
        List<Report> both = awaitReports(study.getId(), 2);

        // Toggling A, then B, then A again must end with the first report valid and the second
        // not, so only one report per name stays valid.
        http().get().uri("/tooglereportstatus/" + both.get(0).getId()).retrieve().toBodilessEntity();
        http().get().uri("/tooglereportstatus/" + both.get(1).getId()).retrieve().toBodilessEntity();
        http().get().uri("/tooglereportstatus/" + both.get(0).getId()).retrieve().toBodilessEntity();
        List<Report> after = reportRepo.findAllByStudyId(study.getId());
        assertEquals(2, after.size());
        assertTrue(after.get(0).getValid());
        assertFalse(after.get(1).getValid());

        // Mode 1 adds a name, and "i" is the list size afterwards: the delivered CT HEAD plus CT
        // SPINE makes 2.
        assertEquals(2, nameList(1, study, "CT SPINE"));
        assertEquals(List.of("CT HEAD", "CT SPINE"), List.of(studyRepo.findById(study.getId()).get().getReportNameList()));
        // Mode -1 removes a name, leaving only CT SPINE.
        assertEquals(1, nameList(-1, study, "CT HEAD"));
        assertEquals(List.of("CT SPINE"), List.of(studyRepo.findById(study.getId()).get().getReportNameList()));
    }

    @Test
    void cleanHtmlCutsTheSampleReportDownToJasperTags() throws Exception {
        // /getcleanhtml reads sample_report.html from the working folder, so the test writes it
        // there and deletes it in finally.
        Path sample = Path.of("sample_report.html");
        Files.writeString(sample, "<h2>CT</h2><p>A &le; B<table><tr><td>x<td>y</table><script>x()</script>");
        try {
            // Expected trace: h2 becomes bold plus a break, the paragraph is closed, &le; becomes
            // &#8804;, table cells become space-separated text with breaks, and the script is
            // dropped.
            assertEquals("<b>CT</b><br/><p>A &#8804; B</p>x y <br/><br/>",
                    http().get().uri("/getcleanhtml").retrieve().body(String.class));
        } finally {
            Files.delete(sample);
        }
    }

    /**
     * Mode, id and name are URI template variables, so a name with spaces is encoded in the path.
     */
    private int nameList(int mode, Study study, String name) {
        Map<String, Object> r = http().get().uri("/updatereportnamelist/{m}/{id}/{n}", mode, study.getId(), name)
                .retrieve().body(new ParameterizedTypeReference<Map<String, Object>>() {});
        // The JSON number is read through Number because it may arrive as Integer or Long.
        return ((Number) r.get("i")).intValue();
    }

    private List<Map<String, Object>> get(String uri) {
        return http().get().uri(uri).retrieve().body(new ParameterizedTypeReference<List<Map<String, Object>>>() {});
    }
}
