/*
 * Checks the first-run setup flow, both through the setup screen and through DashboardData.setUp
 * directly, and checks that a failed run stores neither the "init" nor the "hospital_code"
 * property. The screen test changes controls inside fx and waits for UI results with awaitFx. The
 * direct test receives step numbers through setUp's callback and reads the outcome from the
 * returned SetupResult. It also swaps InitController's private URL_INIT field by reflection, so it
 * restores the saved value in a finally block, leaving the bean as it found it for later tests.
 */
package com.obridex.acefx;

import static com.obridex.acefx.Desktop.awaitFx;
import static com.obridex.acefx.Desktop.click;
import static com.obridex.acefx.Desktop.fx;
import static com.obridex.acefx.Desktop.textOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obridex.PacsTestBase;
import com.obridex.acefx.dashboard.DashboardData;
import com.obridex.pacs.entities.PuruPropertyRepository;
import com.obridex.realtime.controller.InitController;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

class SetupScreenTest extends PacsTestBase {

    @Autowired
    ApplicationContext context;

    @Autowired
    InitController initController;

    @Autowired
    DashboardData dashboardData;

    @Autowired
    PuruPropertyRepository properties;

    @Test
    void anEmailRunsTheSetupStepsUntilTheCloudRefusesThisComputer() throws Exception {
        // Try-with-resources closes the Desktop even when an assertion inside fails.
        try (Desktop desktop = new Desktop(context)) {
            Scene scene = desktop.startedScene();
            TextField email = awaitFx(() -> (TextField) scene.lookup(".setup-input"));

            // Controls are changed inside fx so the change runs through the same helper as every
            // other UI access here; the lambda returns null because fx expects a callback that
            // yields a value.
            fx(() -> {
                email.setText("not an email");
                return null;
            });
            click(scene, "Set up");
            // A malformed address must give exactly this validation message before the valid
            // address is tried.
            awaitFx(() -> "Enter a valid email address.".equals(textOf(scene, ".setup-error")));

            fx(() -> {
                email.setText("admin@sunrise-hospital.example");
                return null;
            });
            click(scene, "Set up");
            // The valid address gets past validation, and the run then fails with a message naming
            // the computer the account is already activated on.
            awaitFx(() -> textOf(scene, ".setup-error").contains("already activated on SUNRISE-RECEPTION-PC"));

            // Each step node's last style class is read as its state, giving one state string per
            // step in lookup order.
            List<String> steps = fx(() -> scene.getRoot().lookupAll(".setup-step").stream()
                    .map(n -> n.getStyleClass().get(n.getStyleClass().size() - 1)).toList());
            // Five steps: the first done, the second failed and the last three pending, so nothing
            // runs after the failing step.
            assertEquals(List.of("setup-step-done", "setup-step-failed", "setup-step-pending", "setup-step-pending",
                    "setup-step-pending"), steps);
            assertFalse(properties.existsById("init"));
            assertFalse(properties.existsById("hospital_code"));
        }
    }

    @Test
    void anUnknownEmailOrAnUnreachableCloudStopsAtTheFirstStep() throws Exception {
        List<Integer> steps = new ArrayList<>();
        // steps::add records every step number setUp reports, so the test can later check how far
        // a run got.
        DashboardData.SetupResult unknown = dashboardData.setUp("nobody@nowhere.example", steps::add);
        assertFalse(unknown.ok());
        assertEquals("No Hospital found with provided email", unknown.message());

        // The original URL is kept so the finally block can put it back whatever the assertions
        // do.
        Object url = ReflectionTestUtils.getField(initController, "URL_INIT");
        // Port 1 on loopback is used as an address where no server is expected, so the cloud call
        // fails to connect.
        ReflectionTestUtils.setField(initController, "URL_INIT", "http://127.0.0.1:1/onboarding/hospital");
        try {
            steps.clear();
            DashboardData.SetupResult unreachable = dashboardData.setUp("admin@sunrise-hospital.example", steps::add);
            assertFalse(unreachable.ok());
            assertTrue(unreachable.message().startsWith("Could not reach the Puru cloud"), unreachable.message());
            // Only STEP_CLOUD was reported, so setup stopped at the cloud step when the connection
            // failed.
            assertEquals(List.of(InitController.STEP_CLOUD), steps);
        } finally {
            ReflectionTestUtils.setField(initController, "URL_INIT", url);
        }
        // Neither failed run may leave the "init" property behind.
        assertFalse(properties.existsById("init"));
    }
}
