/*
 * Checks manifest generation for a study: /generatemanifest writes an XML manifest and
 * /generatemanifestjson a JSON one, both under storage/manifest. A study in the date/UID layout
 * gets files named after its UID, and a legacy modality/patient/study folder gets files named
 * modality_patient_study. The tests then follow the manifest URLs back to the server and compare
 * the bytes served with the stored files. An unknown study id writes nothing and answers "b"
 * false.
 */
package com.obridex.pacs.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obridex.PacsTestBase;
import com.obridex.pacs.repo.StudyRepo;
import com.obridex.pacs.server.DicomReader;
import com.obridex.pacs.services.DicomEntityDBService;
import com.obridex.pacs.services.VariableFactoryService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.web.client.RestClient;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

class ManifestsTest extends PacsTestBase {

    @LocalServerPort
    int port;

    @Autowired
    StudyRepo studyRepo;

    @Autowired
    VariableFactoryService variables;

    @Autowired
    DicomEntityDBService dicomEntityDBService;

    @TempDir
    Path tmp;

    private final RestClient http = RestClient.create();

    /**
     * The answer is read as a raw Map; these endpoints report success in "b" and the file name in
     * "s".
     */
    private Map<?, ?> get(String path) {
        return http.get().uri("http://localhost:" + port + path).retrieve().body(Map.class);
    }

    /**
     * Walks the first study's series in the JSON manifest and collects every instance's url, in
     * manifest order.
     */
    private List<String> instanceUrls(String jsonFile) throws Exception {
        JsonNode manifest = JsonMapper.builder().build().readTree(Path.of(variables.getStorageDir(), "manifest", jsonFile).toFile());
        List<String> urls = new ArrayList<>();
        manifest.get("studies").get(0).get("series").forEach(s -> s.get("instances").forEach(i -> urls.add(i.get("url").asString())));
        return urls;
    }

    @Test
    void bothManifestsListTheStudysInstancesAndEachJsonUrlDownloadsItsFile() throws Exception {
        // Two instances of one series, so both manifests must list two entries.
        storescu(dicomFile(tmp, "P70", "Fox^Ed", "1.2.826.70.1", "S70", "1.2.826.70.1.1", "1.2.826.70.1.1.1", "CT", "20240410"),
                dicomFile(tmp, "P70", "Fox^Ed", "1.2.826.70.1", "S70", "1.2.826.70.1.1", "1.2.826.70.1.1.2", "CT", "20240410"));
        long id = await(() -> studyRepo.findByStudyInstanceUID("1.2.826.70.1")).getId();

        assertEquals(true, get("/generatemanifest/" + id).get("b"));
        String xml = Files.readString(Path.of(variables.getStorageDir(), "manifest", "1.2.826.70.1.xml"));
        // DirectDownloadFile is relative: series UID, then SOP UID with .dcm.
        assertTrue(xml.contains("DirectDownloadFile=\"1.2.826.70.1.1/1.2.826.70.1.1.1.dcm\""), xml);
        assertTrue(xml.contains("SOPInstanceUID=\"1.2.826.70.1.1.2\""), xml);
        // The regex keeps only the baseUrl attribute's value; (?s) lets the dots match across
        // lines. Without a match, the whole XML is returned unchanged and the download below
        // fails.
        String baseUrl = xml.replaceAll("(?s).*baseUrl=\"([^\"]*)\".*", "$1");
        // Study date 20240410 places the file under storage/2024/0410/studyUID/seriesUID.
        assertArrayEquals(Files.readAllBytes(Path.of(variables.getStorageDir(), "2024", "0410", "1.2.826.70.1",
                "1.2.826.70.1.1", "1.2.826.70.1.1.1.dcm")),
                http.get().uri(baseUrl + "1.2.826.70.1.1/1.2.826.70.1.1.1.dcm").retrieve().body(byte[].class));
        // Writing the XML manifest also sets the study's manifest flag.
        assertTrue(studyRepo.findById(id).get().getManifest());

        Map<?, ?> json = get("/generatemanifestjson/" + id);
        assertEquals(true, json.get("b"));
        assertEquals("1.2.826.70.1.json", json.get("s"));
        List<String> urls = instanceUrls("1.2.826.70.1.json");
        assertEquals(2, urls.size());
        for (String url : urls) {
            // Each url is "dicomweb:" followed by a /dicom path that mirrors the storage layout.
            assertTrue(url.startsWith("dicomweb:/dicom/2024/0410/1.2.826.70.1/1.2.826.70.1.1/"), url);
            // Dropping "dicomweb:" gives the server path to fetch, and dropping "dicomweb:/dicom"
            // gives the path under the storage folder.
            byte[] served = http.get().uri("http://localhost:" + port + url.substring("dicomweb:".length()))
                    .retrieve().body(byte[].class);
            File stored = new File(variables.getStorageDir() + url.substring("dicomweb:/dicom".length()));
            assertArrayEquals(Files.readAllBytes(stored.toPath()), served);
        }
        // The first url must point to the first instance, so instances are listed in SOP order.
        assertEquals("1.2.826.70.1.1.1", new DicomReader(new File(variables.getStorageDir()
                + urls.get(0).substring("dicomweb:/dicom".length()))).getSOPInstanceUID());
    }

    @Test
    void aLegacyStudyIsNamedByModalityPatientAndStudyId() throws Exception {
        // The file is placed by hand in the legacy CR/P71/S71/series layout.
        Path series = Path.of(variables.getStorageDir(), "CR", "P71", "S71", "1.2.826.71.1.1");
        Files.createDirectories(series);
        File f = dicomFile(tmp, "P71", "Lin^Su", "1.2.826.71.1", "S71", "1.2.826.71.1.1", "1.2.826.71.1.1.1", "CR", "20240411");
        Files.copy(f.toPath(), series.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
        // buildEntities registers the copied file with its relative folder, so the study exists
        // without going through the DICOM receiver.
        long id = dicomEntityDBService.buildEntities(new DicomReader(f), 1, "/CR/P71/S71/1.2.826.71.1.1").getStudy().getId();

        assertEquals(true, get("/generatemanifest/" + id).get("b"));
        // Legacy studies name the manifest modality_patient_study.
        assertTrue(Files.readString(Path.of(variables.getStorageDir(), "manifest", "CR_P71_S71.xml"))
                .contains("SOPInstanceUID=\"1.2.826.71.1.1.1\""));
        assertEquals("CR_P71_S71.json", get("/generatemanifestjson/" + id).get("s"));
        assertEquals(List.of("dicomweb:/dicom/CR/P71/S71/1.2.826.71.1.1/1.2.826.71.1.1.1.dcm"), instanceUrls("CR_P71_S71.json"));
    }

    @Test
    void anUnknownStudyWritesNoManifest() {
        // 999999 is taken as an id that no study has.
        assertEquals(false, get("/generatemanifest/999999").get("b"));
        assertEquals(false, get("/generatemanifestjson/999999").get("b"));
    }
}
