/*
 * Starts the application and checks over real HTTP that a file written under the storage folder
 * comes back byte for byte as application/dicom. It also checks that files in the viewer folder
 * are served, that extensionless paths fall back to an index page, and that missing files give
 * 404. installViewer gives each test a fresh viewer folder with index.html and app.js, and
 * removeViewer deletes it afterwards, so the tests don't depend on each other's viewer files.
 */
package com.obridex.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obridex.PacsTestBase;
import com.obridex.pacs.services.BrowserViewerService;
import com.obridex.pacs.services.VariableFactoryService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClient;

class StoredFileServingTest extends PacsTestBase {

    @LocalServerPort
    int port;

    @Autowired
    VariableFactoryService variables;

    @Autowired
    BrowserViewerService viewer;

    /** A folder with an index.html stands in for the viewer, which is another program. */
    @BeforeEach
    void installViewer() throws Exception {
        Files.createDirectories(viewer.getViewerDir().toPath());
        Files.writeString(viewer.getViewerDir().toPath().resolve("index.html"), "<html>viewer</html>");
        Files.writeString(viewer.getViewerDir().toPath().resolve("app.js"), "var viewer = 1;");
    }

    @AfterEach
    void removeViewer() throws Exception {
        FileUtils.deleteDirectory(viewer.getViewerDir());
    }

    private ResponseEntity<byte[]> get(String path) {
        // The status handler accepts every status and does nothing, so a 404 still returns a
        // ResponseEntity instead of throwing, and tests can assert on the code.
        return RestClient.builder().defaultStatusHandler(s -> true, (q, r) -> { }).build()
                .get().uri("http://localhost:" + port + path).retrieve().toEntity(byte[].class);
    }

    private String text(String path) {
        // Decodes the body with the platform's default charset; it is only called on paths
        // expected to return a body.
        return new String(get(path).getBody());
    }

    @Test
    void storedFilesTheViewerAndTheWebPageAreServed() throws Exception {
        Path stored = Path.of(variables.getStorageDir(), "2024", "0412", "1.2.826.80.1", "1.2.826.80.1.1", "1.2.826.80.1.1.1.dcm");
        Files.createDirectories(stored.getParent());
        Files.write(stored, new byte[] {1, 2, 3, 4});
        // The URL is the stored file's path relative to the storage folder, placed below /dicom.
        ResponseEntity<byte[]> dicom = get("/dicom/2024/0412/1.2.826.80.1/1.2.826.80.1.1/1.2.826.80.1.1.1.dcm");
        assertEquals(200, dicom.getStatusCode().value());
        assertEquals("application/dicom", dicom.getHeaders().getContentType().toString());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, dicom.getBody());

        assertEquals("<html>viewer</html>", text("/viewer-app/"));
        assertEquals("var viewer = 1;", text("/viewer-app/app.js"));
        // The root path serves the application's own page, recognised here by its title.
        assertTrue(text("/").contains("<title>PACS Ace</title>"));
    }

    @Test
    void extensionlessPathsFallBackToTheirIndexAndMissingFilesAreNotFound() {
        // study/42 has no extension, so the viewer's index.html is returned as for a client-side
        // route, while missing.js has one and gives 404.
        assertEquals("<html>viewer</html>", text("/viewer-app/study/42"));
        assertEquals(404, get("/viewer-app/missing.js").getStatusCode().value());
        assertEquals(404, get("/dicom/2024/0412/no-such.dcm").getStatusCode().value());
        assertTrue(text("/worklist/today").contains("<title>PACS Ace</title>"));
    }

    @Test
    void withoutAViewerFolderItsPathsAreNotFound() throws Exception {
        // Deleting the folder that installViewer created shows that the fallback needs the
        // viewer's files to exist. removeViewer then meets a folder that is already gone, which
        // deleteDirectory returns from quietly.
        FileUtils.deleteDirectory(viewer.getViewerDir());
        assertEquals(404, get("/viewer-app/study/42").getStatusCode().value());
    }
}
