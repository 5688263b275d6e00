/*
 * Two-state report outcome; fromValid maps only Boolean.TRUE to APPROVED, and null or false to
 * REJECTED.
 */
package com.obridex.pacs.dto;

public enum ReportConsoleStatus {
    APPROVED,
    REJECTED;

    public static ReportConsoleStatus fromValid(Boolean valid) {
        return Boolean.TRUE.equals(valid) ? APPROVED : REJECTED;
    }
}
