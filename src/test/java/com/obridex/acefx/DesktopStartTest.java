/*
 * Checks how the desktop program starts on an empty settings table. The preloader's splash shows,
 * then hides on the BEFORE_START notification. The window opened through StageReadyEvent then
 * shows the setup screen with its input field, welcome title and status.
 */
package com.obridex.acefx;

import static com.obridex.acefx.Desktop.fx;
import static com.obridex.acefx.Desktop.awaitFx;
import static com.obridex.acefx.Desktop.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obridex.MyPreloader;
import com.obridex.PacsTestBase;

import javafx.application.Preloader;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class DesktopStartTest extends PacsTestBase {

    @Autowired
    ApplicationContext context;

    @Test
    void theSplashGivesWayToTheSetupScreenOnAFreshDatabase() throws Exception {
        try (Desktop desktop = new Desktop(context)) {
            MyPreloader preloader = new MyPreloader();
            Stage splash = fx(() -> {
                Stage s = new Stage();
                preloader.start(s);
                return s;
            });
            assertTrue(fx(splash::isShowing));
            fx(() -> {
                preloader.handleStateChangeNotification(
                        new Preloader.StateChangeNotification(Preloader.StateChangeNotification.Type.BEFORE_START));
                return null;
            });
            assertFalse(fx(splash::isShowing));

            Stage stage = desktop.openWindow();
            assertTrue(fx(stage::isShowing));
            // The setup content may appear after the window shows, so this polls until a TextField
            // with the setup-input class is found.
            awaitFx(() -> stage.getScene().lookup(".setup-input") instanceof TextField);
            assertEquals("Welcome to PACS Ace", text(stage.getScene(), ".hero-title"));
            assertEquals("Setup needed", text(stage.getScene(), "#statusLabel"));
            // openWindow does not record its stage in Desktop, so Desktop's close would not hide
            // it; the test hides it here itself.
            fx(() -> {
                stage.hide();
                return null;
            });
        }
    }
}
