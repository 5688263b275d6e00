/*
 * Works out once, when the bean is built, which directory the browser viewer is served from, and
 * logs at startup whether that directory holds an index.html. The directory stays fixed for the
 * bean's life, while isAvailable checks the disk again on every call, so a viewer copied in after
 * startup is still detected.
 */
package com.obridex.pacs.services;

import com.obridex.PuruPacsAceApplication;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Resolves the on-disk location of the browser viewer bundle.
 *
 * <p>Resolution order:
 * <ol>
 *   <li>the {@value #VIEWER_DIR_PROPERTY} system property, if set;</li>
 *   <li>otherwise {@code <application dir>/viewer}.</li>
 * </ol>
 */
@Service
public class BrowserViewerService {

    private static final Logger LOG = LoggerFactory.getLogger(BrowserViewerService.class);

    public static final String VIEWER_DIR_PROPERTY = "puru.viewer.dir";

    private final File viewerDir;

    public BrowserViewerService() {
        this.viewerDir = resolveViewerDir();
    }

    /**
     * A non-blank property value wins, even if the directory it names does not exist. Only a null
     * or blank value falls through to the application directory.
     */
    private static File resolveViewerDir() {
        String explicit = System.getProperty(VIEWER_DIR_PROPERTY);
        if (explicit != null && !explicit.isBlank()) {
            // The value is trimmed before use, so stray spaces around a configured path do not end
            // up in the directory name.
            return new File(explicit.trim()).getAbsoluteFile();
        }
        // Default: <application dir>/viewer
        File appDir = new ApplicationHome(PuruPacsAceApplication.class).getDir();
        return new File(appDir, "viewer").getAbsoluteFile();
    }

    public File getViewerDir() {
        return viewerDir;
    }

    public boolean isAvailable() {
        // Availability means index.html exists as a regular file. An existing directory without it
        // still counts as unavailable.
        return new File(viewerDir, "index.html").isFile();
    }

    /**
     * Runs once the application is ready and only reports the result, so a missing viewer never
     * stops startup.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void logViewerLocation() {
        if (isAvailable()) {
            LOG.info("Browser viewer found at {}", viewerDir);
        } else {
            LOG.warn("Browser viewer not found ({}/index.html missing); View will open Weasis", viewerDir);
        }
    }
}
