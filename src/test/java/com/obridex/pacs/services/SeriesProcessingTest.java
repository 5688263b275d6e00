/*
 * Checks how received images turn into patient, study and series rows. Two tests send files with
 * storescu and wait for the scheduler to process the series, watching either the study row or the
 * HotSeries row for that series path. The others call DicomEntityDBService.buildEntities directly
 * on one file with its storage path. Files are made by dicomFile under a per-test temporary
 * directory, each with its own study UID so tests do not see each other's rows, and the one test
 * that changes the study_identity_mode setting removes it and reloads the settings afterwards.
 */
package com.obridex.pacs.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.obridex.PacsTestBase;
import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.entities.HotSeries;
import com.obridex.pacs.entities.PuruProperty;
import com.obridex.pacs.entities.PuruPropertyRepository;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.repo.HotSeriesRepository;
import com.obridex.pacs.repo.PatientRepo;
import com.obridex.pacs.repo.SeriesRepo;
import com.obridex.pacs.repo.StudyRepo;
import com.obridex.pacs.server.DicomReader;

import java.io.File;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

class SeriesProcessingTest extends PacsTestBase {

    @Autowired
    StudyRepo studyRepo;

    @Autowired
    SeriesRepo seriesRepo;

    @Autowired
    PatientRepo patientRepo;

    @Autowired
    HotSeriesRepository hotSeriesRepository;

    @Autowired
    DicomEntityDBService dicomEntityDBService;

    @Autowired
    PuruPropertyRepository puruPropertyRepository;

    @Autowired
    VariableFactoryService variables;

    @TempDir
    Path tmp;

    @Test
    void aSeriesThatStopsGrowingBecomesPatientStudyAndSeriesRows() throws Exception {
        storescu(dicomFile(tmp, "P2", "Poe^Bo", "1.2.826.2.1", "S2", "1.2.826.2.1.1", "1.2.826.2.1.1.1", "CT", "20240316"),
                dicomFile(tmp, "P2", "Poe^Bo", "1.2.826.2.1", "S2", "1.2.826.2.1.1", "1.2.826.2.1.1.2", "CT", "20240316"));

        // await keeps polling until the lookup finds the study, because processing runs after the
        // images are received.
        Study study = await(() -> studyRepo.findByStudyInstanceUID("1.2.826.2.1"));

        assertEquals(2, study.getTotalImages());
        // The storage path is built from the study date 20240316 as year and month-day folders,
        // followed by the study UID.
        assertEquals("/2024/0316/1.2.826.2.1", study.getStoragePath());
        // The name's ^ separator comes back as a space.
        assertEquals("Poe Bo", study.getPatient().getName());
        assertEquals(1, seriesRepo.findByStudy(study).size());
        assertEquals(2, seriesRepo.findByStudy(study).get(0).getImageCount());
    }

    @Test
    void aSeriesSentAgainIsProcessedAgainWithoutCountingItsImagesTwice() throws Exception {
        File a = dicomFile(tmp, "P3", "Qi^Li", "1.2.826.3.1", "S3", "1.2.826.3.1.1", "1.2.826.3.1.1.1", "CT", "20240317");
        File b = dicomFile(tmp, "P3", "Qi^Li", "1.2.826.3.1", "S3", "1.2.826.3.1.1", "1.2.826.3.1.1.2", "CT", "20240317");
        String seriesPath = "/2024/0317/1.2.826.3.1/1.2.826.3.1.1";
        storescu(a, b);
        // Records when the first processing finished, so the second pass can be told apart by a
        // later finish time.
        Date firstFinish = await(() -> processedAt(seriesPath));

        storescu(a, b);
        // Waits until the same series path shows a PROCESSED row that finished after the first
        // pass, meaning the resent images were processed again.
        await(() -> {
            Date again = processedAt(seriesPath);
            return again != null && again.after(firstFinish);
        });

        Study study = studyRepo.findByStudyInstanceUID("1.2.826.3.1");
        // Processing again leaves the count at 2, not 4, and makes no second series row.
        assertEquals(2, study.getTotalImages());
        assertEquals(1, seriesRepo.findByStudy(study).size());
    }

    @Test
    void aPatientNameEndingInTheDoctorSeparatorWithNoDoctorStillBuildsTheStudy() throws Exception {
        File f = dicomFile(tmp, "P6", "Ray^Al---", "1.2.826.6.1", "S6", "1.2.826.6.1.1", "1.2.826.6.1.1.1", "CT", "20240319");

        // The name ends in --- with nothing after it; buildEntities must still return a result and
        // store the name without the separator.
        assertNotNull(dicomEntityDBService.buildEntities(new DicomReader(f), 1, "/2024/0319/1.2.826.6.1/1.2.826.6.1.1"));
        assertEquals("Ray Al", studyRepo.findByStudyInstanceUID("1.2.826.6.1").getPatient().getName());
    }

    private Date processedAt(String seriesPath) {
        // Returns null until the row is PROCESSED, so await keeps polling through the earlier
        // states.
        HotSeries hs = hotSeriesRepository.findBySeriesPath(seriesPath);
        return hs != null && hs.getStatus() == PuruPacsConstant.SeriesProcessStatus.PROCESSED ? hs.getFinishedTime() : null;
    }

    @Test
    void identityModeDecidesWhetherTwoVisitsAreOnePatient() throws Exception {
        try {
            puruPropertyRepository.save(new PuruProperty("study_identity_mode", "PATIENT_STUDY_ID"));
            // Reloading the settings after the save makes the new mode apply to the builds that
            // follow.
            variables.load();
            build("P4", "S4A", "1.2.826.4.1");
            build("P4", "S4B", "1.2.826.4.2");
            // In PATIENT_STUDY_ID mode, two visits with the same patient ID but different study
            // IDs give two patient rows.
            assertEquals(2, patientRepo.findByPatientID("P4").size());

            puruPropertyRepository.save(new PuruProperty("study_identity_mode", "STUDY_UID"));
            variables.load();
            build("P5", "S5A", "1.2.826.5.1");
            build("P5", "S5B", "1.2.826.5.2");
            // In STUDY_UID mode, the same patient ID gives one patient row holding two studies
            // with distinct ids.
            assertEquals(1, patientRepo.findByPatientID("P5").size());
            assertNotEquals(studyRepo.findByStudyInstanceUID("1.2.826.5.1").getId(),
                    studyRepo.findByStudyInstanceUID("1.2.826.5.2").getId());
        } finally {
            // Removing the setting and reloading puts the default mode back for the other tests,
            // even if an assertion failed.
            puruPropertyRepository.deleteById("study_identity_mode");
            variables.load();
        }
    }

    /** One visit of a patient, with its own StudyID and StudyInstanceUID, built as the scheduler does. */
    private void build(String patientId, String studyId, String studyUid) throws Exception {
        File f = dicomFile(tmp, patientId, "Same^Name", studyUid, studyId, studyUid + ".1", studyUid + ".1.1", "CT",
                "20240318");
        // The storage path follows the year, month-day, study and series layout, the same shape as
        // the series path in the resend test.
        dicomEntityDBService.buildEntities(new DicomReader(f), 1, "/2024/0318/" + studyUid + "/" + studyUid + ".1");
    }
}
