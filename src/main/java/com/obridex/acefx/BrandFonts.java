package com.obridex.acefx;

import java.io.InputStream;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;
import javafx.scene.text.Font;

/**
 * Loads the bundled Comfortaa TTFs and resolves an installed monospace family for nodes
 * carrying the {@code mono} style class.
 */
public final class BrandFonts {

    /** Family name of the bundled brand font. */
    public static final String FAMILY = "Comfortaa";

    /** Monospace families in order of preference. */
    private static final String[] MONO_CANDIDATES =
            {"Cascadia Mono", "Consolas", "Menlo", "DejaVu Sans Mono", "Monospaced"};

    /** Resolves the first preferred monospace family installed on this machine. */
    public static String monoFamily() {
        // The first candidate found in the list wins; if none is installed, the logical
        // "Monospaced" family is used.
        List<String> installed = Font.getFamilies();
        for (String f : MONO_CANDIDATES) {
            if (installed.contains(f)) {
                return f;
            }
        }
        return "Monospaced";
    }

    /** Inline style pinning {@link #monoFamily()}. */
    public static String monoStyle() {
        return "-fx-font-family: '" + monoFamily() + "';";
    }

    /**
     * Walks a loaded subtree and pins the resolved monospace family inline on any node carrying the
     * {@code mono} style class.
     */
    public static void applyMono(Node node) {
        if (node.getStyleClass().contains("mono")) {
            // This replaces the node's whole inline style, so any other inline style on a mono
            // node is lost.
            node.setStyle(monoStyle());
        }
        // A ScrollPane's content is not one of its children, so it is walked separately here.
        if (node instanceof ScrollPane sp && sp.getContent() != null) {
            applyMono(sp.getContent());
        }
        if (node instanceof Parent p) {
            for (Node child : p.getChildrenUnmodifiable()) {
                applyMono(child);
            }
        }
    }

    private static final String[] FILES = {
            "Comfortaa-Regular.ttf",
            "Comfortaa-SemiBold.ttf",
            "Comfortaa-Bold.ttf"
    };

    private static volatile boolean loaded;

    private BrandFonts() {
    }

    /**
     * Both the preloader and the main window call this; the flag together with synchronized makes
     * sure the fonts register only once.
     */
    public static synchronized void load() {
        if (loaded) return;
        for (String file : FILES) {
            try (InputStream in = BrandFonts.class.getResourceAsStream("/fx/fonts/" + file)) {
                if (in != null) {
                    Font.loadFont(in, 12);
                }
            } catch (Exception ignored) {
                // A missing or invalid font is skipped.
            }
        }
        // The flag is set even when some files failed, so those files are not tried again.
        loaded = true;
    }
}
