/*
 * Checks report printing through the running server. One test makes sure a CUPS scheduler and a
 * cups-pdf queue named PDF exist, then delivers a tele report and waits for its PDF. It confirms
 * that /printers lists the queue and that /print-report produces a PDF file in a cups-pdf output
 * folder. The other test checks the refusal messages for a report with no PDF and for an unknown
 * printer. Both tests go through the print helper, which posts to /print-report/{id} and reads
 * back a JSON map.
 */
package com.obridex.pacs.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obridex.pacs.entities.Report;
import com.obridex.pacs.entities.Study;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.core.ParameterizedTypeReference;

/**
 * Prints on CUPS' cups-pdf virtual printer "PDF"; starts cupsd and adds the queue when they are
 * missing (CUPS, cups-bsd's lpr and printer-driver-cups-pdf must be installed).
 */
class ReportPrintingTest extends ReportTestBase {

    /**
     * cups-pdf may write to the user's PDF folder or to its anonymous spool folder, so both are
     * searched; for a folder that does not exist, listFiles returns null and it is filtered out.
     */
    static final List<Path> OUTPUT = List.of(Path.of(System.getProperty("user.home"), "PDF"),
            Path.of("/var/spool/cups-pdf/ANONYMOUS"));

    @Test
    void aReportPdfPrintsOnTheCupsPdfPrinter() throws Exception {
        // Starts cupsd only when lpstat -r does not report the scheduler running, then polls up to
        // 20 times at half-second steps (about 10 s). It then adds and enables the PDF queue if
        // lpstat -p cannot find it; the exit status asserted is that of the last command, lpstat
        // or lpadmin.
        assertEquals(0, run("sh", "-c", "lpstat -r | grep -q 'is running' || cupsd; "
                + "for i in $(seq 20); do lpstat -r | grep -q 'is running' && break; sleep 0.5; done; "
                + "lpstat -p PDF || lpadmin -p PDF -v cups-pdf:/ -E -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd"));
        Study study = study("1.2.826.63.1", "S63");
        // No radiologist is given; awaitReports also waits for the PDF, since it requires every
        // html_file report to have a PDF link.
        deliver(keys("1.2.826.63.1", "FB-63"), "PRINT CHECK", null, new Date(), "<p>Printed findings</p>");
        Report report = awaitReports(study.getId(), 1).get(0);

        Map<String, Object> printers = http().get().uri("/printers").retrieve()
                .body(new ParameterizedTypeReference<Map<String, Object>>() {});
        assertTrue(((List<?>) printers.get("printers")).contains("PDF"), printers.toString());

        // The whole result map becomes the failure message, so a refusal shows its reason.
        Map<String, Object> result = print(report.getId(), "PDF");
        assertEquals(Boolean.TRUE, result.get("ok"), result.toString());
        // Polls for a non-empty file whose name holds the report name, its space turned into an
        // underscore, joined to the study id; the length check skips a file that exists but has
        // not been written yet.
        Path printed = await(() -> OUTPUT.stream().map(Path::toFile).map(File::listFiles).filter(Objects::nonNull)
                .flatMap(Arrays::stream).filter(f -> f.getName().contains("PRINT_CHECK-S63") && f.length() > 0)
                .map(File::toPath).findFirst().orElse(null));
        // ISO-8859-1 maps every byte to a character, so the binary PDF reads as a string without
        // decoding errors and its header can be checked.
        assertTrue(Files.readString(printed, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        // Removing the file keeps a later run from matching this run's output.
        Files.delete(printed);
    }

    /**
     * Both refusals answer with a message; only the unknown-printer case is also checked for ok
     * false.
     */
    @Test
    void aReportWithoutPdfOrAnUnknownPrinterIsRefusedWithAMessage() throws Exception {
        Study study = study("1.2.826.64.1", "S64");
        // Saved straight to the repository with only a docx link, so this report has no PDF, and
        // it is printed with no printer parameter.
        Report noPdf = reportRepo.save(new Report(study, "", new Date(), "report/x.docx", true, "docx_file"));
        assertEquals("This report has no PDF yet.", print(noPdf.getId(), null).get("message"));

        deliver(keys("1.2.826.64.1", "FB-64"), "CT HEAD", null, new Date(), "<p>x</p>");
        // Waits for the delivered report to get its PDF link, so the refusal that follows can only
        // come from the printer name.
        Report withPdf = await(() -> reportRepo.findAllByStudyId(study.getId()).stream()
                .filter(r -> r.getPdfFileLink() != null).findFirst().orElse(null));
        Map<String, Object> result = print(withPdf.getId(), "NoSuchPrinter");
        assertEquals(false, result.get("ok"));
        assertEquals("Printer \"NoSuchPrinter\" is not installed on the PACS Ace PC.", result.get("message"));
    }

    private Map<String, Object> print(long id, String printer) {
        // Optional.ofNullable makes queryParamIfPresent leave the printer parameter out when it is
        // null.
        return http().post().uri(b -> b.path("/print-report/" + id).queryParamIfPresent("printer",
                Optional.ofNullable(printer)).build()).retrieve()
                .body(new ParameterizedTypeReference<Map<String, Object>>() {});
    }
}
