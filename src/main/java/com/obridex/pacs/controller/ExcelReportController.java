/*
 * Builds an Excel workbook of report statistics for a date range and returns it as a file
 * download. The reports from StudyService are passed over once to get the totals, the counts of
 * accepted CT and MR reports per name, and a grouping of all reports by study id. A Summary sheet
 * shows the totals and the CT/MR counts side by side. A Details sheet lists each study with its
 * reports, loading the study and its StudyOnlineInfo by id. Cell creation and styling are left to
 * ExcelReportService, and the finished workbook is written to memory and sent as the body.
 */
package com.obridex.pacs.controller;

import com.obridex.pacs.Utils.PuruPacsUtils;
import com.obridex.pacs.entities.Report;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.entities.StudyOnlineInfo;
import com.obridex.pacs.repo.StudyOnlineInfoRepository;
import com.obridex.pacs.services.ExcelReportService;
import com.obridex.pacs.services.StudyService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.util.TextUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExcelReportController {

	private static final Logger LOG = LoggerFactory.getLogger(ExcelReportController.class);

	@Autowired
	private ExcelReportService rService;

	@Autowired
	private StudyService studyService;

	@Autowired
	private StudyOnlineInfoRepository studyOnlineInfoRepository;

	@GetMapping("/ereport/{year}/{month}/{email}/{startdate}/{enddate}")
	public ResponseEntity<InputStreamResource> prepareExcelReport(@PathVariable int year, @PathVariable int month,
			@PathVariable String startdate, @PathVariable String enddate, @PathVariable String email)
			throws ParseException, IOException {

		Date sD = null;
		Date eD = null;
		// A nonzero month selects that whole calendar month, and year 0 means the current year;
		// the range runs from day 1 at start of day to the last day at LocalTime.MAX. Month 0
		// takes the range from the startdate and enddate segments instead. A month outside 1 to 12
		// makes YearMonth.of throw DateTimeException.
		if (month != 0) {
			if (year == 0)
				year = LocalDate.now().getYear();
			YearMonth ym = YearMonth.of(year, month);
			LocalDateTime sldt = ym.atDay(1).atStartOfDay();
			LocalDateTime eldt = ym.atEndOfMonth().atTime(LocalTime.MAX);
			sD = PuruPacsUtils.asDate(sldt);
			eD = PuruPacsUtils.asDate(eldt);
		} else {
			ArrayList<Date> listOfDate = PuruPacsUtils.getStartAndEndDateFromPathVariable(startdate, enddate);
			sD = listOfDate.get(0);
			eD = listOfDate.get(1);
		}
		// get cases within range

		List<Report> reportList = studyService.getAllReportInDateRange(sD, eD, email);

		System.out.println(reportList.size());

		int totalReport = 0;
		int totalValidReport = 0;
		HashMap<String, Integer> ctReportMap = new HashMap<>();

		HashMap<String, Integer> mrReportMap = new HashMap<>();

		HashMap<Long, List<Report>> studyReportMap = new HashMap<>();

		for (Report r : reportList) {
			totalReport++;
			
			String modality = r.getStudy().getModality();
			long studyId = r.getStudy().getId();

			// A null name is counted as NO_REPORT_NAME. refineDesc then evens out spacing and
			// first-letter case, so "ct  brain" and "Ct Brain" share one counter.
			String reportName = Optional.ofNullable(r.getName()).orElse("NO_REPORT_NAME").trim();
			reportName = refineDesc(reportName);

			if (r.getValid()) {
				totalValidReport++;
				// count accepted reports per name for CT and MR
				// A study with no modality counts toward neither map.
				switch (String.valueOf(modality)) {
				case "CT": {
					int ctCount = ctReportMap.getOrDefault(reportName, 0);
					ctReportMap.put(reportName, ctCount + 1);
					break;
				}
				case "MR": {
					int mcount = mrReportMap.getOrDefault(reportName, 0);
					mrReportMap.put(reportName, mcount + 1);
					break;
				}
				}

			}

			// Every report, accepted or not, is grouped by its study. A study gets a list only
			// when a report is added, so each list has at least one entry.
			List<Report> studyReportList = studyReportMap.getOrDefault(studyId, new ArrayList<>());
			studyReportList.add(r);
			studyReportMap.put(studyId, studyReportList);

		}

		Workbook workbook = new XSSFWorkbook();

		rService.getStyleForTitleBar(workbook);
		rService.getStyleForDocumentTitle(workbook);
		CellStyle colHeaderStyle = rService.getStyleForHeaders(workbook);

		CellStyle style = rService.getStyleForTextCell(workbook);
		CellStyle styleHighlighted = rService.getStyleForTextHighlightCell(workbook);

		rService.getStyleForDateCell(workbook, true, false);
		CellStyle dateTimeStyleHighlighted = rService.getStyleForDateCell(workbook, true, true);

		int titleRowNum = 0, documentTitleRowNum = 1, headerRowNum = 0;
		String documentTitleString = "Report Statistics";

		Sheet summarySheet = workbook.createSheet("Summary");

		// Summary rows start at row index 4, column index 3: submitted total at row 4, row 5 left
		// blank, accepted total at row 6, an empty row 7, then name/count pairs from row 8 on.
		int rowNum = 4;

		Row row = summarySheet.createRow(rowNum++);
		int colNo = 3;

		rService.createTextCell(styleHighlighted, row, colNo++, "Total Report Submitted");
		rService.createNumberCell(styleHighlighted, row, colNo++, totalReport);

		rowNum++;

		row = summarySheet.createRow(rowNum++);

		colNo = 3;

		rService.createTextCell(styleHighlighted, row, colNo++, "Total Report Accepted");
		rService.createNumberCell(styleHighlighted, row, colNo++, totalValidReport);

		row = summarySheet.createRow(rowNum++);

		colNo = 3;

		try {
			Set<String> ctKeys = ctReportMap.keySet();
			List<String> ctList = new ArrayList<>(ctKeys);
			Collections.sort(ctList);

			Set<String> mrKeys = mrReportMap.keySet();
			List<String> mrList = new ArrayList<>(mrKeys);
			Collections.sort(mrList);

			int lCt = ctList.size();
			int lMr = mrList.size();

			// One row is made for each name in the longer sorted list. For example, 3 CT names and
			// 1 MR name give 3 rows, and the last two hold CT entries only.
			int loopRunLength = (lCt > lMr) ? lCt : lMr;

			for (int i = 0; i < loopRunLength; i++) {

				row = summarySheet.createRow(rowNum++);

				// CT name and count go in columns 3 and 4, column 5 stays empty, and MR name and
				// count go in columns 6 and 7.
				colNo = 3;
				try {
					String ctReportName = ctList.get(i).trim();
					rService.createTextCell(styleHighlighted, row, colNo++, ctReportName);
					rService.createNumberCell(styleHighlighted, row, colNo++, ctReportMap.get(ctReportName));
				} catch (Exception e) {
					System.err.println("Index out of bound: ct");
					// When the CT list is shorter, get(i) throws, and skipping two columns here
					// keeps the MR pair in columns 6 and 7.
					colNo++;
					colNo++;
				}
				colNo++;
				try {
					String mrReportName = mrList.get(i).trim();
					rService.createTextCell(styleHighlighted, row, colNo++, mrReportName);
					rService.createNumberCell(styleHighlighted, row, colNo++, mrReportMap.get(mrReportName));

				} catch (Exception e) {
					LOG.error("Error Occurred",e);
				}

			}

		} catch (Exception e) {
			LOG.error("Error Occurred",e);
		}

		Sheet detailSheet = workbook.createSheet("Details");

		String[] detailSheetHeader = { "Study ID", "Patient Name", "Modality", "Study Date Time", "Desc",
				"Expected Report Count", "Submitted Count", "Report Name", "Report Time", "Report Status", "History" };
		int noOfDetailSheetColumns = detailSheetHeader.length;

		// The header goes in row 0, so study rows start at row 1. Studies come out in HashMap key
		// order, not sorted.
		rService.generateAndPlaceHeader(detailSheet, colHeaderStyle, headerRowNum, detailSheetHeader);

		rowNum = 1;

		Set<Long> studyKeys = studyReportMap.keySet();

		for (Long sId : studyKeys) {
			Row row2 = detailSheet.createRow(rowNum++);
			int colNo2 = 0;

			Study s = studyService.getStudyById(sId);
			
			List<Report> rList = studyReportMap.get(sId);

			int rCount = rList.size();

			rService.createTextCell(style, row2, colNo2++, s.getStudyID());
			rService.createTextCell(style, row2, colNo2++, s.getPatient().getName());
			rService.createTextCell(style, row2, colNo2++, s.getModality());
			rService.createDateCell(dateTimeStyleHighlighted, row2, colNo2++, s.getStudyDateTime());
			rService.createTextCell(style, row2, colNo2++, s.getDescription());
			rService.createNumberCell(style, row2, colNo2++, s.getExpectedReportCount());
			rService.createNumberCell(style, row2, colNo2++, rCount);

			// The first report shares the study's row in columns 7 to 9, and the study's history
			// fills column 10.
			Report r = rList.get(0);
			
			rService.createTextCell(style, row2, colNo2++, r.getName());
			rService.createDateCell(dateTimeStyleHighlighted, row2, colNo2++, r.getReportTime());
			rService.createTextCell(style, row2, colNo2++, (r.getValid()) ? "Accepted" : "Not Accepted");

			// StudyOnlineInfo is looked up by the study's own id. If none exists, get() throws
			// NoSuchElementException and the whole request fails.
			StudyOnlineInfo onlineInfo = studyOnlineInfoRepository.findById(s.getId()).get();
			
			rService.createTextCell(style, row2, colNo2++, onlineInfo.getHistory());

			// remaining reports of the study, one row each
			if (rCount > 1) {
				for (int i = 1; i < rCount; i++) {
					// Each further report gets its own row with only columns 7 to 9 filled. A
					// study with 3 reports takes 3 rows, and its study columns are written once.
					colNo2 = 7;
					row2 = detailSheet.createRow(rowNum++);
					rService.createTextCell(style, row2, colNo2++, rList.get(i).getName());
					rService.createDateCell(dateTimeStyleHighlighted, row2, colNo2++, rList.get(i).getReportTime());
					rService.createTextCell(style, row2, colNo2++,
							(rList.get(i).getValid()) ? "Accepted" : "Not Accepted");
				}
			}

		}

		// Autosizing the summary covers the first 10 columns, which includes columns 3 to 7 in
		// use.
		rService.autosizeAllColumnOfSheet(summarySheet, 10);
		rService.autosizeAllColumnOfSheet(detailSheet, noOfDetailSheetColumns);
		String fileName = "Report Summary.xlsx";
		return sendFileToUI(workbook, fileName);
	}

	/**
	 * Splits on single spaces, drops blank pieces, upper-cases each word's first character without
	 * lowering the rest, and joins the words with single spaces, so "  mri   spine" becomes "Mri
	 * Spine".
	 */
	private String refineDesc(String title) {

		StringBuilder titleBuffer = new StringBuilder();

		String[] titleArray = title.split(" ");

		for (int i = 0; i < titleArray.length; i++) {
			String s = titleArray[i];

			boolean blank = TextUtils.isBlank(s);
			if (blank)
				continue;

			s = StringUtils.capitalize(s);

			titleBuffer.append(s.trim());
			titleBuffer.append(" ");
		}

		return titleBuffer.toString().trim();
	}

	/**
	 * The whole workbook is written into a byte array before the response is built, so the body
	 * streams from memory. Content-Disposition marks it as an attachment with the given file name.
	 */
	private ResponseEntity<InputStreamResource> sendFileToUI(Workbook workbook, String fileName) throws IOException {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		workbook.write(bos);

		ByteArrayInputStream in = new ByteArrayInputStream(bos.toByteArray());

		HttpHeaders headers = new HttpHeaders();
		headers.add("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		headers.add("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=UTF-8");

		return ResponseEntity.ok().headers(headers).body(new InputStreamResource(in));
	}

}
