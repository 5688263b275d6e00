package com.obridex.acefx.dashboard;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

/**
 * Reads the machine's resources for the dashboard meters: CPU as a 0–1 ratio, sizes in bytes.
 * A value the platform cannot supply is null.
 */
final class SystemMetrics {

    private SystemMetrics() {
    }

    static DashboardData.SystemSnapshot sample(String storageDir) {
        Double systemCpu = null;
        Double processCpu = null;
        Long ramTotal = null;
        Long ramFree = null;
        // The extended bean exists only on some JVMs; on others CPU and RAM stay null.
        if (ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean os) {
            systemCpu = ratio(os.getCpuLoad());
            processCpu = ratio(os.getProcessCpuLoad());
            ramTotal = positive(os.getTotalMemorySize());
            // Zero free memory is a real reading, so only a negative value counts as missing.
            ramFree = os.getFreeMemorySize() < 0 ? null : os.getFreeMemorySize();
        }

        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        // The heap has no fixed ceiling when max is -1; the committed size stands in for it.
        Long heapMax = positive(heap.getMax());
        if (heapMax == null) heapMax = positive(heap.getCommitted());

        // The disk is the one holding the storage folder, or its nearest existing parent when the
        // folder has not been created yet.
        Long diskFree = null;
        Long diskTotal = null;
        File disk = existingFolder(storageDir);
        if (disk != null) {
            diskTotal = positive(disk.getTotalSpace());
            // A zero total means the size is unknown, and then free is left null too. Usable space
            // counts only what this JVM may write.
            diskFree = diskTotal == null ? null : disk.getUsableSpace();
        }

        return new DashboardData.SystemSnapshot(
                systemCpu,
                processCpu,
                Runtime.getRuntime().availableProcessors(),
                heap.getUsed(),
                heapMax,
                ramTotal,
                ramFree,
                diskFree,
                diskTotal,
                ManagementFactory.getRuntimeMXBean().getUptime());
    }

    private static File existingFolder(String path) {
        if (path == null || path.isBlank()) return null;
        File f = new File(path.trim()).getAbsoluteFile();
        // The path is absolute, so the walk ends at a root. It gives null only when even the root
        // does not exist.
        while (f != null && !f.exists()) {
            f = f.getParentFile();
        }
        return f;
    }

    /** The MXBean reports a negative load while it has no reading yet. */
    private static Double ratio(double load) {
        // A reading above 1 is capped at 1.
        return load < 0 || Double.isNaN(load) ? null : Math.min(1, load);
    }

    /**
     * Zero and negative sizes both count as unknown.
     */
    private static Long positive(long value) {
        return value > 0 ? value : null;
    }
}
