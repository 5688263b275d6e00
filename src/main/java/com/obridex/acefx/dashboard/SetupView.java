/*
 * A first-run JavaFX screen that takes an email address, checks its shape, and passes it to
 * DashboardData.setUp on the supplied Executor so the FX thread never blocks. While setUp runs,
 * each step index it reports is sent back to the FX thread with Platform.runLater and shown by
 * activate in the step list. The final result takes the same route to succeeded or failed. The
 * running flag and the disabled controls stop a second run from starting while one is in flight.
 * After success, control leaves through Finish, either after a countdown or from a close button.
 */
package com.obridex.acefx.dashboard;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

/**
 * First-run screen: asks for the centre's registered email, runs {@link DashboardData#setUp}
 * on the worker while showing its steps, and then restarts the app or asks the operator to.
 */
final class SetupView {

    /** What happens once setup has succeeded; supplied by the app, not this screen. */
    interface Finish {
        /** Restart the app after a successful setup. */
        void restart();

        /** Close the app so the operator can start it again. */
        void exit();
    }

    private static final Pattern EMAIL = Pattern.compile("[^\\s@]+@[^\\s@]+\\.[^\\s@]+");

    /** Time to read "All set" before the app restarts itself. */
    private static final Duration RESTART_DELAY = Duration.seconds(4);

    /**
     * Supplies the step labels through SETUP_STEPS and the setUp call that runs on worker.
     */
    private final DashboardData data;
    private final Executor worker;
    private final Finish finish;

    /**
     * Root is the only node handed out, through node(); the card is centred inside it and holds
     * everything else.
     */
    private final StackPane root = new StackPane();
    private final VBox card = new VBox(14);
    private final StackPane emblem = new StackPane();
    /**
     * Looping emblem pings, started by show() and stopped once setup succeeds.
     */
    private final List<Animation> idle = new ArrayList<>();

    // The big spinner around the emblem while a run is in flight.
    private final Arc spinner = new Arc(0, 0, 46, 46, 90, 110);
    /**
     * The transparent full circle makes the group's bounds the whole 92-pixel square.
     * RotateTransition pivots on that centre, so the 110-degree arc circles the emblem instead of
     * wobbling around its own partial bounds.
     */
    private final Group spinnerGroup = new Group(new Circle(46, Color.TRANSPARENT), spinner);
    private final RotateTransition spin = new RotateTransition(Duration.seconds(1.1), spinnerGroup);

    private final TextField email = new TextField();
    private final Button submit = new Button("Set up");
    private final Label error = new Label();

    private final Label title = new Label("Welcome to PACS Ace");
    private final Label subtitle = new Label();
    private final VBox form = new VBox(10);
    private final VBox steps = new VBox(8);
    private final List<StepRow> stepRows = new ArrayList<>();

    /**
     * Set by an accepted submit and cleared only by failed. After success it stays true, so
     * further submits are ignored.
     */
    private boolean running;

    SetupView(DashboardData data, Executor worker, Finish finish) {
        this.data = data;
        this.worker = worker;
        this.finish = finish;
        build();
    }

    Node node() {
        return root;
    }

    /** Play the entrance and put the cursor in the email field. */
    void show() {
        // Starting state for the entrance: fully transparent and 18 pixels low, then fading in and
        // rising to 0 together over 450 ms.
        card.setOpacity(0);
        card.setTranslateY(18);
        FadeTransition fade = new FadeTransition(Duration.millis(450), card);
        fade.setToValue(1);
        TranslateTransition rise = new TranslateTransition(Duration.millis(450), card);
        rise.setToY(0);
        rise.setInterpolator(Interpolator.EASE_OUT);
        new ParallelTransition(fade, rise).play();

        // The pings start here rather than at construction, so the rings stay invisible until the
        // screen is shown.
        idle.forEach(Animation::play);
        // Focus is requested on a later FX pulse, after the current event handling completes.
        Platform.runLater(email::requestFocus);
    }

    // Construction

    private void build() {
        root.getStyleClass().add("setup-root");

        buildEmblem();

        title.getStyleClass().add("hero-title");

        subtitle.setText("This computer is not set up yet. Please enter the email registered for "
                + "your centre with Northwind Imaging to initialise PACS Ace.");
        subtitle.getStyleClass().add("setup-sub");
        subtitle.setWrapText(true);
        subtitle.setAlignment(Pos.CENTER);
        subtitle.setTextAlignment(TextAlignment.CENTER);

        email.setPromptText("name@hospital.com");
        email.getStyleClass().add("setup-input");
        // Any edit clears the validation or failure message left from the last attempt.
        email.textProperty().addListener((o, old, v) -> error.setText(""));

        submit.getStyleClass().add("btn-primary");
        submit.setMaxWidth(Double.MAX_VALUE);
        // As the default button, Enter pressed in the email field triggers submit.
        submit.setDefaultButton(true);
        submit.setOnAction(e -> submit());

        error.getStyleClass().add("setup-error");
        error.setWrapText(true);
        error.setMaxWidth(Double.MAX_VALUE);

        Label hint = new Label("Setup needs an internet connection. PACS Ace restarts when it is done.");
        hint.getStyleClass().add("setup-note");
        hint.setWrapText(true);

        form.getChildren().addAll(email, submit, error, hint);
        form.setFillWidth(true);

        // Row order follows SETUP_STEPS, so a row's index in stepRows is the step number that
        // activate receives.
        for (String step : DashboardData.SETUP_STEPS) {
            StepRow row = new StepRow(step);
            stepRows.add(row);
            steps.getChildren().add(row.box);
        }
        steps.getStyleClass().add("setup-steps");
        // Hiding also removes the list from layout, so the card reserves no height for it before a
        // run.
        hide(steps);

        card.getStyleClass().addAll("card", "setup-card");
        card.setAlignment(Pos.TOP_CENTER);
        card.setFillWidth(true);
        card.setMaxWidth(460);
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE: the card keeps its preferred height instead
        // of stretching to the root, and the StackPane centres it.
        card.setMaxHeight(Double.NEGATIVE_INFINITY);
        card.getChildren().addAll(emblem, title, subtitle, form, steps);

        StackPane.setAlignment(card, Pos.CENTER);
        root.getChildren().add(card);
    }

    /** The app icon on a disc with two looping radar pings. */
    private void buildEmblem() {
        // A fixed 120-pixel box keeps the layout steady, and a ring scaled to about 59 pixels
        // radius (38 × 1.55) still fits inside it.
        emblem.setMinSize(120, 120);
        emblem.setPrefSize(120, 120);
        emblem.setMaxSize(120, 120);

        // Two staggered pings -> the "radar" idle motion; nothing spins unless work is running.
        for (int i = 0; i < 2; i++) {
            Circle ring = new Circle(38);
            ring.getStyleClass().add("setup-ring");
            ScaleTransition grow = new ScaleTransition(Duration.seconds(2.4), ring);
            grow.setFromX(1);
            grow.setFromY(1);
            grow.setToX(1.55);
            grow.setToY(1.55);
            FadeTransition fade = new FadeTransition(Duration.seconds(2.4), ring);
            fade.setFromValue(0.7);
            fade.setToValue(0);
            ParallelTransition ping = new ParallelTransition(grow, fade);
            ping.setCycleCount(Animation.INDEFINITE);
            // The delay applies once before the first cycle, so ring 1 stays 1.2 s behind ring 0,
            // half of the 2.4 s cycle, and the pings alternate.
            ping.setDelay(Duration.seconds(1.2 * i));
            ring.setOpacity(0); // invisible until its ping starts
            idle.add(ping);
            emblem.getChildren().add(ring);
        }

        // A StackPane paints later children on top, so the disc covers the rings, the icon sits on
        // the disc, and the spinner is added last.
        Circle disc = new Circle(38);
        disc.getStyleClass().add("setup-disc");
        emblem.getChildren().add(disc);

        ImageView icon = icon();
        if (icon != null) {
            emblem.getChildren().add(icon);
        }

        // Spinner, hidden until a run starts.
        spinner.setType(ArcType.OPEN);
        spinner.getStyleClass().add("setup-spinner");
        spinnerGroup.setVisible(false);
        spin.setByAngle(360);
        spin.setInterpolator(Interpolator.LINEAR);
        spin.setCycleCount(Animation.INDEFINITE);
        emblem.getChildren().add(spinnerGroup);
    }

    private static ImageView icon() {
        // The stream is read from the classpath root and closed by try-with-resources after the
        // Image has been built from it.
        try (InputStream in = SetupView.class.getResourceAsStream("/fx/app-icon.png")) {
            if (in == null) {
                return null;
            }
            ImageView view = new ImageView(new Image(in));
            // The image is fitted into a 44 × 44 box with its aspect ratio kept.
            view.setFitWidth(44);
            view.setFitHeight(44);
            view.setPreserveRatio(true);
            view.setSmooth(true);
            return view;
        } catch (Exception e) {
            return null; // an icon is decoration; missing one must never block setup
        }
    }

    // The run

    private void submit() {
        // Blocks re-entry, for example from Enter or a queued action that arrives while a run is
        // active.
        if (running) {
            return;
        }
        // Null counts as empty, and empty fails the pattern, so the error path handles it.
        String value = email.getText() == null ? "" : email.getText().trim();
        if (!EMAIL.matcher(value).matches()) {
            error.setText("Enter a valid email address.");
            shake(email);
            return;
        }

        // The UI is locked before work is dispatched, so nothing can edit or resubmit the value
        // mid-run.
        running = true;
        email.setDisable(true);
        submit.setDisable(true);
        submit.setText("Setting up…");
        error.setText("");

        // On a retry, every row goes back to pending, which clears the cross left by the last
        // failure.
        stepRows.forEach(StepRow::reset);
        show(steps);
        spinnerGroup.setVisible(true);
        spin.play();

        // This body runs on the worker thread; it reaches the UI only through runLater.
        worker.execute(() -> {
            DashboardData.SetupResult result;
            try {
                // The progress callback is called on the worker thread, and each step index is
                // forwarded to the FX thread.
                result = data.setUp(value, step -> Platform.runLater(() -> activate(step)));
            } catch (Throwable e) {
                // setUp reports its own failures; anything thrown still has to end the run,
                // or the progress would stay frozen.
                result = new DashboardData.SetupResult(false, null, "Setup failed: " + e.getMessage());
            }
            // An effectively final copy so the lambda below can capture the result.
            DashboardData.SetupResult r = result;
            // runLater runs tasks in the order they were posted, so this outcome is handled after
            // every progress update queued before it.
            Platform.runLater(() -> {
                if (r.ok()) {
                    succeeded(r);
                } else {
                    failed(r.message());
                }
            });
        });
    }

    /** Progress is the pipeline's own: steps before it are done, the emitted one is in flight. */
    private void activate(int step) {
        // With four rows and step 2, rows 0 and 1 become done, row 2 becomes active, and row 3
        // keeps its current state.
        for (int i = 0; i < stepRows.size(); i++) {
            if (i < step) {
                stepRows.get(i).done();
            } else if (i == step) {
                stepRows.get(i).active();
            }
        }
    }

    private void failed(String message) {
        running = false;
        spin.stop();
        spinnerGroup.setVisible(false);
        // Mark the step where it stopped.
        stepRows.stream().filter(StepRow::isActive).forEach(StepRow::fail);

        // A null or blank message falls back to a generic retry prompt.
        error.setText(message == null || message.isBlank() ? "Setup failed. Please try again." : message);
        email.setDisable(false);
        submit.setDisable(false);
        submit.setText("Try again");
        shake(card);
        email.requestFocus();
    }

    private void succeeded(DashboardData.SetupResult r) {
        // Every row is shown as done on success, including any that the progress reports never
        // reached.
        stepRows.forEach(StepRow::done);
        spin.stop();
        spinnerGroup.setVisible(false);

        idle.forEach(Animation::stop);
        // Every existing child (rings, disc, icon, spinner) is hidden rather than removed, leaving
        // the badge added next as the only visible content.
        emblem.getChildren().forEach(node -> node.setVisible(false));
        Circle ok = new Circle(38);
        ok.getStyleClass().add("setup-success-disc");
        SVGPath tick = new SVGPath();
        tick.setContent("M-14 0 L-4 10 L16 -12");
        tick.getStyleClass().add("setup-tick");
        StackPane badge = new StackPane(ok, tick);
        // The badge starts at 20 % scale, grows to 115 % over 300 ms, then settles to 100 % over
        // 160 ms.
        badge.setScaleX(0.2);
        badge.setScaleY(0.2);
        emblem.getChildren().add(badge);
        ScaleTransition grow = new ScaleTransition(Duration.millis(300), badge);
        grow.setToX(1.15);
        grow.setToY(1.15);
        grow.setInterpolator(Interpolator.EASE_OUT);
        ScaleTransition settle = new ScaleTransition(Duration.millis(160), badge);
        settle.setToX(1);
        settle.setToY(1);
        new SequentialTransition(grow, settle).play();

        String hospital = r.hospitalName() == null || r.hospitalName().isBlank() ? "your centre" : r.hospitalName();
        title.setText("All set!");
        subtitle.setText("PACS Ace is set up for " + hospital + ".");
        hide(form);

        if (AppRestarter.available()) {
            Label countdown = new Label();
            countdown.getStyleClass().add("setup-note");
            card.getChildren().add(countdown);
            // With the 4-second delay, key frames at 0 to 4 s show 4, 3, 2, 1 and 0. The timeline
            // ends on its last frame, at 4 s.
            int seconds = (int) RESTART_DELAY.toSeconds();
            Timeline countdownTimeline = new Timeline();
            for (int i = 0; i <= seconds; i++) {
                final int left = seconds - i;
                countdownTimeline.getKeyFrames().add(new KeyFrame(Duration.seconds(i),
                        e -> countdown.setText("Restarting PACS Ace in " + left + "…")));
            }
            // Restart fires only when the timeline finishes on its own, after the frame that shows
            // 0.
            countdownTimeline.setOnFinished(e -> finish.restart());
            countdownTimeline.play();
        } else {
            // No self-restart available: the operator closes the app themselves.
            Label note = new Label("Close PACS Ace and start it again to finish setup.");
            note.getStyleClass().add("setup-note");
            Button close = new Button("Close PACS Ace");
            close.getStyleClass().add("btn-primary");
            close.setOnAction(e -> finish.exit());
            // The note and the close button join the card 300 ms after success, once the badge has
            // begun its pop.
            PauseTransition wait = new PauseTransition(Duration.millis(300));
            wait.setOnFinished(e -> card.getChildren().addAll(note, close));
            wait.play();
        }
    }

    // Small pieces

    /** The rejected-input cue: a quick horizontal jitter. */
    private static void shake(Node node) {
        // Six auto-reversing legs of 55 ms move between 0 and 8 pixels and end back at 0, about
        // 330 ms in total. onFinished pins translateX to 0 as well.
        TranslateTransition t = new TranslateTransition(Duration.millis(55), node);
        t.setFromX(0);
        t.setByX(8);
        t.setCycleCount(6);
        t.setAutoReverse(true);
        t.setOnFinished(e -> node.setTranslateX(0));
        t.play();
    }

    /**
     * The node is taken out of layout as well as made invisible, so it leaves no gap.
     */
    private static void hide(Node n) {
        n.setVisible(false);
        n.setManaged(false);
    }

    private static void show(Node n) {
        n.setVisible(true);
        n.setManaged(true);
    }

    /** One row of the step list — pending / active / done / failed render differently. */
    private static final class StepRow {

        final HBox box = new HBox(10);
        final StackPane mark = new StackPane();
        final Circle dot = new Circle(5);
        final SVGPath glyph = new SVGPath();
        final Label label;
        final FadeTransition pulse;
        /**
         * Set only by active() and cleared by every state change; failed reads it to find the row
         * where the run stopped.
         */
        boolean active;

        StepRow(String text) {
            this.label = new Label(text);
            label.getStyleClass().add("setup-step-text");

            mark.setMinSize(18, 18);
            mark.setPrefSize(18, 18);
            glyph.getStyleClass().add("setup-step-glyph");
            dot.getStyleClass().add("setup-step-dot");
            mark.getChildren().addAll(dot, glyph);

            box.setAlignment(Pos.CENTER_LEFT);
            box.getChildren().addAll(mark, label);
            box.getStyleClass().add("setup-step");
            // The active dot breathes so progress reads as "working", not as idle chrome.
            pulse = new FadeTransition(Duration.millis(600), dot);
            pulse.setFromValue(1);
            pulse.setToValue(0.3);
            pulse.setAutoReverse(true);
            pulse.setCycleCount(Animation.INDEFINITE);
            // Calling reset here gives each new row its pending style class and a visible dot.
            reset();
        }

        boolean isActive() {
            return active;
        }

        void reset() {
            state("setup-step-pending");
            glyph.setContent("");
            dot.setVisible(true);
        }

        void active() {
            state("setup-step-active");
            active = true;
            pulse.play();
        }

        void done() {
            state("setup-step-done");
            dot.setVisible(false);
            // done and fail both hide the dot and draw a glyph path in its place.
            glyph.setContent("M-5 0 L-1.5 3.5 L5 -3.5");
        }

        void fail() {
            state("setup-step-failed");
            dot.setVisible(false);
            glyph.setContent("M-4 -4 L4 4 M4 -4 L-4 4");
        }

        /**
         * Every transition clears the active flag, stops the pulse, and restores the dot opacity
         * that the pulse may have left at 0.3. Removing all four state classes first leaves
         * exactly one on the row.
         */
        private void state(String styleClass) {
            active = false;
            pulse.stop();
            dot.setOpacity(1);
            box.getStyleClass().removeAll("setup-step-pending", "setup-step-active",
                    "setup-step-done", "setup-step-failed");
            box.getStyleClass().add(styleClass);
        }
    }
}
