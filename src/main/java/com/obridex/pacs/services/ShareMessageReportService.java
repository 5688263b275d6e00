/*
 * Lists the messages created in a date range as display rows, and can export the same rows as an
 * Excel sheet. rows loads the messages newest first, passes the list to the status sync service,
 * then fetches every referenced study in one lookup and adds patient and study fields to each
 * message view. excel writes those rows under a styled, frozen header row. The label helpers turn
 * kind and status codes into readable text and return unknown codes unchanged.
 */
package com.obridex.pacs.services;

import com.obridex.pacs.entities.Patient;
import com.obridex.pacs.entities.ShareMessage;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.repo.ShareMessageRepository;
import com.obridex.pacs.repo.StudyRepo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

/**
 * Report of every message the app has sent, for a date range, plus an Excel
 * export of it. Delivery statuses are synced through WhatsappStatusSyncService
 * before the report is built.
 */
@Service
public class ShareMessageReportService {

    /**
     * The values array built for each row in excel must list its 15 entries in this same order.
     */
    private static final String[] HEADERS = {
            "#", "Sent on", "Patient", "Patient ID", "Modality", "Study", "Study date",
            "Channel", "Recipient", "Sent to", "Type", "Status", "Delivered at", "Read at", "Error"};

    private final ShareMessageRepository repo;
    private final StudyRepo studyRepo;
    private final WhatsappStatusSyncService statusSync;

    public ShareMessageReportService(ShareMessageRepository repo, StudyRepo studyRepo,
                                     WhatsappStatusSyncService statusSync) {
        this.repo = repo;
        this.studyRepo = studyRepo;
        this.statusSync = statusSync;
    }

    /** Messages in the range, newest first, each enriched with its study and patient. */
    public List<Map<String, Object>> rows(LocalDate from, LocalDate to) {
        ZoneId zone = ZoneId.systemDefault();
        Date start = Date.from(from.atStartOfDay(zone).toInstant());
        // start is midnight at the beginning of from, in the server's default zone, and end is the
        // next midnight after to, so a range of one day covers that whole day.
        Date end = Date.from(to.plusDays(1).atStartOfDay(zone).toInstant()); // inclusive of the end date

        List<ShareMessage> messages = repo.findByCreatedAtBetweenOrderByCreatedAtDesc(start, end);
        // Runs on the fetched list before any row is built, so the rows read the messages as they
        // stand after the sync.
        statusSync.sync(messages);

        // Messages without a study id are dropped from the lookup, and their rows get blank study
        // fields below.
        Set<Long> studyIds = messages.stream().map(ShareMessage::getStudyId)
                .filter(id -> id != null).collect(Collectors.toSet());
        Map<Long, Study> studies = studyRepo.findAllById(studyIds).stream()
                .collect(Collectors.toMap(Study::getId, Function.identity()));

        List<Map<String, Object>> rows = new ArrayList<>();
        for (ShareMessage m : messages) {
            // Each row starts as a copy of the message's view map. A missing study or patient
            // leaves blank strings and a null study date.
            Map<String, Object> r = new LinkedHashMap<>(ShareRadioStudyService.messageView(m));
            r.put("studyId", m.getStudyId());
            Study s = studies.get(m.getStudyId());
            Patient p = s == null ? null : s.getPatient();
            // Caret separators become spaces and the ends are trimmed, so "DOE^JANE^" becomes "DOE
            // JANE".
            r.put("patientName", p == null ? "" : StringUtils.defaultString(p.getName()).replace('^', ' ').trim());
            r.put("patientId", p == null ? "" : StringUtils.defaultString(p.getPatientID()));
            r.put("modality", s == null ? "" : StringUtils.defaultString(s.getModality()));
            r.put("studyDescription", s == null ? "" : StringUtils.defaultString(s.getDescription()));
            r.put("studyDateTime", s == null ? null : s.getStudyDateTime());
            rows.add(r);
        }
        return rows;
    }

    public byte[] excel(LocalDate from, LocalDate to) throws IOException {
        List<Map<String, Object>> rows = rows(from, to);
        // The formatter is local because SimpleDateFormat holds mutable state. It prints English
        // month abbreviations and a 12-hour clock with AM or PM.
        SimpleDateFormat dt = new SimpleDateFormat("dd-MMM-yy hh:mm a", Locale.ENGLISH);

        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("Messages");

            CellStyle head = wb.createCellStyle();
            Font bold = wb.createFont();
            bold.setBold(true);
            bold.setColor(IndexedColors.WHITE.getIndex());
            head.setFont(bold);
            head.setFillForegroundColor(IndexedColors.DARK_TEAL.getIndex());
            head.setFillPattern(FillPatternType.SOLID_FOREGROUND);

            Row h = sheet.createRow(0);
            for (int i = 0; i < HEADERS.length; i++) {
                Cell c = h.createCell(i);
                c.setCellValue(HEADERS[i]);
                c.setCellStyle(head);
            }

            // n is both the sheet row index and the "#" value. The header uses row 0, so the first
            // message lands on row 1 and is numbered 1.
            int n = 1;
            for (Map<String, Object> r : rows) {
                Row row = sheet.createRow(n);
                // Channel shows "Email" only for the exact code EMAIL and "WhatsApp" for anything
                // else, including a missing channel. Recipient is blank when the name equals the
                // destination, so the same number or address is not shown twice.
                String[] values = {
                        String.valueOf(n),
                        fmt(dt, r.get("createdAt")),
                        str(r.get("patientName")),
                        str(r.get("patientId")),
                        str(r.get("modality")),
                        str(r.get("studyDescription")),
                        fmt(dt, r.get("studyDateTime")),
                        "EMAIL".equals(str(r.get("channel"))) ? "Email" : "WhatsApp",
                        str(r.get("recipientName")).equals(str(r.get("destination"))) ? "" : str(r.get("recipientName")),
                        str(r.get("destination")),
                        kindLabel(str(r.get("kind"))),
                        statusLabel(str(r.get("status"))),
                        fmt(dt, r.get("deliveredAt")),
                        fmt(dt, r.get("readAt")),
                        str(r.get("errorMessage")),
                };
                for (int i = 0; i < values.length; i++) {
                    row.createCell(i).setCellValue(values[i]);
                }
                n++;
            }

            // Columns are sized after all rows exist, so the widths fit the data and not just the
            // titles.
            for (int i = 0; i < HEADERS.length; i++) {
                sheet.autoSizeColumn(i);
            }
            sheet.createFreezePane(0, 1);

            wb.write(out);
            return out.toByteArray();
        }
    }

    /**
     * A null argument would make the switch throw; excel avoids this by passing values through
     * str, which turns null into "".
     */
    static String kindLabel(String kind) {
        return switch (kind) {
            case "PATIENT_LINK" -> "Study link (patient)";
            case "CONSULTANT_LINK" -> "Study link (consultant)";
            case "XRAY_IMAGE" -> "X-ray image";
            default -> kind;
        };
    }

    static String statusLabel(String status) {
        return switch (status) {
            case "READ" -> "Read";
            case "DELIVERED" -> "Delivered";
            case "SENT" -> "Sent";
            case "QUEUED" -> "Sending";
            case "FAILED" -> "Not delivered";
            default -> status;
        };
    }

    /**
     * Anything that is not a Date, including null, gives an empty cell.
     */
    private static String fmt(SimpleDateFormat f, Object d) {
        return d instanceof Date date ? f.format(date) : "";
    }

    /**
     * Turns null into "" so that cells and the equality checks in excel never see null.
     */
    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }
}
