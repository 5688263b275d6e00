package com.obridex.pacs.dto;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Request body of the Report Console: a date range, an optional radiologist (the email reports are
 * signed with) and an optional list of statuses. An empty or missing status list means every
 * status.
 */
public class RadiologyAuditFilterDTO {
    private Date startDate;
    private Date endDate;
    private String radiologist;
    private List<ReportConsoleStatus> statuses;

    /**
     * Widens the range to whole days: the start moves to 00:00:00.000 of its day and the end to
     * 23:59:59.999 of its day, in the server's time zone. A missing end is today, a missing start
     * is the end's day, and a start after the end is swapped with it.
     */
    public void recalculateDates() {
        // The end is settled first, so a missing start can take it.
        Date end = endDate != null ? endDate : new Date();
        Date start = startDate != null ? startDate : end;
        // Swapped before widening, so the earlier day always gets 00:00.
        if (start.after(end)) {
            Date t = start;
            start = end;
            end = t;
        }

        // Uses the server's time zone. Calling this again changes nothing: 14:30 on both dates
        // gives 00:00:00.000 to 23:59:59.999 of that day.
        Calendar c = Calendar.getInstance();
        c.setTime(start);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        startDate = c.getTime();

        c.setTime(end);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        endDate = c.getTime();
    }

    public boolean hasRadiologist() {
        // A blank name counts as no radiologist.
        return radiologist != null && !radiologist.isBlank();
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getRadiologist() {
        return radiologist;
    }

    public void setRadiologist(String radiologist) {
        this.radiologist = radiologist;
    }

    public List<ReportConsoleStatus> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<ReportConsoleStatus> statuses) {
        this.statuses = statuses;
    }
}
