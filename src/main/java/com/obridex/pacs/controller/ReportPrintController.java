/*
 * Lists the printers visible to the backend JVM and prints a stored report PDF on one of them. The
 * PDF path is the report directory fixed at construction plus the report's stored pdf link.
 * printReport checks, in order, that the report has a link, that the file exists and that a
 * printer resolves. It then loads the PDF with PDFBox and sends it as one print job. Every failure
 * goes back through fail with ok=false.
 */
package com.obridex.pacs.controller;

import com.obridex.pacs.entities.Report;
import com.obridex.pacs.repo.ReportRepo;
import com.obridex.pacs.services.VariableFactoryService;

import java.awt.print.PrinterJob;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaSizeName;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Prints a report's PDF on a printer installed on the PC running the backend: the requested
 * printer when one is named, otherwise the system default printer.
 */
@RestController
public class ReportPrintController {
	private static final Logger LOG = LoggerFactory.getLogger(ReportPrintController.class);

	private final ReportRepo reportRepo;
	private final String pdfReportDir;

	public ReportPrintController(ReportRepo reportRepo, VariableFactoryService variableFactoryService) {
		this.reportRepo = reportRepo;
		// Computed once from the storage directory. The report's pdf link is appended to it as
		// stored, with no separator added.
		this.pdfReportDir = variableFactoryService.getStorageDir() + "/reports/pdf";
	}

	/** The printers installed on this PC and the default one. */
	public record PrinterList(List<String> printers, String defaultPrinter) {}

	/** The outcome of a print job. {@code printer} is the one actually used (or attempted). */
	public record PrintResult(boolean ok, String printer, String message) {}

	@GetMapping("/printers")
	public PrinterList printers() {
		// Passing null for both flavor and attributes asks for every installed print service. The
		// names are sorted case-insensitively.
		List<String> names = Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null))
				.map(PrintService::getName).sorted(String.CASE_INSENSITIVE_ORDER).toList();
		PrintService def = PrintServiceLookup.lookupDefaultPrintService();
		return new PrinterList(names, def == null ? null : def.getName());
	}

	@PostMapping("/print-report/{id}")
	public ResponseEntity<PrintResult> printReport(@PathVariable Long id,
			@RequestParam(required = false) String printer,
			@RequestParam(defaultValue = "1") int copies) {
		Report report = reportRepo.findById(id).orElse(null);
		if (report == null || report.getPdfFileLink() == null || report.getPdfFileLink().isBlank()) {
			return fail(printer, "This report has no PDF yet.");
		}
		File pdf = new File(pdfReportDir + report.getPdfFileLink());
		if (!pdf.isFile()) {
			return fail(printer, "The report PDF was not found on the PACS Ace PC.");
		}
		// A null or blank printer name resolves to the system default, and the message below tells
		// the two failure cases apart.
		PrintService service = findPrinter(printer);
		if (service == null) {
			return fail(printer, printer == null || printer.isBlank()
					? "No default printer is set on the PACS Ace PC."
					: "Printer \"" + printer + "\" is not installed on the PACS Ace PC.");
		}

		// try-with-resources closes the PDF once the job returns or throws. The catch covers both
		// load and print errors and reports the printer that was tried.
		try (PDDocument doc = PDDocument.load(pdf)) {
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPrintService(service);
			job.setJobName(pdf.getName());
			job.setPageable(new PDFPageable(doc));

			// Request A4 paper explicitly; copies are clamped to 1..10.
			PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
			attrs.add(MediaSizeName.ISO_A4);
			// For example, copies=0 becomes 1 and copies=25 becomes 10.
			attrs.add(new Copies(Math.max(1, Math.min(copies, 10))));
			attrs.add(new JobName(pdf.getName(), null));
			job.print(attrs);

			LOG.info("Printed report {} ({}) on {}", id, pdf.getName(), service.getName());
			return ResponseEntity.ok(new PrintResult(true, service.getName(),
					"Sent to " + service.getName()));
		} catch (Exception e) {
			LOG.error("Printing report {} on {} failed", id, service.getName(), e);
			return fail(service.getName(), "Printing failed: " + e.getMessage());
		}
	}

	private static PrintService findPrinter(String name) {
		if (name == null || name.isBlank()) {
			return PrintServiceLookup.lookupDefaultPrintService();
		}
		// Matches the trimmed name case-insensitively and takes the first match, so " office
		// printer " finds a service named Office Printer; no match gives null.
		return Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null))
				.filter(s -> s.getName().equalsIgnoreCase(name.trim()))
				.findFirst().orElse(null);
	}

	// Failures are returned as HTTP 200 with ok=false and a message.
	private static ResponseEntity<PrintResult> fail(String printer, String message) {
		return ResponseEntity.ok(new PrintResult(false, printer, message));
	}
}
