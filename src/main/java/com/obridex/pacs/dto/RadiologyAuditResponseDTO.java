/*
 * Holds one radiology audit result: the summary counters in stats and the per-report rows list.
 * Neither is given a default, so either may be null until set.
 */
package com.obridex.pacs.dto;

import java.util.List;

public class RadiologyAuditResponseDTO {
    private RadiologyAuditStatsDTO stats;
    private List<RadiologyAuditRowDTO> rows;

    public RadiologyAuditStatsDTO getStats() {
        return stats;
    }

    public void setStats(RadiologyAuditStatsDTO stats) {
        this.stats = stats;
    }

    public List<RadiologyAuditRowDTO> getRows() {
        return rows;
    }

    public void setRows(List<RadiologyAuditRowDTO> rows) {
        this.rows = rows;
    }
}
