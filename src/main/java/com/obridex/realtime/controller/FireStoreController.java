/*
 * Starts a Firestore snapshot listener at construction time, but only when VariableFactoryService
 * reports the system as initialized and online use as allowed. The listener watches study
 * documents for this institute whose report has arrived but is not yet marked downloaded. Each
 * added or modified document is handed to a new thread, which maps it to a Study and publishes it
 * to the message broker under "download_file_from_cloud_storage". The constructor blocks until the
 * first snapshot arrives or the timeout expires, and any failure there is only logged.
 */
package com.obridex.realtime.controller;

import com.google.api.core.SettableApiFuture;
import com.google.cloud.firestore.CollectionReference;
import com.google.cloud.firestore.DocumentChange;
import com.google.cloud.firestore.DocumentSnapshot;
import com.google.cloud.firestore.EventListener;
import com.google.cloud.firestore.Firestore;
import com.google.cloud.firestore.FirestoreException;
import com.google.cloud.firestore.QuerySnapshot;
import com.google.firebase.database.annotations.Nullable;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.services.MessageBrokerService;
import com.obridex.pacs.services.VariableFactoryService;
import com.obridex.realtime.config.RealtimeConstants;
import com.obridex.realtime.service.FirebaseService;
import com.obridex.realtime.utils.MappingUtil;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Controller;

@Controller
@Order(Integer.MAX_VALUE)
// Reports the listener finds are downloaded through CloudStorageOperations' statics, set when that bean starts.
@DependsOn("cloudStorageOperations")
public class FireStoreController {

    private static final Logger logger = LoggerFactory.getLogger(FireStoreController.class);

    /**
     * Firestore collection name taken from FirebaseService; it stays null when setup is skipped,
     * and a null or blank value keeps the listener from starting.
     */
    private String studyCollection;
    /**
     * Set to true in listenForChanges before the listener is registered, so it is true even if the
     * first snapshot never arrives in time.
     */
    boolean isListenerStarted = false;

    final MessageBrokerService messageBrokerService;
    private Firestore firestore;
    /**
     * How long listenForChanges waits for the first snapshot; it stays 0 when setup is skipped.
     */
    private long TIMEOUT_SECONDS;
    private String instituteId;

    /**
     * Spring calls this once, and all Firestore setup happens here, so the listener starts during
     * bean creation; a failure, including a timeout waiting for the first snapshot, is caught and
     * logged as offline.
     */
    FireStoreController(@Autowired VariableFactoryService variableFactoryService, @Autowired FirebaseService firebaseService,
                        @Autowired MessageBrokerService messageBrokerService) {
        this.messageBrokerService = messageBrokerService;
        logger.info("Initializing FireStoreController {} ", variableFactoryService.isOnlineAllowed());
        if (variableFactoryService.isInit() && variableFactoryService.isOnlineAllowed()) {
            try {
                instituteId = variableFactoryService.getInstituteNameCaps();
                firestore = firebaseService.getFirestore();
                TIMEOUT_SECONDS = firebaseService.getTIMEOUT_SECONDS();
                studyCollection = firebaseService.getStudyCollection();
                if (studyCollection == null || studyCollection.isBlank()) {
                    logger.error("Not able to start collection listener for {}", studyCollection);
                } else {
                    listenForChanges();
                }
            } catch (Exception e) {
                logger.error("System seems to be offline.", e);
            }
        } else {
            logger.info("Firestore Controller does not needed init: {}, onlineAllowed: {}", variableFactoryService.isInit(), variableFactoryService.isOnlineAllowed());
        }
    }

    /**
     * Registers a listener with three equality filters: reportDownloadedAtRt false, reportArrived
     * true and instituteId equal to this institute. It returns the changes of the first snapshot,
     * waiting up to TIMEOUT_SECONDS; on timeout future.get throws, but the listener is already
     * registered and keeps handling later events.
     */
    List<DocumentChange> listenForChanges() throws Exception {
        logger.info("Listener started for DICOM Reports at: {} for InstituteID: {}", studyCollection, instituteId);
        // Completed once, from the first successful snapshot, so the caller can block until the
        // listener is live.
        SettableApiFuture<List<DocumentChange>> future = SettableApiFuture.create();
        CollectionReference collectionRef = firestore.collection(studyCollection);
        isListenerStarted = true;
        collectionRef.whereEqualTo(RealtimeConstants.DECISION_FIELD_FIREBASE_DICOM, false)
                .whereEqualTo("reportArrived", true)
                .whereEqualTo("instituteId", instituteId)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirestoreException e) {
                        // On a listen error the snapshot is not read and the future is not
                        // completed, so the caller keeps waiting until the timeout.
                        if (e != null) {
                            logger.error("Listen failed", e);
                            return;
                        }
                        for (DocumentChange dc : snapshots.getDocumentChanges()) {
                            // Added and modified changes both start a download, so a document that
                            // changes while it still matches the filters is handed over again.
                            switch (dc.getType()) {
                                case ADDED:
                                    logger.info("New Study : ");
                                    handleIncomingStudy(dc);
                                    break;
                                case MODIFIED:
                                    logger.info("Modified Study event came");
                                    handleIncomingStudy(dc);
                                    break;
                                // A document that leaves the query, for example once its
                                // reportDownloadedAtRt becomes true, arrives as REMOVED and needs
                                // no action.
                                case REMOVED:
                                    logger.info("Removed city: " + dc.getDocument().getData());
                                    break;
                                default:
                                    logger.info("Document was found, Default case executed: " + dc.getType());
                                    break;
                            }
                        }
                        // Later snapshots are still processed by the loop above but leave the
                        // completed future unchanged.
                        if (!future.isDone()) {
                            future.set(snapshots.getDocumentChanges());
                        }
                    }
                });
        return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }


    /**
     * Each change gets its own thread, so the listener callback returns without waiting for
     * mapping or the broker.
     */
    private void handleIncomingStudy(DocumentChange dc) {
        IncomingStudyThread thread = new IncomingStudyThread(dc.getDocument());
        thread.start();
    }

    class IncomingStudyThread extends Thread {

        private DocumentSnapshot document;

        public IncomingStudyThread(DocumentSnapshot document) {
            this.document = document;
        }

        @Override
        public void run() {
            // The download itself happens wherever the broker message is consumed; this thread
            // only maps the document and publishes it.
            Study study = MappingUtil.castFirebaseDocumentToStudy(document);
            if (messageBrokerService != null) {
                messageBrokerService.sendMessage("download_file_from_cloud_storage", study);
            } else {
                System.err.println("MessageBrokerService is null");
            }
        }
    }
}
