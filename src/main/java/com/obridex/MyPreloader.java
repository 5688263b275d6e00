/*
 * Draws a frameless, transparent splash window with a logo, a title, an indeterminate progress bar
 * and a status line, then hides it when the JavaFX launcher reports it is about to call the
 * application's start method. start builds and shows the splash and keeps its stage in
 * preloaderStage, and handleStateChangeNotification later reads that field, so start must run
 * first. The splash can be dragged by its rounded box, and the brand fonts are loaded before any
 * label uses them.
 */
package com.obridex;

import com.obridex.acefx.BrandFonts;

import javafx.application.Preloader;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Boot splash shown while the Spring context starts; hidden just before the application starts.
 */
public class MyPreloader extends Preloader {
    /**
     * Set in start and read by the state-change handler to hide the splash.
     */
    private Stage preloaderStage;

    @Override
    public void start(Stage primaryStage) throws Exception {
        this.preloaderStage = primaryStage;
        // Loaded before the labels are built so their inline font-family can resolve to the
        // bundled font.
        BrandFonts.load();

        VBox box = new VBox(18);
        box.setAlignment(Pos.CENTER);
        box.setStyle(
                "-fx-background-color: linear-gradient(to bottom right, #0f1d2e, #18304a);"
                        + " -fx-padding: 40;"
                        + " -fx-background-radius: 16;"
                        + " -fx-border-color: rgba(255,255,255,0.08);"
                        + " -fx-border-radius: 16;"
                        + " -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.45), 24, 0.15, 0, 6);");

        // A missing or unreadable logo yields null and is left out, so the box then starts with
        // the title.
        ImageView logo = image("/fx/puru-labs-full-logo-light.png");
        if (logo != null) {
            logo.setFitWidth(300);
            logo.setPreserveRatio(true);
            logo.setSmooth(true);
            box.getChildren().add(logo);
        }

        Label title = new Label("Puru PACS Ace");
        title.setStyle("-fx-text-fill: white; -fx-font-family: 'Comfortaa'; -fx-font-size: 22px; -fx-font-weight: bold;");

        // No progress value is ever set, so the bar stays indeterminate and animates until the
        // splash is hidden.
        ProgressBar bar = new ProgressBar();
        bar.setPrefWidth(260);
        bar.setStyle("-fx-accent: #009efb; -fx-control-inner-background: rgba(255,255,255,0.12);"
                + " -fx-background-color: transparent; -fx-pref-height: 8;");

        Label status = new Label("Starting server, please wait…");
        status.setStyle("-fx-text-fill: rgba(255,255,255,0.65); -fx-font-family: 'Comfortaa'; -fx-font-size: 13px;");

        box.getChildren().addAll(title, bar, status);

        // The transparent stage style lets the rounded corners and drop shadow show without a
        // window frame; JavaFX only accepts it before the stage is shown.
        primaryStage.initStyle(StageStyle.TRANSPARENT);
        primaryStage.setTitle("PACS Ace");
        try (var in = MyPreloader.class.getResourceAsStream("/fx/app-icon.png")) {
            if (in != null) primaryStage.getIcons().add(new Image(in));
        } catch (Exception ignored) {
        }

        // The 24-pixel transparent padding gives the box's drop shadow room to render inside the
        // window.
        StackPane shadowMargin = new StackPane(box);
        shadowMargin.setStyle("-fx-background-color: transparent; -fx-padding: 24;");

        // The scene adds twice the 24-pixel margin to a 560 by 340 box, giving 608 by 388.
        Scene scene = new Scene(shadowMargin, 560 + 48, 340 + 48);
        scene.setFill(Color.TRANSPARENT);

        // A two-element array holds the press offset because the lambdas cannot reassign a local
        // variable; index 0 is x and index 1 is y.
        final double[] grab = new double[2];
        box.setOnMousePressed(e -> {
            grab[0] = e.getScreenX() - primaryStage.getX();
            grab[1] = e.getScreenY() - primaryStage.getY();
        });
        // Subtracting the stored offset keeps the grabbed point under the pointer: pressing 30 px
        // right of the stage's left edge keeps that edge 30 px left of the cursor throughout the
        // drag.
        box.setOnMouseDragged(e -> {
            primaryStage.setX(e.getScreenX() - grab[0]);
            primaryStage.setY(e.getScreenY() - grab[1]);
        });

        primaryStage.setScene(scene);
        primaryStage.centerOnScreen();
        primaryStage.show();
        // Style the progress bar's track and fill directly through lookups once the skin exists.
        var track = bar.lookup(".track");
        if (track != null) track.setStyle("-fx-background-color: rgba(255,255,255,0.14); -fx-background-radius: 999; -fx-background-insets: 0;");
        var fill = bar.lookup(".bar");
        if (fill != null) fill.setStyle("-fx-background-color: #009efb; -fx-background-radius: 999; -fx-background-insets: 0; -fx-padding: 3;");
    }

    /**
     * Returns null instead of throwing when the resource is absent or fails to load, so the caller
     * can skip the logo.
     */
    private static ImageView image(String path) {
        try (var in = MyPreloader.class.getResourceAsStream(path)) {
            return in == null ? null : new ImageView(new Image(in));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void handleStateChangeNotification(StateChangeNotification stateChangeNotification) {
        // BEFORE_START arrives after init has finished starting the Spring context, so the splash
        // stays up for the whole startup.
        if (stateChangeNotification.getType() == StateChangeNotification.Type.BEFORE_START) preloaderStage.hide();
    }
}
