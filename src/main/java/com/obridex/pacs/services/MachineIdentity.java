package com.obridex.pacs.services;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Identity of this computer for machine activation: a fingerprint that stays the same across
 * restarts, and a name people recognise.
 */
public final class MachineIdentity {

    /** Installation ids kept by the operating system, in the order they are tried (Linux). */
    private static final String[] MACHINE_ID_FILES = {"/etc/machine-id", "/var/lib/dbus/machine-id"};

    /**
     * Only a successful result is cached. A failure throws, and the next call tries every source
     * again.
     */
    private static volatile String fingerprint;

    private MachineIdentity() {
    }

    /**
     * SHA-256 (hex) of the operating system's installation id: /etc/machine-id on Linux, the
     * MachineGuid on Windows; where neither can be read, of the hardware addresses of the network
     * cards together with the host name.
     *
     * @throws IOException when nothing identifying this computer can be read.
     */
    public static String fingerprint() throws IOException {
        if (fingerprint == null) {
            String source = machineId();
            // Sources in order: Linux machine-id files, then the Windows MachineGuid, then network
            // cards.
            if (source == null) source = hardwareAddresses();
            if (source == null) {
                throw new IOException("this computer could not be identified");
            }
            // The source prefix ("machine-id:", "machine-guid:", "mac:") is hashed with the id.
            // The same raw text from two different sources therefore gives two different
            // fingerprints.
            fingerprint = sha256(source);
        }
        return fingerprint;
    }

    /** The host name of this computer, or "unnamed computer" when it has none. */
    public static String machineName() {
        // Environment variables are tried before asking the network stack for the name.
        String name = System.getenv("COMPUTERNAME");
        if (StringUtils.isBlank(name)) name = System.getenv("HOSTNAME");
        if (StringUtils.isBlank(name)) {
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (IOException e) {
                name = null;
            }
        }
        return StringUtils.isBlank(name) ? "unnamed computer" : name.trim();
    }

    private static String machineId() {
        for (String file : MACHINE_ID_FILES) {
            try {
                // The trim drops the trailing newline. An empty file falls through to the next
                // source.
                String id = Files.readString(Path.of(file), StandardCharsets.UTF_8).trim();
                if (!id.isEmpty()) return "machine-id:" + id;
            } catch (IOException e) {
                // not on this system; try the next source
            }
        }
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            String guid = windowsMachineGuid();
            if (guid != null) return "machine-guid:" + guid;
        }
        return null;
    }

    private static String windowsMachineGuid() {
        try {
            Process process = new ProcessBuilder("reg", "query",
                    "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                    .redirectErrorStream(true).start();
            // The output is read to the end before waiting. If it were not, a process could block
            // on a full pipe and never exit.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Gives null when the process has not finished within 10 s, or when it exits non-zero.
            if (!process.waitFor(10, TimeUnit.SECONDS) || process.exitValue() != 0) return null;
            for (String line : output.split("\\R")) {
                String[] parts = line.trim().split("\\s+");
                // Only a line of exactly three whitespace-separated fields (name, type, value)
                // with the name MachineGuid is taken.
                if (parts.length == 3 && parts[0].equals("MachineGuid")) return parts[2];
            }
        } catch (IOException e) {
            // reg.exe not available
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    private static String hardwareAddresses() {
        List<String> macs = new ArrayList<>();
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nic.getHardwareAddress();
                // Loopback and virtual interfaces are skipped. So are cards with no address, or
                // whose address cannot be read.
                if (nic.isLoopback() || nic.isVirtual() || mac == null || mac.length == 0) continue;
                macs.add(HexFormat.of().formatHex(mac));
            }
        } catch (IOException e) {
            return null;
        }
        if (macs.isEmpty()) return null;
        // Sorting keeps the fingerprint the same whatever order the interfaces are listed in.
        Collections.sort(macs);
        // The host name is part of this fallback, so renaming the computer changes the
        // fingerprint.
        return "mac:" + String.join(",", macs) + ";host:" + machineName();
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
