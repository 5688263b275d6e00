/*
 * Exercises the DICOM listener with the echoscu and storescu tools. Two instances of one CT series
 * must land as two files in one series folder under the storage directory, and the series must be
 * recorded as a HotSeries with its modality. A second test expects a non-zero exit when the
 * association asks for a different AE title.
 */
package com.obridex.pacs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.obridex.PacsTestBase;
import com.obridex.pacs.entities.HotSeries;
import com.obridex.pacs.repo.HotSeriesRepository;
import com.obridex.pacs.services.VariableFactoryService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

class DicomReceiveTest extends PacsTestBase {

    @Autowired
    VariableFactoryService variables;

    @Autowired
    HotSeriesRepository hotSeriesRepository;

    @TempDir
    Path tmp;

    @Test
    void storesEachInstanceInItsSeriesFolderAndQueuesTheSeries() throws Exception {
        // A C-ECHO to the configured AE title must exit with 0 before any images are sent.
        assertEquals(0, run("echoscu", "-aec", AE_TITLE, "localhost", String.valueOf(DICOM_PORT)));
        File a = dicomFile(tmp, "R1", "Roe^Ann", "1.2.826.1.1", "S1", "1.2.826.1.1.1", "1.2.826.1.1.1.1", "CT", "20240315");
        File b = dicomFile(tmp, "R1", "Roe^Ann", "1.2.826.1.1", "S1", "1.2.826.1.1.1", "1.2.826.1.1.1.2", "CT", "20240315");

        storescu(a, b);

        // Worked example: study date 20240315 gives 2024/0315, then the study UID, then the series
        // UID.
        String seriesPath = "/2024/0315/1.2.826.1.1/1.2.826.1.1.1";
        Path folder = Path.of(variables.getStorageDir() + seriesPath);
        try (Stream<Path> files = Files.list(folder)) {
            assertEquals(2, files.count());
        }
        // The file named by the second SOP instance UID is read back and must keep the sent UID
        // and patient id.
        DicomReader stored = new DicomReader(folder.resolve("1.2.826.1.1.1.2.dcm").toFile());
        assertEquals("1.2.826.1.1.1.2", stored.getSOPInstanceUID());
        assertEquals("R1", stored.getPatientID());
        HotSeries hotSeries = hotSeriesRepository.findBySeriesPath(seriesPath);
        assertNotNull(hotSeries);
        assertEquals("CT", hotSeries.getModality());
    }

    @Test
    void refusesAnAssociationForAnotherAeTitle() throws Exception {
        assertNotEquals(0, run("echoscu", "-aec", "NOT-THIS-PACS", "localhost", String.valueOf(DICOM_PORT)));
    }
}
