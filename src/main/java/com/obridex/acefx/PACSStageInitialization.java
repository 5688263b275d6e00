/*
 * Builds and shows the main window when the Spring context receives the stage-ready event
 * published from the JavaFX start method. The dashboard FXML is loaded onto a DashboardController
 * built from the injected DashboardData and the event's HostServices, the window is made frameless
 * and handed to WindowChrome, and closing is guarded by a confirmation dialog that stops the
 * controller only on an explicit Stop. Any failure while building is logged and the window is not
 * shown.
 */
package com.obridex.acefx;

import com.obridex.PuruPacsAceApplication;
import com.obridex.acefx.dashboard.DashboardController;
import com.obridex.acefx.dashboard.DashboardData;

import java.io.InputStream;
import java.net.URL;
import java.util.Optional;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * Builds the primary window when Spring signals {@link PuruPacsAceApplication.StageReadyEvent}.
 */
@Component
public class PACSStageInitialization implements ApplicationListener<PuruPacsAceApplication.StageReadyEvent> {

    private static final Logger LOG = LoggerFactory.getLogger(PACSStageInitialization.class);

    public static final String FXML = "/fx/dashboard.fxml";
    public static final String CSS = "/fx/dashboard.css";
    public static final String ICON = "/fx/app-icon.png";

    /**
     * Injected by Spring and passed to each controller this listener creates.
     */
    private final DashboardData dashboardData;

    public PACSStageInitialization(DashboardData dashboardData) {
        this.dashboardData = dashboardData;
    }

    @Override
    public void onApplicationEvent(PuruPacsAceApplication.StageReadyEvent event) {
        Stage stage = event.getStage();
        try {
            BrandFonts.load();

            // One controller per window; its start is called only after the stage is shown and its
            // stop only from a confirmed close.
            DashboardController controller = new DashboardController(dashboardData, event.getHostServices());
            Scene scene = createScene(controller);

            // Fit the preferred size to the screen's usable area
            Rectangle2D screen = Screen.getPrimary().getVisualBounds();
            // Frameless window: the custom title bar in the FXML replaces the OS chrome
            stage.initStyle(StageStyle.UNDECORATED);
            stage.setScene(scene);
            // install finds the title bar and window buttons by id in this scene; any it cannot
            // find are left unwired.
            WindowChrome.install(stage, scene);
            stage.setTitle("PACS Ace");
            stage.setMinWidth(1000);
            stage.setMinHeight(640);
            // The preferred size is capped by the usable screen area, e.g. a 1366 by 728 area
            // gives 1280 by 728, while the 1000 by 640 minimums still apply.
            stage.setWidth(Math.min(1280, screen.getWidth()));
            stage.setHeight(Math.min(860, screen.getHeight()));
            addIcon(stage);
            // Consuming the request keeps the window open; the custom close button fires this same
            // request, so both paths ask first.
            stage.setOnCloseRequest(e -> {
                if (!confirmStop(stage)) {
                    e.consume();
                    return;
                }
                controller.stop();
            });
            stage.show();
            stage.centerOnScreen();

            // The controller is started only once the window is visible.
            controller.start();
        } catch (Exception e) {
            LOG.error("Could not open the PACS Ace window", e);
        }
    }

    /** Loads the dashboard FXML onto the given controller instance. */
    public static Scene createScene(DashboardController controller) throws Exception {
        // resource throws IllegalStateException for a missing file, which onApplicationEvent
        // catches and logs.
        FXMLLoader loader = new FXMLLoader(resource(FXML));
        // Set before load so the FXML's fx:id fields and event handlers bind to this given
        // instance.
        loader.setController(controller);
        Parent root = loader.load();
        Scene scene = new Scene(root);
        scene.getStylesheets().add(resource(CSS).toExternalForm());
        // Runs after load so the whole node tree, including ScrollPane content, exists to be
        // scanned for the mono style class.
        BrandFonts.applyMono(root);
        return scene;
    }

    /** Shows the stop-confirmation dialog; true only when the user explicitly chose Stop. */
    private static boolean confirmStop(Stage owner) {
        ButtonType stop = new ButtonType("Stop server", ButtonBar.ButtonData.OK_DONE);
        ButtonType keep = new ButtonType("Keep running", ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "", stop, keep);
        alert.initOwner(owner);
        alert.setTitle("PACS Ace");
        alert.setHeaderText("Stop PACS Ace server?");
        alert.setContentText("Closing this window stops PACS Ace. Modalities will not be able to "
                + "send studies and the web app will stop working until it is started again.");
        Optional<ButtonType> choice = alert.showAndWait();
        // Compared by identity with the Stop button, so Keep running, dismissing the dialog or an
        // empty result all return false.
        return choice.isPresent() && choice.get() == stop;
    }

    private static void addIcon(Stage stage) {
        // A missing icon is skipped, and read errors are only logged at debug level.
        try (InputStream in = PACSStageInitialization.class.getResourceAsStream(ICON)) {
            if (in != null) stage.getIcons().add(new Image(in));
        } catch (Exception e) {
            LOG.debug("No window icon", e);
        }
    }

    private static URL resource(String path) {
        URL url = PACSStageInitialization.class.getResource(path);
        if (url == null) throw new IllegalStateException("Missing resource " + path);
        return url;
    }
}
