package com.obridex.pacs.services;

import com.obridex.pacs.dto.RadiologyAuditRowDTO;
import com.obridex.pacs.dto.ReportConsoleStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class ExcelReportService {

	private static final Logger LOG = LoggerFactory.getLogger(ExcelReportService.class);

	@Autowired private StudyService studyService;
	@Autowired
	private VariableFactoryService variableFactoryService;

	// #region Common Function

	public void generateAndPlaceHeader(Sheet sheet, CellStyle colHeaderStyle, int headerRowNum, String[] columnNames)
	{
		Row colHeaderRow = sheet.createRow(headerRowNum);
		int j = 0;
		for (String colNameString : columnNames)
		{
			Cell cell = colHeaderRow.createCell(j);
			cell.setCellValue(colNameString);
			cell.setCellStyle(colHeaderStyle);
			j++;
		}
	}

	public CellStyle getStyleForHeaders(Workbook workbook)
	{
		// CELL STYLE USED FOR COLUMN HEADER
		CellStyle colHeaderStyle = workbook.createCellStyle();
		colHeaderStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		XSSFFont font = ((XSSFWorkbook) workbook).createFont();
		font.setFontName("Arial");
		font.setBold(true);
		colHeaderStyle.setFont(font);

		return colHeaderStyle;
	}

	public CellStyle getStyleForDocumentTitle(Workbook workbook)
	{
		// CELL STYLE USED FOR COLUMN HEADER (Under the Title Bar)
		return workbook.createCellStyle();
	}

	public CellStyle getStyleForPOLabels(Workbook workbook)
	{
		// CELL STYLE USED FOR COLUMN HEADER (Under the Title Bar)
		CellStyle headerStyle = workbook.createCellStyle();

		XSSFFont font = ((XSSFWorkbook) workbook).createFont();
		font.setBold(true);
		headerStyle.setFont(font);

		return headerStyle;
	}

	public CellStyle getStyleForTitleBar(Workbook workbook)
	{
		// CELL STYLE USED FOR HEADER
		CellStyle headerStyle = workbook.createCellStyle();
		XSSFFont font = ((XSSFWorkbook) workbook).createFont();
		font.setFontHeightInPoints((short) 15);
		font.setBold(true);
		headerStyle.setFont(font);

		return headerStyle;
	}

	public void autosizeAllColumnOfSheet(Sheet sheet, int noOfHeaders)
	{
		// Auto-size the first noOfHeaders columns
		for (int i = 0; i < noOfHeaders; i++)
		{
			// Auto-sizing ignores merged cells (false), so only plain cell contents set the width.
			sheet.autoSizeColumn(i, false);
		}
	}

	public void createTextCell(CellStyle style, Row row, int colNo, String text)
	{
		Cell cell = row.createCell(colNo++);
		cell.setCellValue(text);
		cell.setCellStyle(style);
	}

	public void createDateCell(CellStyle style, Row row, int colNo, Date date)
	{
		Cell cell = row.createCell(colNo++);
		cell.setCellValue(date);
		cell.setCellStyle(style);
	}

	public void createNumberCell(CellStyle style, Row row, int colNo, double number)
	{
		Cell cell = row.createCell(colNo++);
		cell.setCellValue(number);
		cell.setCellStyle(style);
	}

	public CellStyle getStyleForTextCell(Workbook workbook)
	{
		return workbook.createCellStyle();
	}

	public CellStyle getStyleForTextHighlightCell(Workbook workbook)
	{
		// CELL STYLE USED FOR COLUMN HEADER
		CellStyle headerStyle = workbook.createCellStyle();
		headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());

		return headerStyle;
	}

	public CellStyle getStyleForDateCell(Workbook workbook, boolean highlight, boolean isTime)
	{
		CellStyle dateCellStyle = workbook.createCellStyle();

		CreationHelper createHelper = workbook.getCreationHelper();

		if (isTime)
		{
			// Minutes use "mm" directly after "h", so Excel reads them as minutes, not months.
			dateCellStyle.setDataFormat(createHelper.createDataFormat().getFormat("dd/mm/yy h:mm"));
		}
		else
		{
			// Built-in format 14 is Excel's short system date.
			short dateFormatCode = 14;
			dateCellStyle.setDataFormat(dateFormatCode);
		}

		if (highlight)
		{
			dateCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		}

		return dateCellStyle;
	}

	// #region SEND_EXCEL_FILE
	public ResponseEntity<InputStreamResource> sendDicomReportStatsExcel(List<RadiologyAuditRowDTO> rows, Date startDate, Date endDate,
			String radiologistLabel) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// The workbook is fully serialized and closed before the response is built, so the stream
		// handed to Spring is an in-memory byte copy.
		try (Workbook workbook = buildDicomReportStatsWorkbook(rows, startDate, endDate, radiologistLabel)) {
			workbook.write(bos);
		}

		ByteArrayInputStream in = new ByteArrayInputStream(bos.toByteArray());

		String fileName = buildStatsFileName(radiologistLabel, startDate, endDate) + ".xlsx";
		HttpHeaders headers = new HttpHeaders();
		// The file name is built only from letters, digits, underscores and the date digits, so it
		// needs no quoting beyond the surrounding double quotes.
		headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"");
		headers.add(HttpHeaders.CONTENT_TYPE,
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=UTF-8");

		return ResponseEntity.ok().headers(headers).body(new InputStreamResource(in));
	}

	/**
	 * {@code <INSTITUTE_NAME_CAPS or PACS>_PuruRadioStats_<DrName or All>_<DDMMYYYY>_<DDMMYYYY>}
	 * — the radiologist (or "All" when none is given) and the requested {@code [start, end]} date range.
	 */
	private String buildStatsFileName(String radiologistLabel, Date startDate, Date endDate) {
		// Stripping everything but ASCII letters and digits can empty the name, hence the "PACS"
		// fallback.
		String insCode = sanitizeFileSegment(variableFactoryService.getInstituteNameCaps());
		if (insCode.isEmpty()) {
			insCode = "PACS";
		}
		String drName = radiologistLabel == null || radiologistLabel.isBlank()
				? "All"
				: sanitizeFileSegment(radiologistLabel);
		// Example: a range of 1 Mar 2024 to 31 Mar 2024 for all radiologists gives
		// INSTITUTE_PuruRadioStats_All_01032024_31032024.
		SimpleDateFormat f = new SimpleDateFormat("ddMMyyyy");
		return insCode + "_PuruRadioStats_" + drName + "_" + f.format(startDate) + "_" + f.format(endDate);
	}

	private static String sanitizeFileSegment(String s) {
		if (s == null) {
			return "";
		}
		// Removes spaces and punctuation too, so "Dr. A. Rao" becomes "DrARao".
		return s.replaceAll("[^A-Za-z0-9]", "");
	}

	private static boolean isApproved(RadiologyAuditRowDTO r) {
		return ReportConsoleStatus.APPROVED.equals(r.getStatus());
	}

	public Workbook buildDicomReportStatsWorkbook(List<RadiologyAuditRowDTO> reportList, Date startDate, Date endDate, String radiologistLabel)
	{
		// Account: collapse accepted rows to one per (study + reportname), picking the latest report, so
		// physically-duplicate reports don't inflate counts or amounts. The full row list (every
		// submission) is kept for the detail sheets, where each submission is flagged.
		Map<String, List<RadiologyAuditRowDTO>> reportsByModality = reportList.stream()
				.collect(Collectors.groupingBy(r -> {
					String m = r.getModality();
					return (m != null && !m.isBlank()) ? m.trim().toUpperCase() : "UNKNOWN";
				}));
		List<String> modalitiesSorted = new ArrayList<>(reportsByModality.keySet());
		Collections.sort(modalitiesSorted);
		// LinkedHashMap keeps the surviving rows in the order of their first occurrence in the
		// input.
		Map<String, RadiologyAuditRowDTO> billableByKey = new LinkedHashMap<>();
		for (RadiologyAuditRowDTO r : reportList) {
			if (!isApproved(r)) {
				continue;
			}
			String name = Optional.ofNullable(r.getReportName()).orElse("").trim().toUpperCase();
			billableByKey.merge(r.getStudyId() + "|" + name, r,
					(a, b) -> (b.getReportTime() != null
							&& (a.getReportTime() == null || b.getReportTime().after(a.getReportTime()))) ? b : a);
		}
		Map<String, List<RadiologyAuditRowDTO>> billableByModality = billableByKey.values().stream()
				.collect(Collectors.groupingBy(r -> {
					String m = r.getModality();
					return (m != null && !m.isBlank()) ? m.trim().toUpperCase() : "UNKNOWN";
				}));
		// Counts approved rows after dedupe, over every modality, not only CT and MR despite the
		// label written in row 4.
		int totalApprovedReport = billableByKey.size();
		// Report ids of the billed rows — an approved row whose id isn't here is a duplicate.
		Set<Long> billableIds = billableByKey.values().stream().map(RadiologyAuditRowDTO::getReportId).collect(Collectors.toSet());
		XSSFWorkbook workbook = new XSSFWorkbook();

		// Brand styles — navy text on light-blue, white or peach fills; the amount bands use
		// peach with a dark-orange text colour.
		CellStyle hospitalBannerStyle = brandStyle(workbook, "Comfortaa", XL_LIGHT_BLUE, XL_NAVY, true, 20, true);
		CellStyle subtitleStyle       = brandStyle(workbook, "Quicksand", "FFFFFF", XL_NAVY, false, 12, true);
		CellStyle radiologistStyle    = brandStyle(workbook, "Quicksand", "FFFFFF", XL_NAVY, true,  12, true);
		CellStyle countBandStyle      = brandStyle(workbook, "Quicksand", XL_LIGHT_BLUE, XL_NAVY, true, 16, false);
		CellStyle moneyBandStyle      = brandStyle(workbook, "Quicksand", XL_LIGHT_PEACH, "8B2E00", true, 16, false);
		CellStyle moneyBandAmountStyle = brandCurrencyStyle(workbook, "Quicksand", XL_LIGHT_PEACH, "8B2E00", true, 16);
		CellStyle headerBandStyle     = brandStyle(workbook, "Quicksand", "FFFFFF", XL_NAVY, true,  12, false);
		CellStyle modalityRowStyle    = brandStyle(workbook, "Quicksand", XL_LIGHT_BLUE, XL_NAVY, false, 12, false);
		CellStyle detailHeaderStyle   = brandStyle(workbook, "Quicksand", "FFFFFF", XL_NAVY, true,  11, false);
		CellStyle style = getStyleForTextCell(workbook);
		CellStyle dateTimeStyle = getStyleForDateCell(workbook, false, true);

		// # Per-status row styling for the modality-wise report sheets.
		Map<ReportConsoleStatus, CellStyle> statusStyles = new HashMap<>();
		statusStyles.put(ReportConsoleStatus.APPROVED, rgbStyle(workbook, "C8E6C9", "1B5E20", true, 11, true));
		statusStyles.put(ReportConsoleStatus.REJECTED, rgbStyle(workbook, "FFCDD2", "B71C1C", true, 11, true));
		CellStyle otherStatusStyle = rgbStyle(workbook, "F5F5F5", "616161", false, 11, true);

		// #region ========= SUMMARY SHEET =========
		Sheet summarySheet = workbook.createSheet("Summary");
		// Anchor the per-modality table to the right of the summary so the rows above
		// (title / subtitle / amount / main table) keep their layout.
		int breakdownStartCol = 8; // column I — clear of the summary table (cols B–C)
		// One 4-cell (Report|Count|Amt|Total) block + 1 spacer per modality.
		int modCount = modalitiesSorted.size();
		// Each modality takes 5 columns, the last without a spacer, so the end is start + 5·n − 2;
		// with 2 modalities that is 8 + 10 − 2 = 16, column Q. With none the bands span columns
		// A–E.
		int lastContentCol = modCount > 0
				? breakdownStartCol + modCount * 5 - 2  // last "Total Amt" column
				: 4;                                    // fallback when there are no modalities
		// Widths are in 1/256 of a character, so 512 is 2 characters and 8704 is 34.
		summarySheet.setColumnWidth(0, 512);  // ~2 chars left margin
		summarySheet.setColumnWidth(1, 8704); // 34 chars
		summarySheet.setColumnWidth(2, 5632); // 22 chars
		// Breathing cols 3–7 on the left, breakdown cols 8+ on the right with a
		// clean gap between them.
		for (int c = 3; c <= 7; c++) summarySheet.setColumnWidth(c, 512);
		for (int m = 0; m < modCount; m++) {
			// Block m starts at 8 + 5·m: modality 0 at I, modality 1 at N.
			int base = breakdownStartCol + m * 5;
			summarySheet.setColumnWidth(base,     5632); // report name
			summarySheet.setColumnWidth(base + 1, 2048); // count
			summarySheet.setColumnWidth(base + 2, 2816); // amt
			summarySheet.setColumnWidth(base + 3, 3584); // total amt
			// No spacer after the last block, matching the lastContentCol arithmetic.
			if (m < modCount - 1) summarySheet.setColumnWidth(base + 4, 512); // spacer
		}

		// Row 0 — institute name banner, merged from column A to the last content column.
		// The logo is anchored inside this band (see placePuruLogo below).
		Row banner = summarySheet.createRow(0);
		banner.setHeightInPoints(50);
		Cell bannerCell = banner.createCell(0);
		bannerCell.setCellValue(Optional.ofNullable(variableFactoryService.getInstituteNameCaps()).orElse(""));
		bannerCell.setCellStyle(hospitalBannerStyle);
		// The banner, subtitle and radiologist merges all end at lastContentCol, so they must be
		// recomputed if the block width or start column changes.
		summarySheet.addMergedRegion(new CellRangeAddress(0, 0, 0, lastContentCol));

		// Puru Labs logo inside the banner band; a missing or unreadable logo only logs a warning.
		try {
			// The logo is optional; any failure here leaves the workbook without a picture instead
			// of failing the download.
			placePuruLogo(summarySheet, workbook);
		} catch (Exception e) {
			LOG.warn("Puru logo not embedded: {}", e.getMessage());
		}

		// Row 1 — subtitle: page name + exact date/time range, merged across the same width.
		Row subtitle = summarySheet.createRow(1);
		subtitle.setHeightInPoints(22);
		Cell subtitleCell = subtitle.createCell(0);
		// Shows seconds so the exact requested bounds are visible, unlike the ddMMyyyy form in the
		// file name.
		SimpleDateFormat rangeFmt = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		subtitleCell.setCellValue("Puru PACS Radiology Report Statistics  —  "
				+ rangeFmt.format(startDate) + " to " + rangeFmt.format(endDate));
		subtitleCell.setCellStyle(subtitleStyle);
		summarySheet.addMergedRegion(new CellRangeAddress(1, 1, 0, lastContentCol));

		// Row 2 — radiologist band, so a printed report shows whose reports it covers.
		Row radRow = summarySheet.createRow(2);
		radRow.setHeightInPoints(20);
		Cell radCell = radRow.createCell(0);
		radCell.setCellValue(radiologistLabel == null || radiologistLabel.isBlank()
				? "All Radiologists" : "Radiologist: " + radiologistLabel);
		radCell.setCellStyle(radiologistStyle);
		summarySheet.addMergedRegion(new CellRangeAddress(2, 2, 0, lastContentCol));

		// Row 4 — Total Approved Report band (highlight row #1).
		Row summaryRow = summarySheet.createRow(4);
		summaryRow.setHeightInPoints(28);
		createTextCell(countBandStyle, summaryRow, 1, "Total Approved Report ( CT & MR )");
		// Written into row 4, which the breakdown table reuses for its titles further right; the
		// breakdown therefore fetches existing rows instead of recreating them.
		createNumberCell(countBandStyle, summaryRow, 2, totalApprovedReport);

		// Rows 7+ — per-modality table (header + one row per modality).
		Row modHeader = summarySheet.createRow(7);
		createTextCell(headerBandStyle, modHeader, 1, "Modality");
		createTextCell(headerBandStyle, modHeader, 2, "Accepted Report");
		int modalityRow = 8;
		// Per-modality summary = the deduped billable accepted total (approved reports, one per
		// study+reportname).
		for (String modality : modalitiesSorted) {
			// A modality that only has unapproved rows still gets a summary line, with count 0.
			int approved = billableByModality.getOrDefault(modality, List.of()).size();
			Row row = summarySheet.createRow(modalityRow++);
			createTextCell(modalityRowStyle, row, 1, modality);
			createNumberCell(modalityRowStyle, row, 2, approved);
		}

		// Breakdown rendered in a separate block to the right of the main table — one
		// column-group per modality, each with its own count + amount subtotals.
		// Returns the Grand Total cell ref or null.
		String grandTotalRef = placeModalityBreakdownTable(summarySheet, workbook,
				modalitiesSorted, billableByModality, 4, breakdownStartCol);

		// Total Amount band in row 5, under the approved-count band, wired to the breakdown's Grand Total.
		if (grandTotalRef != null) {
			Row amountRow = getOrCreateRow(summarySheet, 5);
			amountRow.setHeightInPoints(28);
			createTextCell(moneyBandStyle, amountRow, 1, "Total Amount");
			Cell totalAmtCell = amountRow.createCell(2);
			// The cell holds a formula, so the shown amount follows whatever rates the user types
			// into the breakdown.
			totalAmtCell.setCellFormula(grandTotalRef);
			totalAmtCell.setCellStyle(moneyBandAmountStyle);
		}

		// #endregion

		// #region ========= ONE DETAIL SHEET PER MODALITY =========
		// Every row shown, each flagged with its status. modalitiesSorted / reportsByModality
		// were built once in the account block above.
		for (String modality : modalitiesSorted) {
			// The detail sheets get every input row, including unapproved and duplicate
			// submissions.
			generateModalityWiseReportDetails(modality, workbook, reportsByModality.get(modality),
					billableIds, detailHeaderStyle, style, dateTimeStyle, statusStyles, otherStatusStyle);
		}
		// #endregion

		// Freeze the top four rows so the banner, subtitle and radiologist bands stay visible
		// when scrolling.
		summarySheet.createFreezePane(0, 4);

		return workbook;
	}

	/**
	 * Renders the per-modality Report Name / Count / Amt / Total Amt breakdown to the
	 * right of the main summary table — one column-group per modality, in the order of
	 * {@code modalitiesSorted}. Count is the number of rows per (modality, report name);
	 * Amt is left blank to be filled in, and Total Amt is the formula {@code Count * Amt}.
	 * Each modality gets a TOTAL row, and a Grand Total row adds up every modality's total.
	 *
	 * Returns the A1-style reference of the Grand Total cell so the caller can wire a
	 * formula to it; returns {@code null} when there is nothing to render.
	 */
	private String placeModalityBreakdownTable(Sheet sheet, XSSFWorkbook workbook,
			List<String> modalitiesSorted,
			Map<String, List<RadiologyAuditRowDTO>> reportsByModality,
			int startRow, int startCol) {

		// Returns null both when there are no modalities and when no modality has any row; the
		// caller then omits the Total Amount band.
		if (modalitiesSorted.isEmpty()) return null;
		Map<String, Map<String, Integer>> byMod = new LinkedHashMap<>();
		int maxDataRows = 0;
		for (String modality : modalitiesSorted) {
			// TreeMap orders report names alphabetically within each block; names are trimmed but
			// keep their case, so "ct brain" and "CT Brain" count separately.
			Map<String, Integer> byName = new TreeMap<>();
			for (RadiologyAuditRowDTO r : reportsByModality.getOrDefault(modality, List.of())) {
				String name = Optional.ofNullable(r.getReportName()).orElse("UNKNOWN").trim();
				if (name.isEmpty()) name = "UNKNOWN";
				byName.merge(name, 1, Integer::sum);
			}
			byMod.put(modality, byName);
			maxDataRows = Math.max(maxDataRows, byName.size());
		}
		if (maxDataRows == 0) return null;

		// Styling — same light-blue / peach fills as the summary bands, with black text
		// and thin grey borders.
		CellStyle titleStyle    = rgbStyleBorder(workbook, XL_LIGHT_BLUE, "000000", true,  13, true);
		CellStyle headerStyle   = rgbStyleBorder(workbook, XL_LIGHT_PEACH, "000000", true,  11, true);
		CellStyle dataText      = rgbStyleBorder(workbook, "FFFFFF",      "000000", false, 11, false);
		CellStyle dataCount     = rgbStyleBorder(workbook, "FFFFFF",      "000000", false, 11, true);
		CellStyle amountStyle   = currencyStyleBorder(workbook, "FFFFFF", "000000", false, 11);
		CellStyle totalLabelStyle = rgbStyleBorder(workbook, XL_LIGHT_BLUE, "000000", true,  11, false);
		CellStyle totalCountStyle = rgbStyleBorder(workbook, XL_LIGHT_BLUE, "000000", true,  11, true);
		CellStyle totalAmountStyle = currencyStyleBorder(workbook, XL_LIGHT_BLUE, "000000", true,  11);
		CellStyle grandLabelStyle = rgbStyleBorder(workbook, XL_LIGHT_PEACH, "000000", true,  13, false);
		CellStyle grandAmountStyle = currencyStyleBorder(workbook, XL_LIGHT_PEACH, "000000", true, 13);

		// Layout constants — each modality gets a 5-column block: Report | Count | Amt | Total Amt | spacer.
		final int STRIDE = 5;

		// Row indexes here are 0-based; A1 references below add 1.
		int headerRow           = startRow + 1;            // "Report / Count / Amt / Total Amt"
		int firstDataRow        = startRow + 2;            // first detail row
		// Per-modality data, total, and grand-total placement is computed per loop iteration.
		// Track the running modality index for column offsets + collect total cell refs for Grand Total.
		List<int[]> totalCellsForGrand = new ArrayList<>();  // [col, row] of every modality's Total Amt cell
		int maxTotalRow = 0;

		int modIdx = 0;
		for (Map.Entry<String, Map<String, Integer>> e : byMod.entrySet()) {
			int colStart = startCol + modIdx * STRIDE;
			Map<String, Integer> byName = e.getValue();

			// Title (merged across this modality's four columns) — row startRow.
			Row titleR = getOrCreateRow(sheet, startRow);
			titleR.setHeightInPoints(24);
			Cell titleCell = titleR.createCell(colStart);
			titleCell.setCellValue(e.getKey() + "  —  " + byName.values().stream()
					.mapToInt(Integer::intValue).sum() + " reports");
			titleCell.setCellStyle(titleStyle);
			sheet.addMergedRegion(new CellRangeAddress(startRow, startRow,
					colStart, colStart + 3));

			// Header row
			Row headerR = getOrCreateRow(sheet, headerRow);
			createTextCell(headerStyle, headerR, colStart,     "Report Name");
			createTextCell(headerStyle, headerR, colStart + 1, "Count");
			createTextCell(headerStyle, headerR, colStart + 2, "Amt");
			createTextCell(headerStyle, headerR, colStart + 3, "Total Amt");

			// Data rows — Amt is left blank (styled only) and each Total Amt is a formula
			// (Count * Amt), so the rate stays visible in the cell.
			int rowIdx = 0;
			for (Map.Entry<String, Integer> n : byName.entrySet()) {
				int r = firstDataRow + rowIdx;
				Row dataR = getOrCreateRow(sheet, r);
				createTextCell(dataText, dataR, colStart, n.getKey());
				createNumberCell(dataCount, dataR, colStart + 1, n.getValue());
				Cell amtCell = dataR.createCell(colStart + 2);
				{
					amtCell.setCellStyle(amountStyle);
				}
				// Total Amt = Count * Amt → formula (so live recalculation works when
				// the user edits Count or Amt).
				Cell totalCell = dataR.createCell(colStart + 3);
				// Example: block at column I, data row index 6 gives count J7, amount K7 and total
				// formula J7*K7.
				String countRef = CellReference.convertNumToColString(colStart + 1) + (r + 1);
				String amtRef   = CellReference.convertNumToColString(colStart + 2) + (r + 1);
				totalCell.setCellFormula(countRef + "*" + amtRef);
				totalCell.setCellStyle(amountStyle);
				rowIdx++;
			}
			// modTotalRow as a 0-based index equals the 1-based number of the last data row, which
			// is why the SUM ranges end at it.
			int modTotalRow = firstDataRow + rowIdx;

			// TOTAL row — count + total per modality as SUM formulas so they recalc
			// when the underlying line cells change.
			Row totalR = getOrCreateRow(sheet, modTotalRow);
			createTextCell(totalLabelStyle, totalR, colStart, "TOTAL");
			Cell countSum = totalR.createCell(colStart + 1);
			String countCol = CellReference.convertNumToColString(colStart + 1);
			// With a start row of 4 and two report names the data is in rows 7–8 and the TOTAL in
			// row 9: SUM(J7:J8).
			countSum.setCellFormula("SUM(" + countCol + (firstDataRow + 1) + ":" + countCol + modTotalRow + ")");
			countSum.setCellStyle(totalCountStyle);
			totalR.createCell(colStart + 2).setCellStyle(totalLabelStyle); // blank Amt in TOTAL row
			Cell totalSum = totalR.createCell(colStart + 3);
			String totalCol = CellReference.convertNumToColString(colStart + 3);
			totalSum.setCellFormula("SUM(" + totalCol + (firstDataRow + 1) + ":" + totalCol + modTotalRow + ")");
			totalSum.setCellStyle(totalAmountStyle);
			totalCellsForGrand.add(new int[] { colStart + 3, modTotalRow });
			maxTotalRow = Math.max(maxTotalRow, modTotalRow);

			modIdx++;
		}

		// GRAND TOTAL row — one merged cell with a formula adding every modality's TOTAL.
		int grandRow = maxTotalRow + 2;
		Row grandR = getOrCreateRow(sheet, grandRow);
		Cell grandLabel = grandR.createCell(startCol);
		grandLabel.setCellValue("Grand Total");
		grandLabel.setCellStyle(grandLabelStyle);
		sheet.addMergedRegion(new CellRangeAddress(grandRow, grandRow,
				startCol, startCol + 1));
		Cell grandValue = grandR.createCell(startCol + 2);
		// Add all modality TOTAL cells by reference so a change in any line rolls up.
		StringBuilder formula = new StringBuilder();
		for (int i = 0; i < totalCellsForGrand.size(); i++) {
			if (i > 0) formula.append("+");
			int[] cr = totalCellsForGrand.get(i);
			formula.append(CellReference.convertNumToColString(cr[0]));
			formula.append(cr[1] + 1);
		}
		// Sum of every modality's Total Amt cell, e.g. L9+Q10 for two blocks of different height.
		grandValue.setCellFormula(formula.toString());
		grandValue.setCellStyle(grandAmountStyle);
		sheet.addMergedRegion(new CellRangeAddress(grandRow, grandRow,
				startCol + 2, startCol + 3));

		// Return the grand-total ref in A1 form so the caller can wire the main
		// summary's "Total Amount" band to it.
		return CellReference.convertNumToColString(startCol + 2) + (grandRow + 1);
	}

	private void generateModalityWiseReportDetails(String modality, Workbook workbook,
			List<RadiologyAuditRowDTO> rows, Set<Long> billableIds,
			CellStyle colHeaderStyle, CellStyle style, CellStyle dateTimeStyle,
			Map<ReportConsoleStatus, CellStyle> statusStyles,
			CellStyle otherStatusStyle) {

		// The suffix alone is 15 characters, so modality names longer than 16 characters are
		// truncated and two such modalities could map to the same sheet name.
		Sheet detailSheet = workbook.createSheet(sanitizeSheetName(modality + " Report Details"));
		
		String[] header = { "Study ID", "Patient Name", "Modality",
				"Study Date Time", "Desc", "Report Name", "Radiologist", "Report Time", "Status" };

		generateAndPlaceHeader(detailSheet, colHeaderStyle, 0, header);

		int rowNum = 1;
		for (RadiologyAuditRowDTO r : rows) {
			Row row = detailSheet.createRow(rowNum++);
			int colNo = 0;
			createTextCell(style, row, colNo++, nullSafe(r.getStudyIdString()));
			createTextCell(style, row, colNo++, nullSafe(r.getPatientName()));
			createTextCell(style, row, colNo++, nullSafe(r.getModality()));
			createDateCell(dateTimeStyle, row, colNo++, r.getStudyDateTime());
			createTextCell(style, row, colNo++, nullSafe(r.getDescription()));
			createTextCell(style, row, colNo++, nullSafe(r.getReportName()));
			// Resolved name first, with a labeled fallback for local uploads that have no username.
			createTextCell(style, row, colNo++,
					r.getDoneByName() != null ? r.getDoneByName()
							: "LOCAL".equals(r.getSource()) ? "Local upload" : nullSafe(r.getDoneBy()));
			createDateCell(dateTimeStyle, row, colNo++, r.getReportTime());
			// Explicit English label + type-matched styling for the Status cell —
			// green Approved, red Rejected, neutral grey for anything else.
			ReportConsoleStatus st = r.getStatus();
			// Only APPROVED and REJECTED have a label; any other status, or null, shows an empty
			// cell in grey.
			String statusName = st == ReportConsoleStatus.APPROVED
					? "Accepted" : st == ReportConsoleStatus.REJECTED ? "Not Accepted" : "";
			// Approved but NOT the one row counted for its study+report name (a physically duplicate
			// submission) — flagged so the detail sheet explains why it isn't in the account totals.
			if (st == ReportConsoleStatus.APPROVED && !billableIds.contains(r.getReportId())) {
				statusName = "Accepted (Duplicate)";
			}
			// A duplicate still uses the green approved style; only the text marks it.
			createTextCell(st != null ? statusStyles.getOrDefault(st, otherStatusStyle) : otherStatusStyle,
					row, colNo++, statusName);
		}

		// Auto-sizing runs after all rows are written, because it measures the current cell
		// contents.
		autosizeAllColumnOfSheet(detailSheet, header.length);
	}

	/** Excel sheet names are capped at 31 chars and barred from ``: \ / ? * [ ]`` — guard both. */
	private static String sanitizeSheetName(String name) {
		// Replaces each forbidden character with a space instead of dropping it, so the length is
		// unchanged before truncation.
		String n = name.replaceAll("[:\\\\/?*\\[\\]]", " ");
		return n.length() > 31 ? n.substring(0, 31) : n;
	}

	/** POI returns null for any row index not yet created. Wrap with create-on-miss. */
	private static Row getOrCreateRow(Sheet sheet, int rowIdx)
	{
		Row r = sheet.getRow(rowIdx);
		// sheet.createRow on an existing index would replace that row and lose cells already
		// written by another block.
		return (r != null) ? r : sheet.createRow(rowIdx);
	}

	/** RGB-filled Calibri cell style — used for the per-modality breakdown and status cells. */
	private CellStyle rgbStyle(XSSFWorkbook wb, String bgHex, String fgHex,
			boolean bold, int sizePt, boolean centered)
	{
		return brandStyle(wb, "Calibri", bgHex, fgHex, bold, sizePt, centered);
	}

	/** Same as {@link #rgbStyle} but lets callers pick the font (Comfortaa for the
	 *  hospital banner, Quicksand for the rest). */
	private CellStyle brandStyle(XSSFWorkbook wb, String fontName, String bgHex, String fgHex,
			boolean bold, int sizePt, boolean centered)
	{
		XSSFCellStyle st = wb.createCellStyle();
		// Fill colour only shows because the pattern is set to solid on the next line.
		st.setFillForegroundColor(new XSSFColor(hexToRgb(bgHex), null));
		st.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		XSSFFont font = wb.createFont();
		font.setFontName(fontName);
		font.setFontHeightInPoints((short) sizePt);
		font.setBold(bold);
		// A null text colour leaves the font's default colour.
		if (fgHex != null) font.setColor(new XSSFColor(hexToRgb(fgHex), null));
		st.setFont(font);
		if (centered) st.setAlignment(HorizontalAlignment.CENTER);
		return st;
	}

	/** Currency variant — formats numeric values with a rupee prefix and right-alignment.
	 *  Same brand font as {@link #brandStyle} so the amount cells match the band they live on. */
	private CellStyle brandCurrencyStyle(XSSFWorkbook wb, String fontName, String bgHex, String fgHex,
			boolean bold, int sizePt)
	{
		XSSFCellStyle st = (XSSFCellStyle) brandStyle(wb, fontName, bgHex, fgHex, bold, sizePt, false);
		// Indian-style grouping (lakh/crore separators: 1,20,000).
		st.setDataFormat(wb.createDataFormat().getFormat("[$₹-hi-IN] #,##,##0.00"));
		st.setAlignment(HorizontalAlignment.RIGHT);
		return st;
	}

	/** Thin grey borders all around — used on the breakdown block so columns stay readable. */
	private CellStyle rgbStyleBorder(XSSFWorkbook wb, String bgHex, String fgHex,
			boolean bold, int sizePt, boolean centered)
	{
		XSSFCellStyle st = (XSSFCellStyle) rgbStyle(wb, bgHex, fgHex, bold, sizePt, centered);
		applyThinGreyBorder(st);
		return st;
	}

	/** Currency variant with borders. */
	private CellStyle currencyStyleBorder(XSSFWorkbook wb, String bgHex, String fgHex,
			boolean bold, int sizePt)
	{
		XSSFCellStyle st = (XSSFCellStyle) brandCurrencyStyle(wb, "Calibri", bgHex, fgHex, bold, sizePt);
		applyThinGreyBorder(st);
		return st;
	}

	private static void applyThinGreyBorder(XSSFCellStyle st)
	{
		// Border colours are set per side; the style alone stores no single colour.
		XSSFColor grey = new XSSFColor(hexToRgb("B4B4B4"), null);
		st.setBorderBottom(BorderStyle.THIN);
		st.setBorderTop(BorderStyle.THIN);
		st.setBorderLeft(BorderStyle.THIN);
		st.setBorderRight(BorderStyle.THIN);
		st.setBottomBorderColor(grey);
		st.setTopBorderColor(grey);
		st.setLeftBorderColor(grey);
		st.setRightBorderColor(grey);
		st.setVerticalAlignment(VerticalAlignment.CENTER);
	}

	/** Brand palette (RGB hex) used for the workbook's fills and text. */
	private static final String XL_LIGHT_BLUE = "D9E2F3";
	private static final String XL_LIGHT_PEACH = "F8CBAD";
	private static final String XL_NAVY = "162C53";

	/** Embeds {@code fx/puru-labs-full-logo-light.png} from the classpath into the banner
	 *  band, anchored in cell B1 with a small inset. The image is read fully into memory
	 *  first; a missing resource throws and is handled by the caller. */
	private void placePuruLogo(Sheet sheet, XSSFWorkbook workbook) throws IOException {
		byte[] bytes;
		try (InputStream in = new ClassPathResource("fx/puru-labs-full-logo-light.png").getInputStream()) {
			bytes = in.readAllBytes();
		}
		int pictureIdx = workbook.addPicture(bytes, Workbook.PICTURE_TYPE_PNG);

		Drawing<?> drawing = sheet.createDrawingPatriarch();
		ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
		// MOVE_DONT_RESIZE keeps the picture at its pixel size when column widths or row heights
		// change.
		anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_DONT_RESIZE);

		// Both anchor corners sit in cell B1; the offsets give an 8 px inset and a
		// 166×50 px picture.
		anchor.setCol1(1);
		anchor.setRow1(0);
		anchor.setCol2(1);
		anchor.setRow2(0);
		// 9525 EMU per pixel at 96 dpi; the second corner lies 166 px right and 50 px below the
		// first, giving the picture size.
		int emu = 9525;                                      // EMU per pixel
		anchor.setDx1(8 * emu);
		anchor.setDy1(8 * emu);
		anchor.setDx2(166 * emu + 8 * emu);
		anchor.setDy2(50 * emu + 8 * emu);

		drawing.createPicture(anchor, pictureIdx);
	}

	/** Parses a 6-char hex string into the 3-byte RGB array {@link XSSFColor} expects. */
	private static byte[] hexToRgb(String hex)
	{
		// Expects exactly six hex digits without a leading "#"; a shorter string throws
		// StringIndexOutOfBoundsException.
		int r = Integer.parseInt(hex.substring(0, 2), 16);
		int g = Integer.parseInt(hex.substring(2, 4), 16);
		int b = Integer.parseInt(hex.substring(4, 6), 16);
		// Values above 127 wrap to negative bytes, which is the byte form XSSFColor reads as RGB.
		return new byte[] { (byte) r, (byte) g, (byte) b };
	}

	private static String nullSafe(String s)
	{
		return (s == null) ? "" : s;
	}
}
