/*
 * Spring service that, after injection, copies a Firestore client, a timeout value and a
 * collection name from FirebaseService into its own instance fields.
 */
package com.obridex.realtime.operations;

import com.google.cloud.firestore.Firestore;
import com.obridex.realtime.controller.FireStoreController;
import com.obridex.realtime.service.FirebaseService;

import jakarta.annotation.PostConstruct;

import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FirebaseOperationsService {
    /**
     * Log records from this class carry FireStoreController's logger name.
     */
    Logger logger = Logger.getLogger(FireStoreController.class.getName());
    private Firestore firestore;
    private long TIMEOUT_SECONDS;
    @Autowired
    FirebaseService firebaseService;
    private String studyCollection;
    /**
     * Until this runs, the three fields hold null or zero.
     */
    @PostConstruct
    private void initSetup() throws Exception {
        this.firestore = firebaseService.getFirestore();
        this.TIMEOUT_SECONDS = firebaseService.getTIMEOUT_SECONDS();
        this.studyCollection = firebaseService.getStudyCollection();
    }
}
