package com.obridex.pacs.controller;

import com.obridex.acefx.dashboard.DashboardData;
import com.obridex.acefx.dashboard.SpringDashboardData;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** Endpoints for the system issues list and the running app version. The issues come
 * from the dashboard scan and are cached for a short time. */
@RestController
public class SystemIssuesController {

	/** Re-scanning on every poll is avoided by caching the issues for a few seconds. */
	private static final long CACHE_MS = 10_000;

	/**
	 * The fields are volatile so callers that skip the lock still see the latest list and time.
	 */
	private final DashboardData dashboardData;
	private volatile long cachedAt;
	private volatile List<DashboardData.Issue> cached = List.of();

	public SystemIssuesController(DashboardData dashboardData) {
		this.dashboardData = dashboardData;
	}

	@GetMapping("/system-issues")
	public List<DashboardData.Issue> systemIssues() {
		// cachedAt starts at 0, so the first call always scans.
		long now = System.currentTimeMillis();
		if (now - cachedAt > CACHE_MS) {
			synchronized (this) {
				// A caller that waited on the lock finds cachedAt refreshed here and reuses the
				// list instead of scanning again.
				if (now - cachedAt > CACHE_MS) {
					cached = dashboardData.issues();
					// The time is taken after the scan, so the 10 s window starts when the scan
					// ends.
					cachedAt = System.currentTimeMillis();
				}
			}
		}
		return cached;
	}

	@GetMapping("/app-version")
	public Map<String, String> appVersion() {
		return Collections.singletonMap("version", SpringDashboardData.appVersion());
	}
}
