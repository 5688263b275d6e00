/*
 * Checks the system-issue reporting both over HTTP and through DashboardData. The first test calls
 * /system-issues and /app-version on the running web server and checks status codes, the opening
 * of each JSON body and that no internet-connection issue is reported. The second test configures
 * the hospital with a DICOM port that nothing listens on and a storage folder that does not exist.
 * It reads dashboardData.issues() while the Desktop is still open and expects both problems as
 * ERROR issues, with an error first in the list.
 */
package com.obridex.acefx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obridex.PacsTestBase;
import com.obridex.acefx.dashboard.DashboardData;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;

class SystemIssuesTest extends PacsTestBase {

    @Autowired
    ApplicationContext context;

    @Autowired
    DashboardData dashboardData;

    /**
     * local.server.port holds the port the embedded web server actually bound, so requests reach
     * this test's server.
     */
    @Value("${local.server.port}")
    int webPort;

    @TempDir
    Path tmp;

    /**
     * Bodies are read as strings so that failed assertions can print the whole response.
     */
    private HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + webPort + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void systemIssuesAndAppVersionAnswer() throws Exception {
        HttpResponse<String> issues = get("/system-issues");
        assertEquals(200, issues.statusCode());
        // The issue list comes back as a JSON array.
        assertTrue(issues.body().startsWith("["), issues.body());
        // the internet and clock checks ask the cloud stand-in, which answers
        assertFalse(issues.body().contains("No internet connection"), issues.body());

        HttpResponse<String> version = get("/app-version");
        assertEquals(200, version.statusCode());
        // The version answer is a JSON object whose first key is "version".
        assertTrue(version.body().startsWith("{\"version\":"), version.body());
    }

    @Test
    void aClosedDicomPortAndAMissingStorageFolderAreErrors() throws Exception {
        int closedPort;
        // Binding port 0 lets the operating system pick a free port, and closing the socket at
        // once leaves a port number that nothing listens on.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // "gone" is never created in the temp folder, so this path is certain to be missing.
        String missing = tmp.resolve("gone").toString();
        List<DashboardData.Issue> issues;
        try (Desktop desktop = new Desktop(context)) {
            // The port setting is a comma-separated list: DICOM_PORT from the base class plus the
            // closed port, so only the second should be reported.
            desktop.setUpHospital(DICOM_PORT + "," + closedPort, missing);
            // Issues are read before the Desktop closes, while this hospital setup still applies.
            issues = dashboardData.issues();
        }

        List<String> errors = issues.stream().filter(i -> i.severity() == DashboardData.Issue.Severity.ERROR)
                .map(DashboardData.Issue::title).toList();
        assertTrue(errors.contains("DICOM port " + closedPort + " is not listening"), errors.toString());
        assertTrue(errors.contains("Storage folder is missing: " + missing), errors.toString());
        // The first entry must be an error, so errors are expected ahead of any other severity.
        assertEquals(DashboardData.Issue.Severity.ERROR, issues.get(0).severity());
    }
}
