/*
 * Runs each cloud job as the start-up or scheduler would, against the CloudStandIn services.
 * Set-up rows are saved before each test and closed after it. Log output is captured by attaching
 * a temporary Log4j appender to the logger of the class under test, so exact messages can be
 * asserted. Beans that keep settings or names are created afresh through the autowire factory
 * rather than taken from the shared context.
 */
package com.obridex.pacs.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obridex.CloudStandIn;
import com.obridex.PacsTestBase;
import com.obridex.SetupRows;
import com.obridex.pacs.entities.PuruPropertyRepository;
import com.obridex.realtime.service.FirebaseService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * The cloud jobs of a set-up, online installation, begun from the rows setup saves (the stand-in
 * refuses activation): Firebase at start, the hospital's name, the 6-hourly activation refresh and
 * the Slack start-up message.
 */
class CloudAfterSetupTest extends PacsTestBase {

    @Autowired
    ApplicationContext context;

    @Autowired
    PuruPropertyRepository puruPropertyRepository;

    @Autowired
    MachineActivationService machineActivationService;

    @Autowired
    SlackService slackService;

    /**
     * The rows saved for the running test, closed after it so every test starts from the same
     * set-up.
     */
    private SetupRows rows;

    @BeforeEach
    void saveSetupRows() {
        rows = SetupRows.save(puruPropertyRepository, context.getBean(VariableFactoryService.class));
    }

    @AfterEach
    void restoreRows() {
        rows.close();
    }

    /** The messages the class logs while the action runs. */
    private static List<String> logged(Class<?> source, Runnable action) {
        // A copy-on-write list, because the appender may add to it from another thread while the
        // test reads it.
        List<String> lines = new CopyOnWriteArrayList<>();
        // Named after the source class, with no filter or layout, and ignoring exceptions. Only
        // each event's formatted message text is kept.
        AbstractAppender appender = new AbstractAppender("test-" + source.getSimpleName(), null, null, true,
                Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        // The cast to the Log4j core Logger allows adding an appender at runtime. Removal in
        // finally stops later logging from landing in this list even when the action throws.
        Logger logger = (Logger) LogManager.getLogger(source);
        logger.addAppender(appender);
        try {
            action.run();
        } finally {
            logger.removeAppender(appender);
            appender.stop();
        }
        return lines;
    }

    @Test
    void theStartInitialisesFirebaseAgainstTheStandIn() throws Exception {
        // The service reads its settings once, when the start builds it: build it as the start does.
        FirebaseService[] firebase = new FirebaseService[1];
        // A one-element array lets the lambda hand the created bean back to the test.
        List<String> log = logged(FirebaseService.class,
                () -> firebase[0] = context.getAutowireCapableBeanFactory().createBean(FirebaseService.class));
        try {
            // The expected line is built from FIRESTORE_EMULATOR_HOST and CloudStandIn.BASE_URL,
            // so it follows whatever the environment sets. The captured log is the failure
            // message.
            assertTrue(log.contains("Firebase Service Initialized: Firestore at " + System.getenv("FIRESTORE_EMULATOR_HOST")
                    + " (emulator), project puru-standin, bucket puru-standin-west at " + CloudStandIn.BASE_URL), log.toString());
            assertEquals("puru-standin-west", firebase[0].getBucketName());
            assertEquals("prod-sunrise-studies", firebase[0].getStudyCollection());
            // The Firestore read waits at most 10 seconds. The stored name is upper case, unlike
            // the form HospitalInfoService returns in the next test.
            assertEquals("SUNRISE MULTISPECIALITY HOSPITAL", firebase[0].getFirestore().collection("hospital")
                    .document("SUNRISE").get().get(10, TimeUnit.SECONDS).getString("name"));
        } finally {
            // Deletes the default FirebaseApp the created service registered, because Firebase
            // refuses a second default app in the same JVM.
            FirebaseApp.getApps().stream().filter(app -> FirebaseApp.DEFAULT_APP_NAME.equals(app.getName()))
                    .forEach(FirebaseApp::delete);
        }
    }

    @Test
    void theHospitalNameComesFromItsFirestoreDocument() {
        // A new instance, so no name cached by an earlier use in the shared context is given instead.
        HospitalInfoService hospital = context.getAutowireCapableBeanFactory().createBean(HospitalInfoService.class);

        // name gives the stored upper-case name in title case, and displayName adds a place after
        // a comma.
        assertEquals("SUNRISE", hospital.code());
        assertEquals("Sunrise Multispeciality Hospital", hospital.name());
        assertEquals("Sunrise Multispeciality Hospital, Pune", hospital.displayName());
    }

    @Test
    void theActivationRefreshRunsTheClaimAndLogsTheRefusal() {
        // As the scheduler calls it (every 6 hours, the first a minute after the start).
        List<String> log = logged(MachineActivationService.class, machineActivationService::refreshBinding);

        // The refusal names the computer already holding the activation and this computer's name
        // from MachineIdentity. The active list then has exactly one machine, and it is not this
        // one.
        assertTrue(log.contains("Machine registration not refreshed: PACS Ace for SUNRISE is already activated on "
                + "SUNRISE-RECEPTION-PC, since 11 Mar 2024. Only 1 computer is allowed. To move PACS Ace to this computer ("
                + MachineIdentity.machineName() + "), ask Northwind support to reset the old computer in Northwind Console → Machines."),
                log.toString());
        List<MachineActivationService.Machine> machines = machineActivationService.activeMachines("SUNRISE");
        assertEquals(1, machines.size());
        assertFalse(MachineActivationService.includesThisMachine(machines));
    }

    @Test
    void theStartUpMessageReachesSlack() throws Exception {
        // The start sends it once for each DICOM listener it starts.
        slackService.sendStartUpMessage();

        JsonElement startup = null;
        // Each recorded message has a hook and a payload. The test keeps a message from the
        // startup hook whose text starts with the start-up wording.
        for (JsonElement message : JsonParser.parseString(CloudStandIn.recorded("slack")).getAsJsonArray()) {
            String text = message.getAsJsonObject().getAsJsonObject("payload").get("text").getAsString();
            if ("startup".equals(message.getAsJsonObject().get("hook").getAsString())
                    && text.startsWith("SUNRISE started Puru Pacs Ace at ")) {
                startup = message;
            }
        }
        // On failure the whole Slack recording is shown.
        assertNotNull(startup, CloudStandIn.recorded("slack"));
    }
}
