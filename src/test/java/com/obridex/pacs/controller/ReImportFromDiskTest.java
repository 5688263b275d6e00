/*
 * Checks that study folders already on disk in the legacy modality/patient/study layout are listed
 * and can be imported again. listed reads /listfolder, whose lines name a folder in "s" as
 * "modality;patient_study" and flag in "b" whether it is already a study.
 * /processstudyfolder/{modality}/{patient}/{study} builds the database records for a folder, or
 * answers "b" false with a message when the folder does not exist.
 */
package com.obridex.pacs.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obridex.PacsTestBase;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.repo.StudyRepo;
import com.obridex.pacs.services.VariableFactoryService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.web.client.RestClient;

class ReImportFromDiskTest extends PacsTestBase {

    @LocalServerPort
    int port;

    @Autowired
    StudyRepo studyRepo;

    @Autowired
    VariableFactoryService variables;

    @TempDir
    Path tmp;

    private final RestClient http = RestClient.create();

    private Map<?, ?> get(String path) {
        return http.get().uri("http://localhost:" + port + path).retrieve().body(Map.class);
    }

    /** The "b" (already a study) of the study's line in /listfolder, null when it is not listed. */
    private Object listed(String identifier) {
        // The whole list is fetched on each call, and the first line with a matching identifier
        // wins.
        List<Map<String, Object>> lines = http.get().uri("http://localhost:" + port + "/listfolder").retrieve()
                .body(new ParameterizedTypeReference<List<Map<String, Object>>>() { });
        return lines.stream().filter(l -> identifier.equals(l.get("s"))).map(l -> l.get("b")).findFirst().orElse(null);
    }

    @Test
    void aStudyFolderInTheLegacyLayoutIsListedAndReImported() throws Exception {
        // Files are copied straight into storage, so no study record exists for them yet.
        Path series = Path.of(variables.getStorageDir(), "MR", "P60", "S60", "1.2.826.60.1.1");
        Files.createDirectories(series);
        for (String sop : List.of("1.2.826.60.1.1.1", "1.2.826.60.1.1.2")) {
            File f = dicomFile(tmp, "P60", "Kay^Mo", "1.2.826.60.1", "S60", "1.2.826.60.1.1", sop, "MR", "20240405");
            Files.copy(f.toPath(), series.resolve(sop + ".dcm"), StandardCopyOption.REPLACE_EXISTING);
        }
        // Listed with false: the folder is seen but is not yet a study.
        assertEquals(false, listed("MR;P60_S60"));

        // "b" true only says the import was accepted; the study is then waited for, since it may
        // appear later.
        assertEquals(true, get("/processstudyfolder/MR/P60/S60").get("b"));

        Study study = await(() -> studyRepo.findByStudyInstanceUID("1.2.826.60.1"));
        // Both copied instances are counted.
        assertEquals(2, study.getTotalImages());
        assertEquals("MR", study.getModality());
        // A study imported from the legacy layout is expected to have no storage path set.
        assertNull(study.getStoragePath());
        // After the import, the same folder is listed as a study.
        assertEquals(true, listed("MR;P60_S60"));
    }

    @Test
    void aMissingStudyFolderIsReported() {
        Map<?, ?> result = get("/processstudyfolder/CT/NO-SUCH/S0");
        assertEquals(false, result.get("b"));
        // The message text is matched exactly as the server sends it.
        assertEquals("Study Folder does not exists", result.get("s"));
    }
}
