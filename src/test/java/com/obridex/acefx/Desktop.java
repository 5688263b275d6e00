package com.obridex.acefx;

import com.obridex.PuruPacsAceApplication;
import com.obridex.acefx.dashboard.DashboardController;
import com.obridex.acefx.dashboard.DashboardData;
import com.obridex.pacs.entities.PuruProperty;
import com.obridex.pacs.entities.PuruPropertyRepository;
import com.obridex.pacs.services.VariableFactoryService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.springframework.context.ApplicationContext;

/**
 * The desktop window of the program in the shared test context: the FX toolkit is started once
 * (windows on the test's X display); a test starts from an empty settings table, and closing this
 * stops the controllers, hides the windows and puts the settings back.
 */
final class Desktop implements AutoCloseable {

    static {
        try {
            // Platform.startup throws IllegalStateException if the toolkit is already up.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // another test class started it
        }
        // Without this, hiding the last window would end the FX toolkit, and later tests could
        // open no windows.
        Platform.setImplicitExit(false);
    }

    private final ApplicationContext context;
    private final PuruPropertyRepository properties;
    private final VariableFactoryService variables;
    private final List<PuruProperty> savedProperties;
    private final List<DashboardController> controllers = new ArrayList<>();
    private final List<Stage> stages = new ArrayList<>();

    Desktop(ApplicationContext context) {
        this.context = context;
        properties = context.getBean(PuruPropertyRepository.class);
        variables = context.getBean(VariableFactoryService.class);
        // The rows are copied before deleteAll, so close() can put them back.
        savedProperties = properties.findAll();
        properties.deleteAll();
        // The settings service keeps loaded values, so it must reload to see the empty table.
        variables.load();
    }

    @Override
    public void close() throws Exception {
        // The controllers and stages belong to the FX thread, so they are stopped there and waited
        // for.
        fx(() -> {
            controllers.forEach(DashboardController::stop);
            stages.forEach(Stage::hide);
            return null;
        });
        // Rows saved during the test are removed before the old ones are restored.
        properties.deleteAll();
        properties.saveAll(savedProperties);
        variables.load();
    }

    /** The rows InitController saves for the offline stand-in hospital, with the test's storage folder. */
    void setUpHospital(String dicomPorts, String storageDir) {
        // The AE title row is empty and the ports row is taken as given.
        String[][] rows = {{"study_identity_mode", "STUDY_UID"}, {"email", "it@lakeview-diagnostics.example"},
                {"hospital_code", "LAKEVIEW"}, {"online_allowed", "false"}, {"server_ip", "127.0.0.1"},
                {"storage_dir", storageDir}, {"approach", "1"}, {"ae_title", ""}, {"dicom_server_ports", dicomPorts},
                {"init", "1"}};
        for (String[] row : rows) {
            properties.save(new PuruProperty(row[0], row[1]));
        }
        variables.load();
    }

    /** The main window's scene as PACSStageInitialization builds it, shown, with its controller started. */
    Scene startedScene() throws Exception {
        return fx(() -> {
            DashboardController controller = new DashboardController(context.getBean(DashboardData.class), null);
            controllers.add(controller);
            Stage stage = new Stage();
            stages.add(stage);
            stage.setScene(PACSStageInitialization.createScene(controller));
            stage.show();
            controller.start();
            return stage.getScene();
        });
    }

    /** The primary window as the program opens it: the stage handed to Spring as StageReadyEvent. */
    Stage openWindow() throws Exception {
        return fx(() -> {
            Stage stage = new Stage();
            // StageReadyEvent is an inner class, so it needs the application bean as its outer
            // instance.
            context.publishEvent(context.getBean(PuruPacsAceApplication.class).new StageReadyEvent(stage, null));
            // This stage is not added to stages, so close() does not hide it.
            return stage;
        });
    }

    static <T> T fx(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        Platform.runLater(task);
        // Waits at most 30 s. An exception from the callable comes back wrapped in
        // ExecutionException.
        return task.get(30, TimeUnit.SECONDS);
    }

    /** Polls on the FX thread until the value is non-null and not false (60 s at most). */
    static <T> T awaitFx(Callable<T> c) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            // Each check runs on the FX thread, so the condition may read nodes.
            T v = fx(c);
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("condition not reached in 60 s");
    }

    /** The text of the scene's first node that matches the selector; on the FX thread. */
    static String textOf(Scene scene, String selector) {
        // This throws if nothing matches or the node is not Labeled.
        return ((Labeled) scene.lookup(selector)).getText();
    }

    static String text(Scene scene, String selector) throws Exception {
        return fx(() -> textOf(scene, selector));
    }

    /** The button of the scene with this text, fired later on the FX thread (it may open a dialog and wait). */
    static void click(Scene scene, String text) {
        // fire() may show a dialog and block until it closes, so this does not wait for the click
        // to finish.
        Platform.runLater(() -> scene.getRoot().lookupAll(".button").stream()
                .filter(n -> n instanceof Button b && text.equals(b.getText()))
                .findFirst().ifPresent(n -> ((Button) n).fire()));
    }

    /** The showing dialog whose header starts with this text. */
    static DialogPane dialog(String header) throws Exception {
        // Every showing window is searched, since dialogs open in windows of their own.
        return awaitFx(() -> Window.getWindows().stream().filter(Window::isShowing)
                .map(w -> (DialogPane) w.getScene().getRoot().lookup(".dialog-pane"))
                .filter(p -> p != null && p.getHeaderText() != null && p.getHeaderText().startsWith(header))
                .findFirst().orElse(null));
    }

    /** Presses a dialog button, later on the FX thread. */
    static void press(DialogPane pane, String text) {
        // Nothing happens if no button has this text.
        Platform.runLater(() -> pane.getButtonTypes().stream().filter(b -> b.getText().equals(text)).findFirst()
                .map(b -> (Button) pane.lookupButton(b)).ifPresent(Button::fire));
    }

    /** Nodes of a dialog's content of exactly this class, in order; on the FX thread. */
    static <T extends Node> List<T> nodes(DialogPane pane, Class<T> type) {
        // The class must match exactly, so PasswordField, a subclass of TextField, is not returned
        // for TextField.
        return ((javafx.scene.Parent) pane.getContent()).getChildrenUnmodifiable().stream()
                .filter(n -> n.getClass() == type).map(type::cast).toList();
    }
}
