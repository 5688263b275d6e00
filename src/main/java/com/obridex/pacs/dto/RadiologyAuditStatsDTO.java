/*
 * Holds the integer counters for a radiology audit summary: counts per status bucket (arrived,
 * inProgress, approved, rejected, other), counts per source (tele and local) and a total. Nothing
 * here computes or checks them, every field starts at 0, and the class does not require the
 * buckets to add up to total.
 */
package com.obridex.pacs.dto;

public class RadiologyAuditStatsDTO {
    private int arrived;
    private int inProgress;
    private int approved;
    private int rejected;
    private int other;
    /**
     * Split by source; each RadiologyAuditRowDTO built by its long constructor has source TELE or
     * LOCAL, matching these two counters.
     */
    private int tele;
    private int local;
    private int total;

    public int getArrived() {
        return arrived;
    }

    public void setArrived(int arrived) {
        this.arrived = arrived;
    }

    public int getInProgress() {
        return inProgress;
    }

    public void setInProgress(int inProgress) {
        this.inProgress = inProgress;
    }

    public int getApproved() {
        return approved;
    }

    public void setApproved(int approved) {
        this.approved = approved;
    }

    public int getRejected() {
        return rejected;
    }

    public void setRejected(int rejected) {
        this.rejected = rejected;
    }

    public int getOther() {
        return other;
    }

    public void setOther(int other) {
        this.other = other;
    }

    public int getTele() {
        return tele;
    }

    public void setTele(int tele) {
        this.tele = tele;
    }

    public int getLocal() {
        return local;
    }

    public void setLocal(int local) {
        this.local = local;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
