package com.obridex;

import com.google.firebase.FirebaseApp;
import com.obridex.pacs.entities.PuruProperty;
import com.obridex.pacs.entities.PuruPropertyRepository;
import com.obridex.pacs.services.VariableFactoryService;
import com.obridex.realtime.controller.FireStoreController;
import com.obridex.realtime.controller.InitController;
import com.obridex.realtime.controller.RMQListenerController;
import com.obridex.realtime.operations.CloudStorageOperations;
import com.obridex.realtime.pojo.PropertyCluster;
import com.obridex.realtime.service.FirebaseService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.ReflectionUtils;

/**
 * An online hospital (SUNRISE of the stand-in's data file) behind the activation check: the settings
 * rows setup saves for it, its cluster read through the program's cluster lookup. The cloud beans
 * that read settings once at start are brought up again through their own constructors and start
 * methods; {@link #takeDown()} removes the rows and brings them up offline again.
 */
public final class OnlineHospital {

    public static final String CODE = "SUNRISE";
    public static final String COLLECTION = "prod-sunrise-studies";

    private static ApplicationContext context;

    private OnlineHospital() {
    }

    public static synchronized void bringUp(ApplicationContext ctx) throws Exception {
        // A second call does nothing until takeDown, so the rows are saved once.
        if (context != null) {
            return;
        }
        // The rows are taken from the program's own cluster lookup, so they match what it would
        // save itself.
        PropertyCluster cluster = ctx.getBean(InitController.class).getPropertyCluster("standin-west");
        Map<String, String> rows = new LinkedHashMap<>();
        rows.put("study_identity_mode", "STUDY_UID");
        rows.put("hospital_code", CODE);
        rows.put("online_allowed", "true");
        rows.put("approach", "2");
        rows.put("property_cluster", "standin-west");
        rows.put("gc_project_id", cluster.getProjectId());
        rows.put("gc_dataset", cluster.getDataset());
        rows.put("gc_datastore", cluster.getDatastore());
        rows.put("gc_region", cluster.getRegion());
        rows.put("fb_collection", cluster.getCollectionName());
        rows.put("firestore_url", cluster.getFirestoreUrl());
        rows.put("storage_bucket", cluster.getBucketName());
        rows.put("init", "1");
        // The order of saving does not matter, since settings are only loaded afterwards in
        // restartCloudBeans.
        rows.forEach((k, v) -> ctx.getBean(PuruPropertyRepository.class).save(new PuruProperty(k, v)));
        // The context is set before the restart, so takeDown can still remove the rows if the
        // restart throws.
        context = ctx;
        restartCloudBeans(ctx);
    }

    public static synchronized void takeDown() {
        if (context == null) {
            return;
        }
        // These keys must be the same as the ones saved in bringUp, or rows stay behind for later
        // tests.
        context.getBean(PuruPropertyRepository.class).deleteAllById(java.util.List.of("study_identity_mode",
                "hospital_code", "online_allowed", "approach", "property_cluster", "gc_project_id", "gc_dataset",
                "gc_datastore", "gc_region", "fb_collection", "firestore_url", "storage_bucket", "init"));
        restartCloudBeans(context);
        context = null;
    }

    /** What the program's start does for these beans, on the settings as they are now. */
    private static void restartCloudBeans(ApplicationContext ctx) {
        // The settings are loaded first, because the beans rebuilt below read them while they
        // start.
        ctx.getBean(VariableFactoryService.class).load();
        FirebaseService firebase = ctx.getBean(FirebaseService.class);
        // An earlier client ends at once, with its listener; its app can then be deleted.
        if (firebase.getFirestore() != null) {
            firebase.getFirestore().shutdownNow();
        }
        // FirebaseApp refuses to initialize an app under a name that already exists, so every app
        // is deleted before the rebuild.
        FirebaseApp.getApps().forEach(FirebaseApp::delete);
        AutowireCapableBeanFactory factory = ctx.getAutowireCapableBeanFactory();
        // A fresh bean runs its constructor and start methods. Its fields are then copied into the
        // existing singleton, so other beans holding it see the new client.
        ReflectionUtils.shallowCopyFieldState(factory.createBean(FirebaseService.class), firebase);
        // initSetup is called by name through reflection.
        ReflectionTestUtils.invokeMethod(ctx.getBean(CloudStorageOperations.class), "initSetup");
        RMQListenerController rmq = ctx.getBean(RMQListenerController.class);
        // RMQListenerController keeps its own copies of the client and the collection. They are
        // set only after FirebaseService has been rebuilt.
        ReflectionTestUtils.setField(rmq, "firestore", firebase.getFirestore());
        ReflectionTestUtils.setField(rmq, "studyCollection", firebase.getStudyCollection());
        // The new instance is not kept; it is created only for what its construction and start do.
        factory.createBean(FireStoreController.class);
    }
}
