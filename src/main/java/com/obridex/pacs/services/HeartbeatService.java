package com.obridex.pacs.services;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.firestore.Firestore;
import com.google.cloud.firestore.FirestoreOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * The Firestore client of the Puru cloud that does not depend on this installation's settings,
 * so it works before setup (machine activation runs during setup, before any cloud settings are
 * saved). The project is the one of the installation's service-account credentials; the
 * FIRESTORE_EMULATOR_HOST environment variable, when set, points the client at an emulator.
 */
@Service
public class HeartbeatService {

    private static final Logger LOG = LoggerFactory.getLogger(HeartbeatService.class);

    private volatile Firestore firestore;

    /**
     * The Puru cloud's Firestore, built on first use and then reused; {@code null} when there are
     * no credentials or the client cannot be built. A failed attempt is tried again on the next call.
     */
    public Firestore firestore() {
        // Double-checked locking on this instance, as in GoogleAPIService.getGC.
        if (firestore == null) {
            synchronized (this) {
                if (firestore == null) {
                    GoogleCredentials credentials = GoogleAPIService.getGC();
                    if (credentials == null) {
                        // Not cached: once credentials appear, the next call builds the client.
                        return null;
                    }
                    try {
                        FirestoreOptions.Builder builder = FirestoreOptions.newBuilder().setCredentials(credentials);
                        // Only service-account keys carry a project id. For other credentials, the
                        // builder's own default project applies.
                        if (credentials instanceof ServiceAccountCredentials sa && sa.getProjectId() != null) {
                            builder.setProjectId(sa.getProjectId());
                        }
                        firestore = builder.build().getService();
                    } catch (Exception e) {
                        LOG.warn("Could not connect to the Puru cloud: {}", e.getMessage());
                        return null;
                    }
                }
            }
        }
        return firestore;
    }
}
