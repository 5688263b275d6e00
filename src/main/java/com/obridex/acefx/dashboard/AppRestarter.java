package com.obridex.acefx.dashboard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relaunches the installed PACS Ace.
 *
 * <p>The restart is one detached batch script: it waits a few seconds, starts the installed exe
 * again, then deletes itself. The spawned {@code cmd} keeps running after this JVM exits.
 */
final class AppRestarter {

    private static final Logger LOG = LoggerFactory.getLogger(AppRestarter.class);

    private AppRestarter() {}

    /** True only for a jpackaged Windows install, where the restart has somewhere to go. */
    static boolean available() {
        // Set only by a jpackage launcher; null when run from an IDE or plain java, so no relaunch
        // target exists.
        String exe = System.getProperty("jpackage.app-path");
        return exe != null
                && new java.io.File(exe).isFile()
                && System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /**
     * Schedules a relaunch; the caller must then exit this app. False (nothing scheduled) when
     * not running from the installed exe or the script cannot start.
     */
    static boolean scheduleRelaunch() {
        if (!available()) {
            return false;
        }
        try {
            String exe = System.getProperty("jpackage.app-path");
            // Temp file, so the script never lands in the install folder; the script removes it
            // itself via del "%~f0".
            File script = File.createTempFile("puru-pacs-ace-restart-", ".cmd");
            // CRLF line endings for cmd; the exe path is quoted so spaces in the install folder
            // survive.
            String body = "@echo off\r\n"
                    // Wait a few seconds before relaunching; `ping` is used as the sleep.
                    + "ping -n 6 127.0.0.1 >nul\r\n"
                    // Empty "" is the window title that `start` takes as its first quoted argument.
                    + "start \"\" \"" + exe + "\"\r\n"
                    + "del \"%~f0\"\r\n";
            Files.writeString(script.toPath(), body, StandardCharsets.US_ASCII);
            // The batch file path is the only argument; if start() throws, the temp script is left
            // behind and false is returned.
            new ProcessBuilder("cmd.exe", "/c", script.getAbsolutePath()).start();
            LOG.info("Restart scheduled: {}", exe);
            return true;
        } catch (Exception e) {
            LOG.error("Could not schedule PACS Ace restart", e);
            return false;
        }
    }
}
