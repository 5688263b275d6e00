package com.obridex.acefx.dashboard;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measures how far the workstation clock is off internet time.
 *
 * <p>Reads the offset off an HTTPS {@code HEAD} {@code Date} header, so no NTP client is needed.
 * Best-effort: any failure (no internet, no header) returns {@code null}. The result is cached for
 * an hour.
 */
final class ClockCheck {

    private static final Logger LOG = LoggerFactory.getLogger(ClockCheck.class);

    private final String[] sources;
    private static final long RECHECK_MS = Duration.ofHours(1).toMillis();

    private long checkedAt;
    private Duration skew;

    ClockCheck(String... sources) {
        this.sources = sources;
    }

    /**
     * Local-clock offset from internet time. Positive means the PC clock is ahead. Null when it
     * could not be measured.
     */
    synchronized Duration skew() {
        long now = System.currentTimeMillis();
        // A failed measurement also sets checkedAt, so a null result is cached for the full hour
        // rather than retried on every call.
        if (checkedAt == 0 || now - checkedAt > RECHECK_MS) {
            checkedAt = now;
            skew = measure();
            if (skew != null) {
                LOG.info("Clock check: PC clock is {} s off internet time", skew.toSeconds());
            }
        }
        return skew;
    }

    private Duration measure() {
        for (String source : sources) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(source).openConnection();
                c.setRequestMethod("HEAD");
                c.setConnectTimeout(5_000);
                c.setReadTimeout(5_000);
                // Redirects are not followed; a 3xx response still carries a Date header, and
                // following it would widen the sent/received window.
                c.setInstanceFollowRedirects(false);
                long sent = System.currentTimeMillis();
                c.connect();
                // Default 0 when the header is missing or unparseable, which the check below
                // treats as no answer.
                long serverTime = c.getHeaderFieldDate("Date", 0);
                long received = System.currentTimeMillis();
                c.disconnect();
                if (serverTime <= 0) {
                    continue;
                }
                // Compare against the midpoint: the header is stamped somewhere inside the request.
                return Duration.ofMillis((sent + received) / 2 - serverTime);
            } catch (Exception e) {
                LOG.debug("Clock check via {} failed: {}", source, e.toString());
            }
        }
        LOG.info("Clock check skipped: no internet time source reachable");
        return null;
    }
}
