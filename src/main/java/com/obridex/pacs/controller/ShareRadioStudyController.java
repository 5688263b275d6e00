/*
 * Exposes the share flow as REST endpoints, each of which unpacks a JSON body or a path variable
 * and hands the values to one of two services. The share service covers links, contacts,
 * instances, sending and resend, and the report service covers dated message history. Loose body
 * values are converted by small static helpers, so ids and counts may arrive as JSON numbers or as
 * strings. Argument and state errors from any handler become HTTP 400 carrying the exception
 * message. Every other exception is logged and answered with HTTP 502.
 */
package com.obridex.pacs.controller;

import com.obridex.pacs.entities.ShareContact;
import com.obridex.pacs.entities.ShareMessage;
import com.obridex.pacs.services.ShareMessageReportService;
import com.obridex.pacs.services.ShareRadioStudyService;

import java.time.LocalDate;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Orchestrates the share flow on the local server: create/manage links, maintain the
 * consultant contact book, list a study's instances for selection, dispatch the patient link
 * or the chosen DICOM images to the patient and the consultants (WhatsApp and/or
 * email), and report message history. */
@RestController
@RequestMapping("/share-radio-study")
public class ShareRadioStudyController {

	private static final Logger LOG = LoggerFactory.getLogger(ShareRadioStudyController.class);

	private final ShareRadioStudyService service;
	private final ShareMessageReportService report;

	public ShareRadioStudyController(ShareRadioStudyService service, ShareMessageReportService report) {
		this.service = service;
		this.report = report;
	}

	@PostMapping
	public Map<String, Object> create(@RequestBody Map<String, Object> body) throws Exception {
		// A missing or blank expiryHours falls back to 72 and maxViews to 10. studyId is required,
		// and its absence raises an error that becomes a 400. patientPhone may be null.
		return service.createShareLink(
				asLong(body.get("studyId")),
				asInt(body.get("expiryHours"), 72),
				asInt(body.get("maxViews"), 10),
				asString(body.get("patientPhone")));
	}

	@GetMapping("/study/{studyId}")
	public List<Map<String, Object>> links(@PathVariable Long studyId) {
		return service.linksForStudy(studyId);
	}

	@GetMapping("/hold/{id}")
	public Map<String, Object> hold(@PathVariable Long id) throws Exception {
		// Hold and resume share one service call and differ only in the active flag they pass,
		// false here and true below.
		return service.setActive(id, false);
	}

	@GetMapping("/resume/{id}")
	public Map<String, Object> resume(@PathVariable Long id) throws Exception {
		return service.setActive(id, true);
	}

	@GetMapping("/delete/{id}")
	public Map<String, Object> delete(@PathVariable Long id) throws Exception {
		service.delete(id);
		// The body is a fixed confirmation; a failure inside the delete reaches one of the
		// exception handlers instead.
		return Map.of("deleted", true);
	}

	@PostMapping("/update-phone")
	public Map<String, Object> updatePhone(@RequestBody Map<String, Object> body) throws Exception {
		return service.updatePhone(asLong(body.get("studyId")), asString(body.get("phone")));
	}

	@PostMapping("/update-email")
	public Map<String, Object> updateEmail(@RequestBody Map<String, Object> body) {
		return service.updateEmail(asLong(body.get("studyId")), asString(body.get("email")));
	}

	@GetMapping("/upload-status/{studyId}")
	public Map<String, Object> uploadStatus(@PathVariable Long studyId) {
		return service.uploadStatus(studyId);
	}

	@PostMapping("/send-whatsapp")
	public Map<String, Object> sendWhatsapp(@RequestBody Map<String, Object> body) throws Exception {
		return service.sendPatientLink(asLong(body.get("shareId")), asString(body.get("phone")));
	}

	@PostMapping("/send-email")
	public Map<String, Object> sendEmail(@RequestBody Map<String, Object> body) throws Exception {
		return service.sendPatientLinkEmail(asLong(body.get("shareId")), asString(body.get("email")));
	}

	@PostMapping("/send-to-consultants")
	public List<Map<String, Object>> sendToConsultants(@RequestBody Map<String, Object> body) throws Exception {
		// The consultants list is passed on as a raw List without checking its elements. When
		// channels is absent, sending uses WhatsApp alone.
		return service.sendToConsultants(
				asLong(body.get("shareId")),
				(List) body.get("consultants"),
				channels(body.get("channels")));
	}

	@GetMapping("/contacts")
	public List<ShareContact> contacts() {
		return service.contacts();
	}

	@DeleteMapping("/contacts/{id}")
	public Map<String, Object> deleteContact(@PathVariable Long id) {
		service.deleteContact(id);
		return Map.of("deleted", true);
	}

	@GetMapping("/list-instances/{studyId}")
	public List<Map<String, Object>> listInstances(@PathVariable Long studyId) {
		return service.listInstances(studyId);
	}

	@PostMapping("/send-image-whatsapp")
	public List<Map<String, Object>> sendImages(@RequestBody Map<String, Object> body) throws Exception {
		// Only studyId is converted; the phones and instances lists go to the service exactly as
		// they came in the body.
		return service.sendImages(asLong(body.get("studyId")),
				(List) body.get("phones"),
				(List) body.get("instances"));
	}

	@PostMapping("/send-image-email")
	public List<Map<String, Object>> sendImagesEmail(@RequestBody Map<String, Object> body) throws Exception {
		return service.sendImagesEmail(asLong(body.get("studyId")),
				(List) body.get("emails"),
				(List) body.get("instances"));
	}

	@GetMapping("/messages/{studyId}")
	public List<Map<String, Object>> messages(@PathVariable Long studyId) {
		return service.messages(studyId);
	}

	@PostMapping("/messages/{id}/resend")
	public Map<String, Object> resend(@PathVariable Long id) throws Exception {
		return service.resend(id);
	}

	@GetMapping("/message-report")
	public List<Map<String, Object>> messageReport(@RequestParam String from, @RequestParam String to) {
		// Both dates must be ISO yyyy-MM-dd. A malformed date throws DateTimeParseException, which
		// is not an IllegalArgumentException, so it falls to the 502 handler rather than the 400
		// one.
		return report.rows(LocalDate.parse(from), LocalDate.parse(to));
	}

	@GetMapping("/message-report/excel")
	public ResponseEntity<byte[]> messageReportExcel(@RequestParam String from,
	                                                 @RequestParam String to) throws Exception {
		byte[] file = report.excel(LocalDate.parse(from), LocalDate.parse(to));
		// The download name is built from the raw request strings, giving
		// messages-<from>-to-<to>.xlsx, with the spreadsheet media type so browsers save it as an
		// Excel file.
		return ResponseEntity.ok()
				.header(HttpHeaders.CONTENT_DISPOSITION,
						"attachment; filename=\"messages-" + from + "-to-" + to + ".xlsx\"")
				.contentType(MediaType.parseMediaType(
						"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
				.body(file);
	}

	/**
	 * NumberFormatException from the parse helpers is a subclass of IllegalArgumentException, so
	 * malformed ids or counts also end here as a 400.
	 */
	@ExceptionHandler({IllegalArgumentException.class, IllegalStateException.class})
	public ResponseEntity<Map<String, Object>> badRequest(RuntimeException e) {
		return ResponseEntity.badRequest().body(Map.of("message", e.getMessage()));
	}

	@ExceptionHandler(Exception.class)
	public ResponseEntity<Map<String, Object>> failed(Exception e) {
		LOG.warn("Share request failed", e);
		// Some exceptions carry no message. The class simple name stands in so the map value is
		// never null, which Map.of would reject.
		String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
		return ResponseEntity.status(502).body(Map.of("message", "Could not reach Acme cloud: " + msg));
	}

	/**
	 * Upper-cases each name before matching, so ["whatsapp","WhatsApp"] yields the single constant
	 * WHATSAPP because the set drops duplicates. An empty list yields an empty set, while a null
	 * value gives the WhatsApp default.
	 */
	private static java.util.Set<ShareMessage.Channel> channels(Object o) {
		if (o == null) {
			return Set.of(ShareMessage.Channel.WHATSAPP);
		}
		EnumSet<ShareMessage.Channel> out = EnumSet.noneOf(ShareMessage.Channel.class);
		for (Object c : (List<?>) o) {
			try {
				// valueOf's own exception is replaced with one that names the unmatched value, so
				// the 400 body tells the client which channel was wrong.
				out.add(ShareMessage.Channel.valueOf(String.valueOf(c).toUpperCase()));
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("Unknown channel: " + c);
			}
		}
		return out;
	}

	/**
	 * Numbers and numeric strings both go through their string form. A JSON value such as 5.0
	 * becomes "5.0", fails Long parsing and ends as a 400.
	 */
	private static Long asLong(Object o) {
		if (o == null) {
			throw new IllegalArgumentException("Missing id");
		}
		return Long.valueOf(String.valueOf(o));
	}

	private static int asInt(Object o, int dflt) {
		// Null or blank yields the default. Anything else must parse as an int, so "abc" throws
		// NumberFormatException and ends as a 400.
		return o == null || String.valueOf(o).isBlank() ? dflt : Integer.parseInt(String.valueOf(o));
	}

	private static String asString(Object o) {
		// Keeps null as null rather than the text "null" that String.valueOf would produce.
		return o == null ? null : String.valueOf(o);
	}
}
