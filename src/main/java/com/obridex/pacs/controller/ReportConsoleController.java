package com.obridex.pacs.controller;

import com.obridex.pacs.dto.RadiologyAuditFilterDTO;
import com.obridex.pacs.dto.RadiologyAuditResponseDTO;
import com.obridex.pacs.dto.RadiologyAuditRowDTO;
import com.obridex.pacs.dto.RadiologyAuditStatsDTO;
import com.obridex.pacs.dto.ReportConsoleRadiologistDTO;
import com.obridex.pacs.dto.ReportConsoleStatus;
import com.obridex.pacs.entities.OnlineUser;
import com.obridex.pacs.repo.OnlineUserRepository;
import com.obridex.pacs.repo.ReportRepo;
import com.obridex.pacs.services.ExcelReportService;

import java.io.IOException;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Radiology Report Console — the endpoints behind the Radiology Audit screen.
 *
 * <ul>
 *   <li>{@code POST /radiology-report-console} — returns the rows for the table
 *       plus the totals card. Body: {@link RadiologyAuditFilterDTO}.</li>
 *   <li>{@code POST /radiology-report-console-excel} — returns the matching
 *       rows as an Excel download.</li>
 * </ul>
 *
 * <p>Filters (date range, radiologist, status) are applied in memory over a single query of
 * the raw rows between the dates (see {@link ReportRepo#findAuditRowsBetween}); the Excel
 * export applies the same date and radiologist filters but ignores the status filter.</p>
 *
 * <p>Radiologist is stored on the report as the email of the user, so the selectable
 * radiologists come from the OnlineUser master (those with the radiologist role, with an
 * email) and each row's name/email is filled from the same master for display.</p>
 */
@RestController
@CrossOrigin
public class ReportConsoleController {
	private static final Logger LOG = LoggerFactory.getLogger(ReportConsoleController.class);

	private final ReportRepo reportRepo;
	private final OnlineUserRepository onlineUserRepository;
	private final ExcelReportService excelReportService;

	public ReportConsoleController(
			ReportRepo reportRepo,
			OnlineUserRepository onlineUserRepository,
			ExcelReportService excelReportService) {
		this.reportRepo = reportRepo;
		this.onlineUserRepository = onlineUserRepository;
		this.excelReportService = excelReportService;
	}

	/** The Radiologist auto-suggest source: users with the radiologist role and an email. */
	@GetMapping("/radiology-report-console/radiologists")
	public List<ReportConsoleRadiologistDTO> listRadiologistsForConsole() {
		// Loads every user and filters in memory. Results are sorted case-insensitively by name,
		// falling back to the prettified email.
		return onlineUserRepository.findAll().stream()
				.filter(OnlineUser::isRadiologist)
				.filter(u -> u.getEmail() != null && !u.getEmail().isBlank())
				.map(ReportConsoleRadiologistDTO::from)
				.sorted(Comparator.comparing(
						d -> displayName(d.getName(), d.getEmail()),
						String.CASE_INSENSITIVE_ORDER))
				.toList();
	}

	/** The table rows for the filter and the totals card. */
	@PostMapping("/radiology-report-console")
	public RadiologyAuditResponseDTO getRadiologyReportConsole(@RequestBody RadiologyAuditFilterDTO filter) {
		// Must run before the dates are read, so the query uses the values it sets.
		filter.recalculateDates();

		List<RadiologyAuditRowDTO> rows =
				reportRepo.findAuditRowsBetween(filter.getStartDate(), filter.getEndDate());
		// Filtering happens before enrichment and stats, so the lookups and the totals card cover
		// only the rows shown.
		rows = applyFilters(rows, filter, true);
		enrichFromOnlineUsers(rows);

		RadiologyAuditResponseDTO response = new RadiologyAuditResponseDTO();
		response.setRows(rows);
		response.setStats(computeStats(rows));
		return response;
	}

	/** The Excel export of the filtered rows, without the status filter. */
	@PostMapping("/radiology-report-console-excel")
	public ResponseEntity<InputStreamResource> getRadiologyReportConsoleExcel(
			@RequestBody RadiologyAuditFilterDTO filter) throws IOException {
		filter.recalculateDates();

		List<RadiologyAuditRowDTO> rows =
				reportRepo.findAuditRowsBetween(filter.getStartDate(), filter.getEndDate());
		// false means the export keeps rows of every status.
		rows = applyFilters(rows, filter, false);
		// The email map is reused for the caption, so users are loaded only once here.
		Map<String, OnlineUser> users = enrichFromOnlineUsers(rows);

		return excelReportService.sendDicomReportStatsExcel(
				rows, filter.getStartDate(), filter.getEndDate(), radiologistLabel(filter, users));
	}

	/**
	 * Applies the status picker (skipped for the Excel export, which lists rows of every status)
	 * and the radiologist filter. The radiologist match is exact, case-insensitive, against
	 * the stored signing email.
	 */
	private List<RadiologyAuditRowDTO> applyFilters(
			List<RadiologyAuditRowDTO> rows, RadiologyAuditFilterDTO filter, boolean applyStatuses) {
		// null means no radiologist filter.
		String radiologist = filter.hasRadiologist() ? normalize(filter.getRadiologist()) : null;

		// A null or empty status list means all statuses, not none. The isEmpty check also guards
		// EnumSet.copyOf, which throws on an empty collection that is not an EnumSet.
		Set<ReportConsoleStatus> allowed = applyStatuses
				&& filter.getStatuses() != null && !filter.getStatuses().isEmpty()
				? EnumSet.copyOf(filter.getStatuses())
				: EnumSet.allOf(ReportConsoleStatus.class);

		return rows.stream()
				.filter(r -> r.getStatus() != null && allowed.contains(r.getStatus()))
				.filter(r -> radiologist == null || radiologist.equals(normalize(r.getDoneBy())))
				.toList();
	}

	/**
	 * Fills the signer name/email from the OnlineUser master (keyed by the stored email).
	 * A report signed by an email with no account falls back to an email-prettified name.
	 *
	 * @return the email-keyed lookup, reused for the radiologist caption in the export.
	 */
	private Map<String, OnlineUser> enrichFromOnlineUsers(List<RadiologyAuditRowDTO> rows) {
		Map<String, OnlineUser> byEmail = new HashMap<>();
		for (OnlineUser u : onlineUserRepository.findAll()) {
			// Users without an email cannot be matched. When two emails normalize to the same key,
			// the user listed later by findAll wins.
			if (u.getEmail() != null) {
				byEmail.put(normalize(u.getEmail()), u);
			}
		}
		int unresolved = 0;
		for (RadiologyAuditRowDTO r : rows) {
			final String raw = r.getDoneBy();
			// Rows with a null or blank done_by get no name or email.
			if (raw != null && !raw.isBlank()) {
				OnlineUser u = byEmail.get(normalize(raw));
				if (u != null) {
					r.setDoneByEmail(u.getEmail());
					r.setDoneByName(displayName(u.getName(), u.getEmail()));
				} else {
					unresolved++;
					// The raw value is kept as the email only when it contains "@". The name is
					// prettified either way, and that returns the trimmed raw value when there is
					// no "@".
					if (raw.contains("@")) {
						r.setDoneByEmail(raw.trim());
					}
					r.setDoneByName(prettifyEmail(raw));
				}
			}
		}
		if (unresolved > 0) {
			LOG.debug("Report Console: {} row(s) with a done_by not found in OnlineUser", unresolved);
		}
		return byEmail;
	}

	/** The radiologist caption for the Excel export, or null when no radiologist is filtered. */
	private String radiologistLabel(RadiologyAuditFilterDTO filter, Map<String, OnlineUser> users) {
		if (!filter.hasRadiologist()) {
			return null;
		}
		String r = filter.getRadiologist().trim();
		OnlineUser u = users.get(normalize(r));
		return u != null ? displayName(u.getName(), u.getEmail()) : prettifyEmail(r);
	}

	/** The approved/rejected/other counts plus the tele/local source split. */
	private RadiologyAuditStatsDTO computeStats(List<RadiologyAuditRowDTO> rows) {
		RadiologyAuditStatsDTO s = new RadiologyAuditStatsDTO();
		for (RadiologyAuditRowDTO r : rows) {
			if (r.getStatus() == ReportConsoleStatus.APPROVED) {
				s.setApproved(s.getApproved() + 1);
			} else if (r.getStatus() == ReportConsoleStatus.REJECTED) {
				s.setRejected(s.getRejected() + 1);
			} else {
				s.setOther(s.getOther() + 1);
			}
			if (RadiologyAuditRowDTO.SOURCE_TELE.equals(r.getSource())) {
				s.setTele(s.getTele() + 1);
			} else {
				s.setLocal(s.getLocal() + 1);
			}
		}
		s.setTotal(rows.size());
		return s;
	}

	/**
	 * Locale.ROOT keeps the lowercasing the same whatever the server locale is, e.g. Turkish
	 * dotted and dotless i. null becomes "".
	 */
	private static String normalize(String s) {
		return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
	}

	/** OnlineUser.name when set, otherwise a prettified form of the email local part. */
	private static String displayName(String name, String email) {
		return (name != null && !name.isBlank()) ? name.trim() : prettifyEmail(email);
	}

	/** "jane.doe@example.com" → "Jane Doe". Leading letters capitalised, . _ - as space. */
	private static String prettifyEmail(String raw) {
		if (raw == null) {
			return "";
		}
		String t = raw.trim();
		int at = t.indexOf('@');
		// No "@", or an empty local part: the trimmed input is returned unchanged, e.g. "@x.com".
		if (at <= 0) {
			return t;
		}
		StringBuilder out = new StringBuilder();
		// Runs of separators collapse into one space: "a__b-c" becomes "A B C". Only the first
		// letter is changed, so "mcDonald" becomes "McDonald".
		for (String w : t.substring(0, at).split("[._-]+")) {
			if (!w.isEmpty()) {
				if (!out.isEmpty()) {
					out.append(' ');
				}
				out.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
			}
		}
		return out.isEmpty() ? t : out.toString();
	}
}
