/*
 * Drives a JavaFX dashboard window from a DashboardData source. It first checks off the FX thread
 * whether setup is done, then either mounts a setup view or starts two repeating timelines. Each
 * tick calls fetch, which runs a supplier on a two-thread daemon pool and posts the result back
 * through Platform.runLater to an apply method that writes labels, progress bars, the CPU chart
 * and the issue banner. Server details load once into the info field, which the workload update
 * and the button handlers later read. Per-half AtomicBoolean flags prevent overlapping fetches,
 * and stop() halts the timelines and shuts the pool, after which new background work is dropped.
 */
package com.obridex.acefx.dashboard;

import java.io.File;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backs the desktop server panel: server details, system meters, workload,
 * online upload state and the problem banner, all read from {@link DashboardData}.
 */
public class DashboardController {

    private static final Logger LOG = LoggerFactory.getLogger(DashboardController.class);

    /**
     * Shown wherever a value is null or blank, through orDash, count, percent, bytes and the apply
     * methods.
     */
    private static final String DASH = "—";
    /** CPU samples kept per series; at 2 s refresh this is a 5-minute window. */
    private static final int CHART_POINTS = 150;

    /** The brisk half of the dashboard: CPU, memory and disk. */
    private static final Duration SYSTEM_EVERY = Duration.seconds(2);
    /** The workload half: study counts and the upload queue. */
    private static final Duration WORKLOAD_EVERY = Duration.seconds(10);
    /**
     * 24-hour clock used by both the system and the workload "updated" stamps.
     */
    private static final DateTimeFormatter HHMMSS = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Integer formatter for the en-IN locale; NumberFormat is not thread-safe, and count is only
     * reached from apply methods on the FX thread.
     */
    private static final NumberFormat COUNT = NumberFormat.getIntegerInstance(Locale.forLanguageTag("en-IN"));

    /**
     * In this class every call on it runs on a worker thread, never on the FX thread.
     */
    private final DashboardData data;
    /**
     * May be null; openUrl and openFolder then rely on the OS command path alone.
     */
    private final HostServices hostServices;

    /** Two daemon workers for the background fetches. */
    private final ExecutorService worker = Executors.newFixedThreadPool(2, r -> {
        // Both pool threads share this name.
        Thread t = new Thread(r, "dashboard-refresh");
        // Daemon, so a fetch still in progress cannot keep the JVM alive after the FX application
        // exits.
        t.setDaemon(true);
        return t;
    });
    /** One refresh in flight per half; ticks that arrive while it runs are dropped. */
    private final AtomicBoolean systemBusy = new AtomicBoolean();
    private final AtomicBoolean workloadBusy = new AtomicBoolean();
    /**
     * Issues have their own flag, so a slow issues fetch does not block the workload numbers, and
     * the reverse.
     */
    private final AtomicBoolean issuesBusy = new AtomicBoolean();
    /** The problem set behind the banner — logged only when it *changes*. */
    private List<DashboardData.Issue> shownIssues;

    /**
     * Host-wide CPU, in percent, with x values from -149 up to 0.
     */
    private final XYChart.Series<Number, Number> systemCpuSeries = new XYChart.Series<>();
    /**
     * CPU of this process, kept in step with the system series because both get one point per
     * system refresh.
     */
    private final XYChart.Series<Number, Number> processCpuSeries = new XYChart.Series<>();
    /**
     * Created only in startDashboard, so it stays null while the setup view is shown; stop()
     * checks for that.
     */
    private Timeline systemTimeline;
    private Timeline workloadTimeline;
    /**
     * Null until applyServerInfo runs; the button handlers and the upload chip in applyWorkload
     * all test for null before use.
     */
    private DashboardData.ServerInfo info;

    // --- header ---
    @FXML private BorderPane root;
    /**
     * Holds one row per current issue and is hidden and unmanaged when the list is empty.
     */
    @FXML private VBox issueBanner;
    @FXML private Label subtitleLabel;
    @FXML private Label statusLabel;
    @FXML private Label urlLabel;
    @FXML private Label versionLabel;
    @FXML private Label updatedLabel;
    @FXML private Label workloadUpdatedLabel;
    /**
     * Carries exactly one of the three status style classes at a time, through setStatus.
     */
    @FXML private HBox statusPill;
    @FXML private Circle statusDot;
    /**
     * Also serves as the anchor for finding the owner window in onEditSettings and showOpenFailed.
     */
    @FXML private Button launchButton;
    @FXML private Button viewerButton;
    @FXML private Button storageButton;

    // --- server ---
    @FXML private Label ipValue;
    @FXML private Label webValue;
    @FXML private Label dicomValue;
    @FXML private Label dicomPortValue;
    @FXML private Label identityValue;
    @FXML private Label storageValue;

    // --- workload ---
    @FXML private Label studiesTodayValue;
    @FXML private Label studiesTodayDetail;
    @FXML private Label totalStudiesValue;
    @FXML private Label unmatchedValue;
    @FXML private Label unmatchedDetail;
    @FXML private Label hotSeriesValue;
    @FXML private Label hotSeriesDetail;
    /**
     * Gets the "attention" style class while any report is unmatched.
     */
    @FXML private VBox unmatchedCard;
    /**
     * Gets the "stat-bad" style class while the failed upload count is above zero.
     */
    @FXML private VBox failedTile;

    // --- system meters ---
    @FXML private Label cpuValue;
    @FXML private Label cpuDetail;
    @FXML private Label heapValue;
    @FXML private Label heapDetail;
    @FXML private Label ramValue;
    @FXML private Label ramDetail;
    @FXML private Label diskValue;
    @FXML private Label diskDetail;
    @FXML private Label uptimeValue;
    @FXML private Label uptimeDetail;

    // --- charts ---
    @FXML private ProgressBar cpuBar;
    @FXML private ProgressBar heapBar;
    @FXML private ProgressBar ramBar;
    @FXML private ProgressBar diskBar;
    @FXML private AreaChart<Number, Number> cpuChart;
    @FXML private NumberAxis cpuXAxis;

    // --- online upload ---
    @FXML private Label uploadStateChip;
    @FXML private Label uploadWaitingValue;
    @FXML private Label uploadRetryValue;
    @FXML private Label uploadFailedValue;
    @FXML private Label uploadSpeedValue;
    @FXML private Label onlineUploadValue;

    /**
     * There is no no-arg constructor, so FXMLLoader must be handed this instance or a factory that
     * builds it.
     */
    public DashboardController(DashboardData data, HostServices hostServices) {
        this.data = data;
        this.hostServices = hostServices;
    }

    @FXML
    private void initialize() {
        systemCpuSeries.setName("System");
        processCpuSeries.setName("PACS Ace");
        cpuChart.getData().add(systemCpuSeries);   // system first → drawn underneath
        cpuChart.getData().add(processCpuSeries);
        // Fixed window: the newest sample always sits at x=0 on the right edge.
        cpuXAxis.setLowerBound(-(CHART_POINTS - 1));
        // With CHART_POINTS at 150 the axis spans -149 to 0, one slot per kept sample; a tick unit
        // of 30 samples is one minute at the 2 s refresh.
        cpuXAxis.setUpperBound(0);
        cpuXAxis.setTickUnit(30);
        // Hidden and taken out of layout until applyServerInfo learns that a viewer is available.
        viewerButton.setVisible(false);
        viewerButton.setManaged(false);
        launchButton.setDisable(true);   // until serverInfo arrives
    }

    /** Checks setup off the FX thread, then shows the dashboard or the setup view. */
    public void start() {
        // The setup check may block, so it runs on the pool, and only the choice of view comes
        // back to the FX thread.
        runInBackground(() -> {
            boolean initialized = data.initialized();
            Platform.runLater(() -> {
                if (initialized) startDashboard();
                else showSetup();
            });
        });
    }

    /**
     * Swaps the root's center for the setup view; no timeline is started, so nothing refreshes
     * while setup is shown.
     */
    private void showSetup() {
        subtitleLabel.setText("New installation");
        setStatus("status-warn", "Setup needed");
        updatedLabel.setText("Not set up");
        // The setup view shares this pool; its restart callback exits only when
        // AppRestarter.scheduleRelaunch returns true, and the app otherwise stays open.
        SetupView setup = new SetupView(data, worker, new SetupView.Finish() {
            public void restart() {
                if (AppRestarter.scheduleRelaunch()) exitApp();
            }
            public void exit() { exitApp(); }
        });
        root.setCenter(setup.node());
        setup.show();
    }

    /** Stops the refresh loops, then exits the application. */
    private void exitApp() {
        // Stop comes first, so the timelines cannot tick and the pool is already shut when the FX
        // toolkit exits.
        stop();
        Platform.exit();
    }

    /**
     * Server info is fetched once, not on a timer, and its result can land after the first system
     * or workload apply; until then the upload chip cannot show "Off".
     */
    private void startDashboard() {
        runInBackground(() -> {
            DashboardData.ServerInfo si = data.serverInfo();
            boolean viewer = data.viewerAvailable();
            Platform.runLater(() -> applyServerInfo(si, viewer));
        });

        // Each timeline fires one KeyFrame per interval and repeats without end until stop().
        systemTimeline = new Timeline(new KeyFrame(SYSTEM_EVERY, e -> refreshSystem()));
        systemTimeline.setCycleCount(Timeline.INDEFINITE);
        workloadTimeline = new Timeline(new KeyFrame(WORKLOAD_EVERY, e -> refreshWorkload()));
        workloadTimeline.setCycleCount(Timeline.INDEFINITE);
        // First tick directly, so the UI never waits a full interval for data.
        refreshSystem();
        refreshWorkload();
        // Played only after the direct first refresh, so the first timed refresh comes one full
        // interval later.
        systemTimeline.play();
        workloadTimeline.play();
    }

    /**
     * The null checks let this run even when the dashboard never started. shutdownNow interrupts
     * running fetches and makes later execute calls throw, which fetch and runInBackground catch.
     */
    public void stop() {
        if (systemTimeline != null) systemTimeline.stop();
        if (workloadTimeline != null) workloadTimeline.stop();
        worker.shutdownNow();
    }

    /**
     * Fetches a system snapshot on the pool and applies it to the meters and chart.
     */
    private void refreshSystem() {
        fetch(systemBusy, data::system, this::applySystem);
    }

    private void refreshWorkload() {
        fetch(workloadBusy, data::workload, this::applyWorkload);
        // The problem set rides the workload cadence.
        fetch(issuesBusy, data::issues, this::applyIssues);
    }

    /**
     * Runs {@code source} off the FX thread and {@code apply}s the snapshot on it.
     * At most one fetch per {@code busy} flag at a time; a failure is logged and
     * leaves the current numbers in place rather than blanking the dashboard.
     */
    private <T> void fetch(AtomicBoolean busy, Supplier<T> source, Consumer<T> apply) {
        // The flag is claimed atomically; a tick that finds it already set returns without queuing
        // anything, so a slow source cannot pile up tasks.
        if (!busy.compareAndSet(false, true)) return;
        try {
            worker.execute(() -> {
                try {
                    T value = source.get();
                    // An exception in apply is logged inside this runnable and never reaches the
                    // FX thread's handler.
                    Platform.runLater(() -> {
                        try {
                            apply.accept(value);
                        } catch (Throwable t) {
                            LOG.warn("Dashboard update failed", t);
                        }
                    });
                } catch (Throwable t) {
                    LOG.warn("Dashboard refresh failed", t);
                } finally {
                    // The flag is released as soon as the source returns, before the queued apply
                    // runs, so the next fetch may start while the previous apply is still pending.
                    busy.set(false);
                }
            });
        } catch (Throwable t) {
            // Without this reset a rejected submit would leave the flag set, and this half would
            // never refresh again.
            busy.set(false); // executor shut down on exit
        }
    }

    /**
     * Like fetch but with no busy flag and no FX hand-off; callers post their own
     * Platform.runLater for anything that touches the UI.
     */
    private void runInBackground(Runnable r) {
        try {
            worker.execute(() -> {
                try {
                    r.run();
                } catch (Throwable t) {
                    LOG.warn("Dashboard background task failed", t);
                }
            });
        } catch (Throwable ignored) {
            // executor shut down on exit
        }
    }

    /**
     * The status pill follows severity: any ERROR issue gives a problem count, non-error issues
     * alone give "Warning", and an empty list gives "Running". For example, two errors and one
     * warning show "2 problems". A null list changes nothing.
     */
    private void applyIssues(List<DashboardData.Issue> issues) {
        if (issues == null) return;
        long errors = issues.stream().filter(i -> i.severity() == DashboardData.Issue.Severity.ERROR).count();
        if (errors > 0) {
            setStatus("status-error", errors == 1 ? "1 problem" : errors + " problems");
        } else if (!issues.isEmpty()) {
            setStatus("status-warn", "Warning");
        } else {
            setStatus("status-ok", "Running");
        }

        if (issues.equals(shownIssues)) return;   // nothing changed: no rebuild, no log line
        // The first empty list is not logged because shownIssues is still null; any later change,
        // including back to empty as "all clear", is.
        if (shownIssues != null || !issues.isEmpty()) {
            LOG.info("Desktop problem banner: {}", issues.isEmpty()
                    ? "all clear"
                    : issues.stream().map(DashboardData.Issue::title).collect(java.util.stream.Collectors.joining(" | ")));
        }
        // Stored as given, so a later call with an equal list returns early and the rows are not
        // rebuilt.
        shownIssues = issues;

        // Clearing detaches the old rows, and their scene listeners stop any running pulse.
        issueBanner.getChildren().clear();
        for (DashboardData.Issue issue : issues) {
            issueBanner.getChildren().add(issueRow(issue));
        }
        issueBanner.setVisible(!issues.isEmpty());
        issueBanner.setManaged(!issues.isEmpty());
    }

    /** One problem: a "!" on a colored disc, bold title, plain-language detail. */
    private static Node issueRow(DashboardData.Issue issue) {
        // Any severity other than ERROR gets the warning style and no pulse.
        boolean error = issue.severity() == DashboardData.Issue.Severity.ERROR;

        Circle disc = new Circle(13);
        disc.getStyleClass().add("issue-icon-disc");
        Label mark = new Label("!");
        mark.getStyleClass().add("issue-icon-mark");
        StackPane icon = new StackPane(disc, mark);
        icon.setMinSize(26, 26);
        if (error) {
            // Only errors pulse; the fade runs while the row is shown and stops when the row is
            // dropped from the banner.
            FadeTransition pulse = new FadeTransition(Duration.millis(700), icon);
            pulse.setFromValue(1.0);
            pulse.setToValue(0.35);
            pulse.setAutoReverse(true);
            pulse.setCycleCount(FadeTransition.INDEFINITE);
            pulse.play();
            icon.sceneProperty().addListener((o, was, now) -> {
                if (now == null) pulse.stop(); else pulse.play();
            });
        }

        Label title = new Label(issue.title());
        title.getStyleClass().add("issue-title");
        title.setWrapText(true);
        Label detail = new Label(issue.detail());
        detail.getStyleClass().add("issue-detail");
        detail.setWrapText(true);
        VBox text = new VBox(2, title, detail);
        // The text column takes all spare row width, so long titles and details wrap instead of
        // widening the banner.
        HBox.setHgrow(text, Priority.ALWAYS);

        HBox row = new HBox(14, icon, text);
        row.setAlignment(Pos.CENTER_LEFT);
        // "issue" is always applied; the second class picks the error or warning look.
        row.getStyleClass().addAll("issue", error ? "issue-error" : "issue-warning");
        return row;
    }

    /**
     * All three status classes are removed before one is added, so the pill never carries two at
     * once.
     */
    private void setStatus(String styleClass, String text) {
        statusPill.getStyleClass().removeAll("status-ok", "status-warn", "status-error");
        statusPill.getStyleClass().add(styleClass);
        statusLabel.setText(text);
    }

    private void applyServerInfo(DashboardData.ServerInfo si, boolean viewerAvailable) {
        this.info = si;
        // Hospital name, with the code as fallback.
        String code = blank(si.hospitalCode()) ? null : si.hospitalCode();
        String hospital = !blank(si.hospitalName()) ? si.hospitalName() : code;
        subtitleLabel.setText(hospital == null ? "Puru PACS server" : hospital);
        // Name the window after the hospital too.
        if (subtitleLabel.getScene() != null
                && subtitleLabel.getScene().getWindow() instanceof javafx.stage.Stage stage) {
            // The title changes only when the label is already in a scene whose window is a Stage;
            // otherwise it is left alone.
            stage.setTitle(hospital == null ? "PACS Ace" : "PACS Ace — " + hospital);
        }
        versionLabel.setText(blank(si.version()) ? "PACS Ace" : "PACS Ace v" + si.version());
        urlLabel.setText(orDash(si.webUrl()));
        // The launch button, disabled since initialize, is enabled only once a non-blank web URL
        // is known.
        launchButton.setDisable(blank(si.webUrl()));

        viewerButton.setVisible(viewerAvailable);
        viewerButton.setManaged(viewerAvailable);
        storageButton.setDisable(blank(si.storageDir()));

        ipValue.setText(orDash(si.serverIp()));
        webValue.setText(lanUrl(si));
        dicomValue.setText(orDash(si.aeTitle()));
        dicomPortValue.setText(dicomPorts(si));
        // The identity mode is an enum-style name turned into sentence case by humanize.
        identityValue.setText(si.studyIdentityMode() == null ? DASH : humanize(si.studyIdentityMode()));
        storageValue.setText(orDash(si.storageDir()));
        // Three states: a null flag shows a dash, otherwise On or Off.
        onlineUploadValue.setText(si.onlineUploadEnabled() == null ? DASH
                : si.onlineUploadEnabled() ? "On" : "Off");
    }

    /**
     * Each meter treats a null field as unknown: dash text, an empty bar and no severity class.
     * CPU values are treated as 0–1 ratios here and in the chart.
     */
    private void applySystem(DashboardData.SystemSnapshot s) {
        cpuValue.setText(percent(s.systemCpu()));
        cpuBar.setProgress(s.systemCpu() == null ? 0 : s.systemCpu());
        severity(cpuBar, s.systemCpu());
        cpuDetail.setText("PACS Ace " + percent(s.processCpu()) + (s.cores() == null ? "" : "  ·  " + s.cores() + " cores"));

        // Heap use over heap max, clamped to 0–1 by ratio; null if either is unknown or max is not
        // positive.
        Double heapRatio = ratio(s.heapUsed(), s.heapMax());
        heapValue.setText(bytes(s.heapUsed()));
        heapBar.setProgress(heapRatio == null ? 0 : heapRatio);
        severity(heapBar, heapRatio);
        heapDetail.setText(s.heapMax() == null ? DASH : "of " + bytes(s.heapMax()) + " heap");

        // Used RAM is total minus free, computed only when both are known.
        Long ramUsed = s.ramTotal() != null && s.ramFree() != null ? s.ramTotal() - s.ramFree() : null;
        Double ramRatio = ratio(ramUsed, s.ramTotal());
        ramValue.setText(bytes(ramUsed));
        ramBar.setProgress(ramRatio == null ? 0 : ramRatio);
        severity(ramBar, ramRatio);
        ramDetail.setText(s.ramTotal() == null ? DASH : "of " + bytes(s.ramTotal()) + "  ·  " + percent(ramRatio));

        Long diskUsed = s.diskTotal() != null && s.diskFree() != null ? s.diskTotal() - s.diskFree() : null;
        Double diskRatio = ratio(diskUsed, s.diskTotal());
        // Free space leads here.
        diskValue.setText(s.diskFree() == null ? DASH : bytes(s.diskFree()) + " free");
        diskBar.setProgress(diskRatio == null ? 0 : diskRatio);
        severity(diskBar, diskRatio);
        // A null disk total is reported as a missing storage folder, while a null free amount
        // alone only blanks the value.
        diskDetail.setText(s.diskTotal() == null ? "storage folder not found"
                : "of " + bytes(s.diskTotal()) + "  ·  " + percent(diskRatio) + " used");

        uptimeValue.setText(s.uptimeMs() == null ? DASH : duration(s.uptimeMs()));
        uptimeDetail.setText(s.uptimeMs() == null ? DASH
                : "since " + LocalDateTime.now().minus(java.time.Duration.ofMillis(s.uptimeMs()))
                        .format(DateTimeFormatter.ofPattern(s.uptimeMs() < 20L * 3_600_000 ? "HH:mm" : "d MMM, HH:mm")));

        // Both series get a point on every system refresh, null as 0, so they stay aligned on the
        // x axis.
        addPoint(systemCpuSeries, s.systemCpu());
        addPoint(processCpuSeries, s.processCpu());
        updatedLabel.setText("Updated " + LocalTime.now().format(HHMMSS));
    }

    /** Slides one series left by a tick and appends {@code value} (0–1 ratio → percent). */
    private void addPoint(XYChart.Series<Number, Number> series, Double value) {
        ObservableList<XYChart.Data<Number, Number>> points = series.getData();
        for (XYChart.Data<Number, Number> d : points) {
            d.setXValue(d.getXValue().intValue() - 1);
        }
        points.add(new XYChart.Data<>(0, value == null ? 0 : value * 100));
        if (points.size() > CHART_POINTS) {
            // Range removal from index 0, so only the oldest points go.
            points.remove(0, points.size() - CHART_POINTS);
        }
    }

    /**
     * Counts use the en-IN formatter and a dash when unknown; the upload chip below then takes its
     * state by priority.
     */
    private void applyWorkload(DashboardData.WorkloadSnapshot w) {
        studiesTodayValue.setText(count(w.studiesToday()));
        totalStudiesValue.setText(count(w.totalStudies()));

        unmatchedValue.setText(count(w.unmatchedReports()));
        // A null count is treated as nothing unmatched for the card's style and detail text,
        // although the value shows a dash.
        boolean anyUnmatched = w.unmatchedReports() != null && w.unmatchedReports() > 0;
        toggleClass(unmatchedCard, "attention", anyUnmatched);
        unmatchedDetail.setText(anyUnmatched ? "need attaching in PACS Ace" : "all reports matched");

        hotSeriesValue.setText(count(w.hotSeriesActive()));
        hotSeriesDetail.setText(w.hotSeriesActive() != null && w.hotSeriesActive() > 0
                ? "incoming DICOM in progress" : "idle");

        uploadWaitingValue.setText(count(w.uploadWaiting()));
        uploadRetryValue.setText(count(w.uploadRetrying()));
        uploadFailedValue.setText(count(w.uploadFailed()));
        toggleClass(failedTile, "stat-bad", w.uploadFailed() != null && w.uploadFailed() > 0);
        // Throughput is shown as a whole count per minute.
        uploadSpeedValue.setText(w.uploadedPerMin() == null ? DASH : count(w.uploadedPerMin()) + " images / min");

        // Every chip class is removed first; the dash case adds none back, so an unknown state is
        // unstyled.
        uploadStateChip.getStyleClass().removeAll("chip-ok", "chip-busy", "chip-bad", "chip-off");
        // nz treats unknown counts as 0, so one null and one known count still give a sum.
        int pending = nz(w.uploadWaiting()) + nz(w.uploadRetrying());
        // Priority order: upload known to be off, then pending work, then failures, then unknown,
        // then up to date. For example, 0 waiting, 0 retrying and 3 failed gives "Needs
        // attention". A null onlineUploadEnabled does not count as off.
        if (info != null && Boolean.FALSE.equals(info.onlineUploadEnabled())) {
            uploadStateChip.setText("Off");
            uploadStateChip.getStyleClass().add("chip-off");
        } else if (pending > 0) {
            uploadStateChip.setText("Uploading");
            uploadStateChip.getStyleClass().add("chip-busy");
        } else if (nz(w.uploadFailed()) > 0) {
            uploadStateChip.setText("Needs attention");
            uploadStateChip.getStyleClass().add("chip-bad");
        } else if (w.uploadWaiting() == null) {
            uploadStateChip.setText(DASH);
        } else {
            uploadStateChip.setText("Up to date");
            uploadStateChip.getStyleClass().add("chip-ok");
        }
        workloadUpdatedLabel.setText("refreshed " + LocalTime.now().format(HHMMSS));
    }

    // --- actions ---

    @FXML
    private void onEditSettings() {
        // The owner window is looked up here on the FX thread, before the work moves to the pool.
        javafx.stage.Window owner = launchButton.getScene() == null ? null
                : launchButton.getScene().getWindow();
        // Fetch the live settings, then challenge for the admin password before showing any of them.
        runInBackground(() -> {
            // Settings are read on a worker because the call may block.
            DashboardData.Settings current = data.settings();
            Platform.runLater(() -> {
                // Nothing from the settings is shown until the password check passes (there is none
                // before a password is saved); a wrong or cancelled entry ends here.
                if (!ServerSettingsDialog.unlock(owner, current.passwordSha256())) return;
                // edit yields empty on cancel. A saved result is written on a worker, and then
                // either the restart offer or an error alert comes back on the FX thread.
                ServerSettingsDialog.edit(owner, current).ifPresent(updated ->
                        runInBackground(() -> {
                            try {
                                data.saveSettings(updated);
                                Platform.runLater(() -> offerRestart(owner));
                            } catch (Exception e) {
                                LOG.error("Saving server settings failed", e);
                                Platform.runLater(() -> {
                                    // Shown with the exception message, so the user sees why the
                                    // save failed; the full trace goes to the log.
                                    Alert a = new Alert(Alert.AlertType.ERROR,
                                            "Could not save settings: " + e.getMessage());
                                    a.initOwner(owner);
                                    a.showAndWait();
                                });
                            }
                        }));
            });
        });
    }

    /** Saved, but the open server runs on the old values until the app restarts. */
    private void offerRestart(javafx.stage.Window owner) {
        // With a restarter there are two buttons, and a relaunch happens only on "Restart now"
        // with a successful schedule. Without one, a single-button dialog asks for a manual
        // restart.
        ButtonType now = new ButtonType("Restart now", ButtonBar.ButtonData.OK_DONE);
        ButtonType later = new ButtonType("Later", ButtonBar.ButtonData.CANCEL_CLOSE);
        boolean canRestart = AppRestarter.available();
        Alert alert = canRestart
                ? new Alert(Alert.AlertType.INFORMATION, "", now, later)
                : new Alert(Alert.AlertType.INFORMATION, "");
        alert.initOwner(owner);
        alert.setTitle("PACS Ace");
        alert.setHeaderText("Settings saved");
        alert.setContentText(canRestart
                ? "Restart PACS Ace to apply them. Modalities can't send studies for the few seconds it takes."
                : "Close and start PACS Ace again to apply them.");
        // A "Later" choice or a closed dialog leaves the app running on its old settings.
        if (canRestart && alert.showAndWait().filter(b -> b == now).isPresent()) {
            if (AppRestarter.scheduleRelaunch()) {
                // Same order as exitApp: refresh loops and pool first, then the FX exit.
                stop();
                Platform.exit();
            }
        } else if (!canRestart) {
            alert.showAndWait();
        }
    }

    @FXML
    private void onLaunch() {
        // The launch button stays disabled until info arrives, and the null check covers a call
        // before that.
        if (info != null) openUrl(info.webUrl());
    }

    @FXML
    private void onOpenViewer() {
        // The viewer path is appended to webUrl as is, with no separator added.
        if (info != null && info.webUrl() != null) openUrl(info.webUrl() + "viewer-app/");
    }

    @FXML
    private void onOpenStorage() {
        if (info != null) openFolder(info.storageDir());
    }

    /**
     * HostServices is tried first. If it is null or throws, an OS command is tried, and a dialog
     * appears only when that also fails.
     */
    private void openUrl(String url) {
        if (blank(url)) return;
        try {
            if (hostServices != null) {
                hostServices.showDocument(url);
                return;
            }
        } catch (Throwable t) {
            LOG.warn("HostServices could not open {}", url, t);
        }
        if (!osOpen(url)) showOpenFailed("Could not open the browser.", url);
    }

    private void openFolder(String path) {
        if (blank(path)) return;
        // Made absolute so the existence check, the command and the message all use the same full
        // path.
        File dir = new File(path).getAbsoluteFile();
        if (!dir.isDirectory()) {
            showOpenFailed("This folder does not exist yet.", dir.getPath());
            return;
        }
        // A native file-manager command first, HostServices as the fallback.
        if (osOpen(dir.getPath())) return;
        try {
            if (hostServices != null) {
                hostServices.showDocument(dir.toURI().toString());
                return;
            }
        } catch (Throwable t) {
            LOG.warn("HostServices could not open {}", dir, t);
        }
        showOpenFailed("Could not open the folder.", dir.getPath());
    }

    /** Hands {@code target} to the OS's default handler; false on failure. */
    private static boolean osOpen(String target) {
        // A missing os.name property becomes an empty string, which falls through to xdg-open.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        List<String> cmd;
        if (os.contains("win")) {
            // A URL goes to the protocol handler; a path to explorer, which opens the folder window.
            cmd = target.startsWith("http")
                    ? List.of("rundll32", "url.dll,FileProtocolHandler", target)
                    : List.of("explorer.exe", target);
        } else if (os.contains("mac")) {
            cmd = List.of("open", target);
        } else {
            cmd = List.of("xdg-open", target);
        }
        try {
            // True means only that the process started; the handler's exit status is never
            // checked.
            new java.lang.ProcessBuilder(cmd).start();
            return true;
        } catch (Exception e) {
            LOG.warn("Could not open {} with {}", target, cmd, e);
            return false;
        }
    }

    /** Tells the user what could not be opened. */
    private void showOpenFailed(String header, String detail) {
        // show() does not block, so the caller carries on while the dialog is open.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("PACS Ace");
        alert.setHeaderText(header);
        alert.setContentText(detail);
        // Without a scene the alert has no owner window.
        if (launchButton.getScene() != null) alert.initOwner(launchButton.getScene().getWindow());
        alert.show();
    }

    // --- formatting ---

    private static void severity(ProgressBar bar, Double ratio) {
        // 0.90 and above is bad and 0.75 up to 0.90 is warn; for example, 0.8 gives meter-warn.
        // Both classes are cleared first so a falling value drops its old color.
        bar.getStyleClass().removeAll("meter-warn", "meter-bad");
        if (ratio == null) return;
        if (ratio >= 0.90) bar.getStyleClass().add("meter-bad");
        else if (ratio >= 0.75) bar.getStyleClass().add("meter-warn");
    }

    private static void toggleClass(Node node, String cls, boolean on) {
        // Removing before the conditional add keeps repeated calls from stacking duplicate class
        // entries.
        node.getStyleClass().remove(cls);
        if (on) node.getStyleClass().add(cls);
    }

    private static Double ratio(Long part, Long whole) {
        // A zero or negative whole returns null instead of dividing. The result is clamped to 0–1,
        // so a part of 5 over a whole of 4 gives 1.0.
        if (part == null || whole == null || whole <= 0) return null;
        return Math.max(0, Math.min(1, (double) part / whole));
    }

    private static String percent(Double r) {
        // Rounds to a whole percent: 0.456 becomes "46%".
        return r == null ? DASH : Math.round(r * 100) + "%";
    }

    /** Groups digits in the en-IN style; a dash when the value is unknown. */
    private static String count(Number n) {
        // Fractions are cut off by longValue before formatting.
        return n == null ? DASH : COUNT.format(n.longValue());
    }

    /**
     * Treats an unknown count as zero, for sums and comparisons only.
     */
    private static int nz(Integer i) {
        return i == null ? 0 : i;
    }

    /** Binary size with a unit that keeps the number readable: 12.4 GB, 880 MB, 512 B. */
    static String bytes(Long b) {
        if (b == null) return DASH;
        double v = b;
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int u = 0;
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        String n = v >= 100 || u == 0 ? String.format(Locale.ROOT, "%.0f", v) : String.format(Locale.ROOT, "%.1f", v);
        return n + " " + units[u];
    }

    /** Days and hours first, then down to minutes. */
    static String duration(long ms) {
        // Truncates to whole minutes. For example, 90061000 ms is 1501 minutes, which is 1 day, 1
        // hour and 1 minute, shown as "1d 1h" because minutes are dropped once days are present.
        long m = ms / 60_000;
        long d = m / (24 * 60);
        long h = (m % (24 * 60)) / 60;
        long min = m % 60;
        if (d > 0) return d + "d " + h + "h";
        if (h > 0) return h + "h " + min + "m";
        return Math.max(min, 0) + "m";
    }

    /** The dialable address of the web app, omitting an implied port 80. */
    private static String lanUrl(DashboardData.ServerInfo si) {
        if (blank(si.serverIp())) return si.webPort() == null ? DASH : "port " + si.webPort();
        boolean defaultPort = si.webPort() == null || si.webPort() == 80;
        return "http://" + si.serverIp() + (defaultPort ? "" : ":" + si.webPort()) + "/";
    }

    /** Listening ports, flagging any the operator expected but that are closed. */
    private static String dicomPorts(DashboardData.ServerInfo si) {
        // Configured DICOM ports fall back to the listening list when empty. For example,
        // configured [104, 11112] with listening [104] gives "104, 11112 (not listening)".
        List<Integer> configured = si.dicomPorts() != null && !si.dicomPorts().isEmpty()
                ? si.dicomPorts() : si.listeningPorts();
        if (configured == null || configured.isEmpty()) return DASH;
        List<Integer> listening = si.listeningPorts() == null ? List.of() : si.listeningPorts();
        return configured.stream()
                .map(p -> listening.contains(p) ? String.valueOf(p) : p + " (not listening)")
                .collect(java.util.stream.Collectors.joining(", "));
    }

    private static String humanize(String enumName) {
        // Underscores become spaces and only the first letter is capitalized, so ACCESSION_NUMBER
        // becomes "Accession number".
        String s = enumName.replace('_', ' ').toLowerCase(Locale.ROOT);
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static boolean blank(String s) {
        // Whitespace-only strings count as blank, like null.
        return s == null || s.isBlank();
    }

    private static String orDash(String s) {
        // Used for every optional text field, so a blank value and a missing value look the same.
        return blank(s) ? DASH : s;
    }
}
