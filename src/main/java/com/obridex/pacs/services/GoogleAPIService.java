package com.obridex.pacs.services;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.healthcare.v1.CloudHealthcare;
import com.google.api.services.healthcare.v1.CloudHealthcareScopes;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The installation's Google credentials (the service-account key file named by
 * {@code GOOGLE_APPLICATION_CREDENTIALS}) and the Cloud Healthcare client built on them.
 */
@Service
public class GoogleAPIService {

    /**
     * Double-checked locking: the unlocked read is the fast path once credentials exist, and the
     * class lock makes sure only one caller reads the key file.
     */
    private static final Logger LOG = LoggerFactory.getLogger(GoogleAPIService.class);

    private static final String CREDENTIALS_ENV = "GOOGLE_APPLICATION_CREDENTIALS";
    private static final String APPLICATION_NAME = "PuruPacsAce";
    private static final int TIMEOUT_MS = 60_000;

    /** Root URL of the Cloud Healthcare API; set from {@code puru.cloud.healthcare-root-url}. */
    private static volatile String healthcareRootUrl = CloudHealthcare.DEFAULT_ROOT_URL;

    /**
     * Volatile so a thread that skips the lock still sees fully built credentials. Stays null
     * until a read succeeds.
     */
    private static volatile GoogleCredentials credentials;

    public GoogleAPIService(
            @Value("${puru.cloud.healthcare-root-url:https://healthcare.googleapis.com/}") String healthcareRootUrl) {
        GoogleAPIService.healthcareRootUrl = healthcareRootUrl.endsWith("/") ? healthcareRootUrl : healthcareRootUrl + "/";
    }

    /**
     * The service-account credentials of this installation, scoped for cloud-platform, or
     * {@code null} when there are none. Only the key file named by GOOGLE_APPLICATION_CREDENTIALS
     * is read, so no metadata server is probed. A failed read is tried again on the next call.
     */
    public static GoogleCredentials getGC() {
        if (credentials == null) {
            synchronized (GoogleAPIService.class) {
                if (credentials == null) {
                    String keyFile = System.getenv(CREDENTIALS_ENV);
                    if (StringUtils.isBlank(keyFile)) {
                        LOG.warn("No cloud credentials: {} is not set", CREDENTIALS_ENV);
                        // Nothing is stored, so a later call looks at the variable again.
                        return null;
                    }
                    try (InputStream in = new FileInputStream(keyFile)) {
                        // The cloud-platform scope covers every Google Cloud API this program
                        // calls with these credentials.
                        credentials = GoogleCredentials.fromStream(in)
                                .createScoped(Collections.singleton(CloudHealthcareScopes.CLOUD_PLATFORM));
                    } catch (IOException e) {
                        LOG.error("Cloud credentials could not be read from {}: {}", keyFile, e.getMessage());
                        // Credentials stay null, so the next call reads the file again instead of
                        // keeping the failure.
                        return null;
                    }
                }
            }
        }
        return credentials;
    }

    /** A valid OAuth access token of the installation's credentials, refreshed when expired. */
    public static String getAccessToken() throws IOException {
        GoogleCredentials gc = getGC();
        if (gc == null) {
            throw new IOException("no cloud credentials (" + CREDENTIALS_ENV + ")");
        }
        // The first call always fetches a token, because fresh credentials hold none. Later calls
        // reach the network only when the token has expired or is about to.
        gc.refreshIfExpired();
        return gc.getAccessToken().getTokenValue();
    }

    /** The Cloud Healthcare client, authorised with the installation's credentials. */
    public static CloudHealthcare createClient() throws IOException {
        GoogleCredentials gc = getGC();
        if (gc == null) {
            throw new IOException("no cloud credentials (" + CREDENTIALS_ENV + ")");
        }
        HttpRequestInitializer credentialsInitializer = new HttpCredentialsAdapter(gc);
        // The adapter sets the Authorization header first. Both timeouts are then applied to every
        // request the client makes.
        HttpRequestInitializer requestInitializer = request -> {
            credentialsInitializer.initialize(request);
            request.setConnectTimeout(TIMEOUT_MS);
            request.setReadTimeout(TIMEOUT_MS);
        };
        return new CloudHealthcare.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), requestInitializer)
                .setApplicationName(APPLICATION_NAME)
                .setRootUrl(healthcareRootUrl)
                .build();
    }
}
