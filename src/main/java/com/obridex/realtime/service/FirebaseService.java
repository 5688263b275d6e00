/*
 * Connects the application to Firebase at startup when the settings report that they are
 * initialized and that online use is allowed, and otherwise leaves it in offline mode. The
 * constructor builds the default Firebase app and takes its Firestore client. It then separately
 * builds a Cloud Storage client for the configured bucket on a configurable host, and the getters
 * hand these objects to callers. Any failure during setup is logged and swallowed, so in offline
 * mode or after a failed start each getter returns null for whatever was not yet assigned, and
 * callers must check for null.
 */
package com.obridex.realtime.service;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.firestore.Firestore;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.cloud.FirestoreClient;
import com.obridex.pacs.services.GoogleAPIService;
import com.obridex.pacs.services.VariableFactoryService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
@Order(value = Ordered.HIGHEST_PRECEDENCE)
public class FirebaseService {
    private String studyCollection;
    private Firestore firestore;
    private long TIMEOUT_SECONDS;
    private Bucket bucket;
    private String bucketName;
    private Storage storage;

    private static final Logger logger = LoggerFactory.getLogger(FirebaseService.class);


    public FirebaseService(@Autowired VariableFactoryService variableFactoryService,
                           @Autowired GoogleAPIService googleAPIService,
                           @Value("${puru.cloud.storage-host:https://storage.googleapis.com}") String storageHost) {
        // Set before the try block, so the timeout is 10 in offline mode and after a failed start
        // as well.
        TIMEOUT_SECONDS = 10;
        try {
            logger.info("Firebase Service Initializing");
            if (!variableFactoryService.isInit() || !variableFactoryService.isOnlineAllowed()) {
                logger.info("Initializing for Offline Mode");
            } else {
                logger.info("Initializing FBCollection:{}, OnlineMode:{}", variableFactoryService.getCollectionName(), variableFactoryService.isOnlineAllowed());
                GoogleCredentials googleCredentials = GoogleAPIService.getGC();
                FirebaseOptions options = FirebaseOptions.builder()
                        .setCredentials(googleCredentials)
                        .setDatabaseUrl(variableFactoryService.getFirestoreURL())
                        .setStorageBucket(variableFactoryService.getStorageBucketName())
                        .build();
                // Registers the default app; the Firestore client fetched on the next line is
                // taken from this default app, so this call must come first.
                FirebaseApp.initializeApp(options);
                this.firestore = FirestoreClient.getFirestore();
                this.studyCollection = variableFactoryService.getCollectionName();
                // Firebase's StorageClient always talks to Google's host; this client takes the
                // host from the puru.cloud.storage-host setting.
                this.bucket = StorageOptions.newBuilder().setCredentials(googleCredentials).setHost(storageHost)
                        .build().getService().get(variableFactoryService.getStorageBucketName());
                // Storage.get returns null for a missing bucket rather than throwing; the
                // exception thrown here lands in the catch below, leaving firestore and
                // studyCollection set but bucketName and storage null.
                if (bucket == null) {
                    throw new IllegalStateException("Bucket " + variableFactoryService.getStorageBucketName() + " does not exist");
                }
                this.bucketName = bucket.getName();
                storage = bucket.getStorage();
                // Reports the emulator host, tagged as an emulator, when the Firestore options
                // carry one, and the regular service host otherwise.
                String firestoreHost = firestore.getOptions().getEmulatorHost() != null
                        ? firestore.getOptions().getEmulatorHost() + " (emulator)" : firestore.getOptions().getHost();
                logger.info("Firebase Service Initialized: Firestore at {}, project {}, bucket {} at {}",
                        firestoreHost, firestore.getOptions().getProjectId(), bucketName, storageHost);
            }
        } catch (Exception e) {
            logger.error("App init has failed, check internet connectivity", e);
        }
    }

    public String getStudyCollection() {
        return studyCollection;
    }

    public Firestore getFirestore() {
        return firestore;
    }

    public long getTIMEOUT_SECONDS() {
        return TIMEOUT_SECONDS;
    }

    public Bucket getBucket() {
        return bucket;
    }

    public String getBucketName() {
        return bucketName;
    }

    public Storage getStorage() {
        return storage;
    }
}
