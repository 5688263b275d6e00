/*
 * Exercises the window's own title-bar buttons: minimise, maximise and restore, and close with a
 * confirmation dialog. Button presses and stage reads run inside fx. Close is fired with
 * Platform.runLater instead, so that the test thread stays free to find the dialog with dialog and
 * answer it with press. Answering "Keep running" must leave the stage showing, and answering "Stop
 * server" must close it.
 */
package com.obridex.acefx;

import static com.obridex.acefx.Desktop.awaitFx;
import static com.obridex.acefx.Desktop.dialog;
import static com.obridex.acefx.Desktop.fx;
import static com.obridex.acefx.Desktop.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obridex.PacsTestBase;
import com.obridex.pacs.services.VariableFactoryService;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.shape.SVGPath;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class WindowFrameTest extends PacsTestBase {

    @Autowired
    ApplicationContext context;

    @Autowired
    VariableFactoryService variables;

    @Test
    void minimiseMaximiseAndCloseAskBeforeTheServerStops() throws Exception {
        try (Desktop desktop = new Desktop(context)) {
            // The hospital is set up with an empty port list and the service's storage folder
            // before the window is opened.
            desktop.setUpHospital("", variables.getStorageDir());
            Stage stage = desktop.openWindow();
            Scene scene = stage.getScene();
            // The visual bounds leave out areas such as taskbars, and a maximised stage is
            // expected to fill exactly these bounds.
            Rectangle2D screen = fx(() -> Screen.getPrimary().getVisualBounds());
            // The starting width is kept to check that a second maximise press restores it.
            double width = fx(stage::getWidth);

            // The iconified state is read in the same fx call, then cleared so that the later
            // button presses act on a visible window.
            assertTrue(fx(() -> {
                ((Button) scene.lookup("#minButton")).fire();
                boolean iconified = stage.isIconified();
                stage.setIconified(false);
                return iconified;
            }));
            fx(() -> {
                ((Button) scene.lookup("#maxButton")).fire();
                return null;
            });
            assertEquals(screen.getWidth(), fx(stage::getWidth));
            assertEquals(screen.getHeight(), fx(stage::getHeight));
            // While maximised, the max button shows this path instead of its normal icon.
            assertEquals("M2 0 H10 V8 M0 2 H8 V10 H0 Z", fx(() -> ((SVGPath) scene.lookup("#maxIcon")).getContent()));
            fx(() -> {
                ((Button) scene.lookup("#maxButton")).fire();
                return null;
            });
            // A second press of the same button restores the window to its earlier width.
            assertEquals(width, fx(stage::getWidth));

            Platform.runLater(() -> ((Button) scene.lookup("#closeButton")).fire());
            DialogPane ask = dialog("Stop PACS Ace server?");
            press(ask, "Keep running");
            // The dialog counts as gone once its scene is detached or its window has stopped
            // showing.
            awaitFx(() -> ask.getScene() == null || !ask.getScene().getWindow().isShowing());
            assertTrue(fx(stage::isShowing));

            Platform.runLater(() -> ((Button) scene.lookup("#closeButton")).fire());
            press(dialog("Stop PACS Ace server?"), "Stop server");
            awaitFx(() -> !stage.isShowing());
        }
    }
}
