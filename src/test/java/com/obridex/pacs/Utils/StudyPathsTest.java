/*
 * Checks how StudyPaths.newStudyDir chooses a study folder under storage. A usable UID gets a
 * /yyyy/MMdd/UID folder taken from the study date, or from today when that date does not exist. An
 * unusable UID falls back to the /modality/patient/study layout, where ".." patient IDs are
 * replaced.
 */
package com.obridex.pacs.Utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

class StudyPathsTest {

    @Test
    void aValidUidGetsADateFolderAndKeepsItForLaterInstances() {
        assertEquals("/2023/0105/1.2.3.99", StudyPaths.newStudyDir("20230105", "1.2.3.99", "CT", "P", "S"));
        // The same UID with another date still gets the 2023 folder, so the first folder given for
        // a UID is kept.
        assertEquals("/2023/0105/1.2.3.99", StudyPaths.newStudyDir("20240101", "1.2.3.99", "CT", "P", "S"));
    }

    @Test
    void aDateThatDoesNotExistFallsBackToToday() {
        // The expected prefix uses the same /yyyy/MMdd/ pattern as the folder layout, but for
        // today's date.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("/yyyy/MMdd/"));
        // The 30th of February does not exist, so the date falls back to today.
        assertEquals(today + "1.2.3.98", StudyPaths.newStudyDir("20230230", "1.2.3.98", "CT", "P", "S"));
    }

    @Test
    void anUnusableUidFallsBackToTheLegacyFolderWithoutLeavingTheStorage() {
        // A UID with "/" and ".." is not used as a folder name; the legacy folder is used instead.
        assertEquals("/CT/P1/S1", StudyPaths.newStudyDir("20230105", "1.2/../x", "CT", "P1", "S1"));
        // An empty UID also falls back, and the ".." patient ID becomes "__" so the path cannot
        // climb out of storage.
        assertEquals("/CT/__/S1", StudyPaths.newStudyDir("20230105", "", "CT", "..", "S1"));
        // A study ID of the literal text "null" gives way to the accession number.
        assertEquals("ACC", StudyPaths.legacyStudyId("null", "ACC"));
    }
}
