package com.obridex;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts and stops the cloud stand-in ({@code node stubs/cloud/start.js}) on the ports the
 * surefire configuration points the program at. Stopped and started again, it keeps its
 * service-account key (stubs/cloud/run/service-account.json), so the program's cached credentials
 * and access tokens stay valid.
 */
public final class CloudStandIn {

    /**
     * This uses the same property and default as STANDIN_HTTP_PORT in start(), so the URL reaches
     * the running process.
     */
    public static final String BASE_URL = "http://127.0.0.1:" + System.getProperty("test.http.port", "18791");

    private static final Path ENV_FILE = Path.of("stubs/cloud/run/env.sh");

    private static Process process;

    private CloudStandIn() {
    }

    public static synchronized void start() throws Exception {
        // A second start in the same JVM keeps the running process, so all test classes share one.
        if (process != null && process.isAlive()) {
            return;
        }
        // The env file appearing is the ready signal. A file left from an earlier run would end
        // the wait before the process is listening.
        Files.deleteIfExists(ENV_FILE);
        ProcessBuilder pb = new ProcessBuilder("node", "stubs/cloud/start.js")
                .redirectErrorStream(true)
                .redirectOutput(new File("target/cloud-stand-in.log"));
        pb.environment().put("STANDIN_FIRESTORE_PORT", System.getProperty("test.firestore.port", "18790"));
        pb.environment().put("STANDIN_HTTP_PORT", System.getProperty("test.http.port", "18791"));
        process = pb.start();
        // Each start adds a hook. Extra calls to stop do nothing once the process is null.
        Runtime.getRuntime().addShutdownHook(new Thread(CloudStandIn::stop));
        // Waits up to 30 s, and fails early if the process exits before writing the file.
        long end = System.currentTimeMillis() + 30_000;
        while (!Files.exists(ENV_FILE)) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("cloud stand-in did not start, see target/cloud-stand-in.log");
            }
            Thread.sleep(200);
        }
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                // Waiting for the exit frees the ports before a later start binds them again.
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
    }

    /** What the stand-in recorded of one kind (e.g. slack, whatsapp, email), as JSON. */
    public static String recorded(String kind) throws Exception {
        HttpResponse<String> r = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(BASE_URL + "/_recorded/" + kind)).build(),
                HttpResponse.BodyHandlers.ofString());
        // The body is returned whatever the status code.
        return r.body();
    }
}
