/*
 * Gives a frameless stage its window behaviour: dragging by the title bar, maximize and restore by
 * double-click or button, minimize, close, and resizing from any edge or corner. install builds
 * one instance per stage, whose fields hold the shared state: maximized and restoreBounds drive
 * the maximize toggle, while resizeCursor, updated on every mouse move, decides whether a press
 * starts a resize or a title-bar drag. Maximizing is done by hand, sizing the stage to the usable
 * area of the monitor under the window's center, and the close button goes through the stage's
 * close request so the owner's handler still runs.
 */
package com.obridex.acefx;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.SVGPath;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Behaviour for the frameless window: dragging the title bar, the custom minimize /
 * maximize / close buttons, and edge-drag resizing. The window uses {@code StageStyle.UNDECORATED}
 * so the OS title bar is replaced by the one defined in dashboard.fxml.
 */
public final class WindowChrome {

    /**
     * Width in pixels of the band along each scene edge that acts as a resize handle.
     */
    private static final double RESIZE_MARGIN = 6;

    /**
     * SVG path data for the maximize button icon: a single square when normal, two overlapping
     * squares when maximized.
     */
    private static final String ICON_MAXIMIZE = "M0 0 H10 V10 H0 Z";
    private static final String ICON_RESTORE  = "M2 0 H10 V8 M0 2 H8 V10 H0 Z";

    private final Stage stage;
    private final Node titleBar;
    private final SVGPath maxIcon;

    private boolean maximized;
    /**
     * Position and size saved by maximize so restore can return to them; null until the first
     * maximize, in which case restore only clears the flag.
     */
    private javafx.geometry.Rectangle2D restoreBounds;

    // Drag state
    private double dragOffsetX, dragOffsetY;
    /**
     * DEFAULT means no resize is active; any other value names the edge or corner being resized
     * and also blocks title-bar dragging.
     */
    private Cursor resizeCursor = Cursor.DEFAULT;
    /**
     * Stage bounds and pointer position captured at the press that starts a resize; each drag step
     * measures from these rather than from the previous step.
     */
    private double startX, startY, startW, startH, startScreenX, startScreenY;

    private WindowChrome(Stage stage, Node titleBar, SVGPath maxIcon) {
        this.stage = stage;
        this.titleBar = titleBar;
        this.maxIcon = maxIcon;
    }

    /** Wires the custom chrome into {@code scene}, whose root provides {@code #titleBar},
     *  {@code #maxIcon}, {@code #minButton}, {@code #maxButton}, and {@code #closeButton}. */
    public static void install(Stage stage, Scene scene) {
        // Nodes are looked up by id; a missing one comes back null and its wiring is skipped.
        WindowChrome c = new WindowChrome(
                stage,
                scene.lookup("#titleBar"),
                (SVGPath) scene.lookup("#maxIcon"));
        c.wireTitleBar();
        c.wireButtons(
                (Button) scene.lookup("#minButton"),
                (Button) scene.lookup("#maxButton"),
                (Button) scene.lookup("#closeButton"));
        c.wireResize(scene);
    }

    private void wireTitleBar() {
        if (titleBar == null) return;
        titleBar.setOnMousePressed(e -> {
            // Presses on a resize edge are left to the resize filters.
            if (e.getButton() != MouseButton.PRIMARY || resizeCursor != Cursor.DEFAULT) return;
            dragOffsetX = e.getScreenX() - stage.getX();
            dragOffsetY = e.getScreenY() - stage.getY();
        });
        titleBar.setOnMouseDragged(e -> {
            if (e.getButton() != MouseButton.PRIMARY || resizeCursor != Cursor.DEFAULT) return;
            if (maximized) {
                // Dragging a maximized window restores it, keeping the grab point proportionally.
                double ratio = (e.getScreenX() - stage.getX()) / stage.getWidth();
                restore();
                dragOffsetX = stage.getWidth() * ratio;
            }
            stage.setX(e.getScreenX() - dragOffsetX);
            // The top edge is clamped to the usable area of the monitor under the pointer, so the
            // title bar cannot be dragged above it.
            stage.setY(Math.max(visualBoundsAt(e.getScreenX(), e.getScreenY()).getMinY(),
                    e.getScreenY() - dragOffsetY));
        });
        titleBar.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2
                    && !isOnButton(e)) {
                toggleMaximize();
            }
        });
    }

    private void wireButtons(Button min, Button max, Button close) {
        if (min != null) min.setOnAction(e -> stage.setIconified(true));
        if (max != null) max.setOnAction(e -> toggleMaximize());
        if (close != null) close.setOnAction(e ->
                // Close through the stage's request path, which triggers its stop-confirm handler.
                stage.fireEvent(new javafx.stage.WindowEvent(stage, javafx.stage.WindowEvent.WINDOW_CLOSE_REQUEST)));
    }

    private void wireResize(Scene scene) {
        scene.addEventFilter(MouseEvent.MOUSE_MOVED, e -> {
            // While maximized no edge resizing is offered, so presses fall through to normal
            // handling.
            resizeCursor = maximized ? Cursor.DEFAULT
                    : cursorFor(e.getSceneX(), e.getSceneY(), scene);
            scene.setCursor(resizeCursor);
        });
        scene.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (resizeCursor == Cursor.DEFAULT) return;
            startX = stage.getX();         startY = stage.getY();
            startW = stage.getWidth();     startH = stage.getHeight();
            startScreenX = e.getScreenX(); startScreenY = e.getScreenY();
            // Filters run before the nodes' own handlers; consuming a press on an edge keeps it
            // from reaching the title bar or any control underneath.
            e.consume();
        });
        scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
            if (resizeCursor == Cursor.DEFAULT) return;
            double dx = e.getScreenX() - startScreenX;
            double dy = e.getScreenY() - startScreenY;
            double minW = stage.getMinWidth(), minH = stage.getMinHeight();
            // Right and bottom edges grow from the start size and never go below the stage's
            // minimum.
            if (resizeCursor == Cursor.E_RESIZE || resizeCursor == Cursor.NE_RESIZE
                    || resizeCursor == Cursor.SE_RESIZE) {
                stage.setWidth(Math.max(minW, startW + dx));
            }
            if (resizeCursor == Cursor.S_RESIZE || resizeCursor == Cursor.SE_RESIZE
                    || resizeCursor == Cursor.SW_RESIZE) {
                stage.setHeight(Math.max(minH, startH + dy));
            }
            if (resizeCursor == Cursor.W_RESIZE || resizeCursor == Cursor.NW_RESIZE
                    || resizeCursor == Cursor.SW_RESIZE) {
                // Left and top edges move the origin so the opposite edge stays fixed: with startX
                // 100, startW 1200, dx 300 and a 1000 minimum, w is max(1000, 900) = 1000 and x
                // becomes 300, keeping the right edge at 1300.
                double w = Math.max(minW, startW - dx);
                stage.setX(startX + startW - w);
                stage.setWidth(w);
            }
            if (resizeCursor == Cursor.N_RESIZE || resizeCursor == Cursor.NW_RESIZE
                    || resizeCursor == Cursor.NE_RESIZE) {
                double h = Math.max(minH, startH - dy);
                stage.setY(startY + startH - h);
                stage.setHeight(h);
            }
            e.consume();
        });
        scene.addEventFilter(MouseEvent.MOUSE_EXITED_TARGET, e -> {
            // With the primary button up, leaving a node clears the resize mode; while it is held
            // the resize carries on even if the pointer outruns the edge.
            if (!e.isPrimaryButtonDown()) {
                resizeCursor = Cursor.DEFAULT;
                scene.setCursor(Cursor.DEFAULT);
            }
        });
    }

    private Cursor cursorFor(double x, double y, Scene scene) {
        double w = scene.getWidth(), h = scene.getHeight();
        // Corners are tested first so a point in two bands gets a diagonal cursor; in a 1280 by
        // 860 scene, (1278, 2) is both right and top, giving NE_RESIZE.
        boolean left = x < RESIZE_MARGIN, right = x > w - RESIZE_MARGIN;
        boolean top = y < RESIZE_MARGIN, bottom = y > h - RESIZE_MARGIN;
        if (top && left) return Cursor.NW_RESIZE;
        if (top && right) return Cursor.NE_RESIZE;
        if (bottom && left) return Cursor.SW_RESIZE;
        if (bottom && right) return Cursor.SE_RESIZE;
        if (left) return Cursor.W_RESIZE;
        if (right) return Cursor.E_RESIZE;
        if (top) return Cursor.N_RESIZE;
        if (bottom) return Cursor.S_RESIZE;
        return Cursor.DEFAULT;
    }

    private void toggleMaximize() {
        if (maximized) restore(); else maximize();
    }

    private void maximize() {
        restoreBounds = new javafx.geometry.Rectangle2D(
                stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
        // The monitor is chosen by the window's center point, so a window spanning two screens
        // maximizes onto the one holding most of its middle.
        javafx.geometry.Rectangle2D vb = visualBoundsAt(
                stage.getX() + stage.getWidth() / 2, stage.getY() + stage.getHeight() / 2);
        stage.setX(vb.getMinX());
        stage.setY(vb.getMinY());
        stage.setWidth(vb.getWidth());
        stage.setHeight(vb.getHeight());
        maximized = true;
        if (maxIcon != null) maxIcon.setContent(ICON_RESTORE);
    }

    private void restore() {
        if (restoreBounds != null) {
            stage.setWidth(restoreBounds.getWidth());
            stage.setHeight(restoreBounds.getHeight());
            stage.setX(restoreBounds.getMinX());
            stage.setY(restoreBounds.getMinY());
        }
        maximized = false;
        if (maxIcon != null) maxIcon.setContent(ICON_MAXIMIZE);
    }

    /** Usable area of the monitor containing the given point, falling back to the primary
     *  screen. Keeps maximize and title-bar drag clamping on the window's own monitor rather
     *  than always the primary one. */
    private static javafx.geometry.Rectangle2D visualBoundsAt(double x, double y) {
        // Screens are matched with a 1-by-1 rectangle at the point, and the first match is taken.
        java.util.List<Screen> screens = Screen.getScreensForRectangle(x, y, 1, 1);
        Screen screen = screens.isEmpty() ? Screen.getPrimary() : screens.get(0);
        return screen.getVisualBounds();
    }

    /** Whether the event target is (or sits inside) a button. */
    private static boolean isOnButton(MouseEvent e) {
        // Walks from the picked node up through its parents, so a click on a button's icon or text
        // still counts as on the button.
        Node n = e.getPickResult().getIntersectedNode();
        while (n != null) {
            if (n instanceof Button) return true;
            n = n.getParent();
        }
        return false;
    }
}
