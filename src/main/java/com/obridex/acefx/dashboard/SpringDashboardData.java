/*
 * Collects server details, health alerts, workload counts and operator settings for a desktop
 * dashboard, drawing on Spring beans, repositories, the environment and a few network probes. Most
 * fields of serverInfo and workload go through read, which turns any failure into null, so a
 * broken source blanks only its own field. issues runs eight checks in a fixed order, each
 * appending to one shared list, then sorts that list by severity. The internet probe, cloud IP and
 * registered-machine checks cache their results in volatile fields stamped with the time of the
 * last attempt, so frequent refreshes don't repeat slow network calls. Settings are read from and
 * written back to the property repository, and a saved value is preferred over the running one.
 */
package com.obridex.acefx.dashboard;

import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.entities.PuruProperty;
import com.obridex.pacs.entities.PuruPropertyRepository;
import com.obridex.pacs.entities.UnmatchedReport;
import com.obridex.pacs.repo.HotSeriesRepository;
import com.obridex.pacs.repo.StudyRepo;
import com.obridex.pacs.repo.UnmatchedReportRepository;
import com.obridex.pacs.server.DicomServer;
import com.obridex.pacs.services.BrowserViewerService;
import com.obridex.pacs.services.DicomStatusService;
import com.obridex.pacs.services.HospitalInfoService;
import com.obridex.pacs.services.MachineActivationService;
import com.obridex.pacs.services.MachineIdentity;
import com.obridex.pacs.services.MessageBrokerService;
import com.obridex.pacs.services.VariableFactoryService;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * How the desktop shell's dashboard reads the PACS Ace state — the Spring-backed implementation of {@link
 * DashboardData}.
 *
 * <p>Every read is isolated: if DICOM has not started, MySQL is down or the machine is offline, the affected
 * fields come back null and the dashboard shows a dash instead of crashing.</p>
 *
 * <p>The {@code DicomServer} instances are looked up from the context at call time by
 * {@link #listeningDicomPorts()}.</p>
 */
@Component
public class SpringDashboardData implements DashboardData {

    private static final Logger LOG = LoggerFactory.getLogger(SpringDashboardData.class);
    /**
     * Fallback returned by logDir when the Log4j configuration has no non-blank logDir property,
     * or when reading it fails in any way.
     */
    private static final String DEFAULT_LOG_DIR = "C:/PuruPacsAce/logs";

    /**
     * Used to fetch beans at call time: the dicomServers map, the activation service, the property
     * repository, hospital info and the setup controller.
     */
    private final ApplicationContext context;
    private final Environment env;
    private final VariableFactoryService variables;
    private final StudyRepo studyRepo;
    private final UnmatchedReportRepository unmatchedReportRepository;
    private final HotSeriesRepository hotSeriesRepository;
    private final MessageBrokerService messageBrokerService;
    private final DicomStatusService dicomStatusService;
    private final BrowserViewerService browserViewerService;

    /**
     * Bytes in a binary gigabyte (2^30), used to turn byte counts into the GB figures shown in
     * disk alerts.
     */
    private static final long GB = 1073741824L;
    /** Below either error limit the disk is treated as almost full; below either warn limit, as running low. */
    private static final long DISK_ERROR_BYTES = 5368709120L;
    private static final long DISK_WARN_BYTES = 21474836480L;
    /**
     * The byte and ratio limits are ORed, so the larger of the two decides. On a 500 GB disk, 5%
     * and 10% are 25 GB and 50 GB, so the ratios rule. On a 100 GB disk, the fixed 5 GB and 20 GB
     * limits rule.
     */
    private static final double DISK_ERROR_RATIO = 0.05;
    private static final double DISK_WARN_RATIO = 0.1;

    /**
     * Besides storing collaborators, reads the probe host list from puru.internet-check-urls,
     * falling back to two built-in HTTPS hosts, and hands that same array to ClockCheck so both
     * checks ask the same hosts.
     */
    public SpringDashboardData(ApplicationContext context, Environment env, VariableFactoryService variables,
            StudyRepo studyRepo, UnmatchedReportRepository unmatchedReportRepository,
            HotSeriesRepository hotSeriesRepository, MessageBrokerService messageBrokerService,
            DicomStatusService dicomStatusService, BrowserViewerService browserViewerService) {
        this.context = context;
        this.env = env;
        this.variables = variables;
        this.studyRepo = studyRepo;
        this.unmatchedReportRepository = unmatchedReportRepository;
        this.hotSeriesRepository = hotSeriesRepository;
        this.messageBrokerService = messageBrokerService;
        this.dicomStatusService = dicomStatusService;
        this.browserViewerService = browserViewerService;
        this.internetCheckUrls = env.getProperty("puru.internet-check-urls", String[].class,
                new String[] {"https://www.google.com", "https://www.cloudflare.com"});
        this.clockCheck = new ClockCheck(internetCheckUrls);
    }

    @Override
    public ServerInfo serverInfo() {
        // Prefers local.server.port (the port Spring Boot actually bound), then server.port, then
        // 8080. A non-numeric value throws inside read and leaves the port null.
        Integer port = read("web port", () -> {
            String p = env.getProperty("local.server.port", env.getProperty("server.port", "8080"));
            return Integer.valueOf(p.trim());
        });
        // Port 80 is the HTTP default, so it is left out of the URL. A null port also gives the
        // bare localhost URL, while 8080 gives the same URL with :8080 added.
        String url = port != null && port.intValue() != 80 ? "http://localhost:" + port + "/" : "http://localhost/";
        List<Integer> configured = read("dicom ports", this::configuredDicomPorts);
        List<Integer> listening = read("dicom listeners", this::listeningDicomPorts);
        // A non-blank configured storage IP is shown as is; otherwise the address that the local
        // host name resolves to is shown.
        String ip = read("server ip", () -> {
            String configuredIp = variables.getStorageIP();
            return StringUtils.isNotBlank(configuredIp) ? configuredIp : InetAddress.getLocalHost().getHostAddress();
        });
        String hospitalCode = read("hospital code", variables::getInstituteNameCaps);
        // Every remaining argument has its own read, so a failed AE title lookup, for example,
        // leaves only that field null.
        return new ServerInfo(hospitalCode, read("hospital name", () -> hospitalName(hospitalCode)),
                read("version", SpringDashboardData::appVersion),
                url, port, ip, read("ae title", variables::getAeTitle), configured, listening,
                read("study identity mode", () -> String.valueOf(variables.getStudyIdentityMode())),
                read("storage dir", variables::getStorageDir),
                read("log dir", SpringDashboardData::logDir),
                read("online upload", variables::isOnlineAllowed));
    }

    /** The ports the server is configured to open. */
    private List<Integer> configuredDicomPorts() {
        // Splits the comma-separated setting and skips blank pieces, so "104, ,11112" gives [104,
        // 11112]. Order and duplicates follow the setting. A non-numeric piece throws
        // NumberFormatException, which both callers catch.
        List<Integer> list = new ArrayList<>();
        for (String s : variables.getDicomPortCSV().split(",")) {
            if (!s.isBlank()) {
                list.add(Integer.valueOf(s.trim()));
            }
        }
        return list;
    }

    /** The ports actually listening — reads the running {@code DicomServer} objects. */
    @SuppressWarnings("unchecked")
    private List<Integer> listeningDicomPorts() {
        List<Integer> list = new ArrayList<>();
        // getBean throws if no dicomServers bean exists, and callers treat that as a failed read.
        // Only values that are DicomServer instances reporting isListening are counted.
        Map<?, ?> servers = context.getBean("dicomServers", Map.class);
        for (Object o : servers.values()) {
            if (o instanceof DicomServer ds && ds.isListening()) {
                list.add(Integer.valueOf(ds.getPort()));
            }
        }
        // Natural ascending order, so the result doesn't depend on the map's iteration order.
        list.sort(null);
        return list;
    }

    /** A real drift this size has to be visible. */
    private static final java.time.Duration CLOCK_TOLERANCE = java.time.Duration.ofMinutes(2);

    /**
     * Indian-English grouping, so a count of 123456 is written as 1,23,456.
     */
    private static final NumberFormat COUNT_FORMAT = NumberFormat.getIntegerInstance(Locale.forLanguageTag("en-IN"));
    /**
     * Its skew() result drives checkClock; a null result raises nothing.
     */
    private final ClockCheck clockCheck;

    /** The hosts the internet probe and the clock check ask; setting {@code puru.internet-check-urls}. */
    private final String[] internetCheckUrls;

    /** How often the internet probe runs. */
    private static final long INTERNET_RECHECK_MS = 60_000;
    /**
     * Zero means never probed; otherwise the epoch millis of the last probe start, compared
     * against INTERNET_RECHECK_MS.
     */
    private volatile long internetCheckedAt;

    @Override
    public java.util.List<DashboardData.Issue> issues() {
        // A fresh list on each call. List.sort is stable, so the call order below is kept among
        // alerts of the same severity.
        List<DashboardData.Issue> issues = new ArrayList<>();
        checkDatabase(issues);
        checkDicom(issues);
        checkStorage(issues);
        checkInternet(issues);
        checkClock(issues);
        checkServerIp(issues);
        checkActivation(issues);
        checkUploads(issues);
        // Most urgent first: errors before warnings, keeping the order above within each level.
        issues.sort(java.util.Comparator.comparing(DashboardData.Issue::severity));
        return issues;
    }

    /** Counting rows forces a real round trip to MySQL — if that throws, the database is unreachable. */
    private void checkDatabase(List<DashboardData.Issue> issues) {
        // Throwable is caught, not just Exception, so even an Error from the data layer becomes an
        // alert instead of escaping issues().
        try {
            studyRepo.count();
        } catch (Throwable e) {
            issues.add(error("Database is not reachable",
                    "PACS Ace cannot read its database, so new studies cannot be saved. Make sure MySQL is running, "
                            + "then restart PACS Ace. (" + rootMessage(e) + ")"));
        }
    }

    /**
     * Both lists are read inside one try. If either read fails, a single status-unknown error
     * replaces the port comparison.
     */
    private void checkDicom(List<DashboardData.Issue> issues) {
        List<Integer> configured;
        List<Integer> listening;
        try {
            configured = configuredDicomPorts();
            listening = listeningDicomPorts();
        } catch (Throwable e) {
            issues.add(error("DICOM server status unknown",
                    "Could not read the DICOM server state: " + rootMessage(e)));
            return;
        }
        // A failed bind on one port must not hide the others: name exactly which ports are dark.
        List<Integer> down = configured.stream().filter(p -> !listening.contains(p)).toList();
        // A port that listens without being configured raises nothing. Example: configured [104,
        // 11112] and listening [11112] skip this branch and give down [104], so the next branch
        // names port 104 and says 11112 is working.
        if (listening.isEmpty()) {
            issues.add(error("DICOM server is down — modalities cannot send studies",
                    "Nothing is listening on port " + join(configured) + ". Another program may be using the port, "
                            + "or it is blocked. Restart PACS Ace; if this stays, change the port in Edit settings."));
        } else if (!down.isEmpty()) {
            issues.add(error("DICOM port " + join(down) + " is not listening",
                    "Modalities sending to " + join(down) + " will fail (port " + join(listening) + " is working). "
                            + "Another program may be using it; restart PACS Ace or fix the ports in Edit settings."));
        }
    }

    /** The storage folder must be set, present, writable and have room left. */
    private void checkStorage(List<DashboardData.Issue> issues) {
        // A failure reading the setting is handled like an unset folder.
        String dir;
        try {
            dir = variables.getStorageDir();
        } catch (Throwable e) {
            dir = null;
        }
        if (StringUtils.isBlank(dir)) {
            issues.add(error("Storage folder is not set",
                    "Studies have nowhere to be saved. Set the storage folder in Edit settings."));
            return;
        }
        // The checks return at the first failure, so this method adds at most one storage alert.
        File folder = new File(dir);
        if (!folder.isDirectory()) {
            issues.add(error("Storage folder is missing: " + dir,
                    "Incoming studies cannot be saved. If it is on an external or network drive, reconnect it; "
                            + "otherwise pick another folder in Edit settings."));
            return;
        }
        if (!folder.canWrite()) {
            issues.add(error("Cannot write to the storage folder: " + dir,
                    "Incoming studies cannot be saved. Check the folder's permissions or pick another folder in Edit settings."));
            return;
        }
        // getUsableSpace counts only the bytes this JVM can write to on the partition, which may
        // be less than the raw free space.
        long free = folder.getUsableSpace();
        long total = folder.getTotalSpace();
        // A total of 0 means the partition size is unavailable. No ratio can be formed, so the
        // space test is skipped.
        if (total <= 0) {
            return;
        }
        // Example: 30 GB free of 400 GB gives ratio 0.075. That is not below 5 GB or 5%, but it is
        // below 10%, so only the warning fires.
        double ratio = (double) free / total;
        String where = driveOf(folder);
        // Locale.ROOT keeps the decimal point a dot whatever the system locale is.
        String amount = String.format(Locale.ROOT, "%.1f GB free of %.0f GB on %s",
                free / (double) GB, total / (double) GB, where);
        if (free < DISK_ERROR_BYTES || ratio < DISK_ERROR_RATIO) {
            issues.add(error("Disk almost full — " + amount,
                    "New studies will fail to save when it runs out. Free up space or move old studies to an archive drive now."));
        } else if (free < DISK_WARN_BYTES || ratio < DISK_WARN_RATIO) {
            issues.add(warning("Disk space running low — " + amount,
                    "Free up space or move old studies to an archive drive soon."));
        }
    }

    private void checkInternet(List<DashboardData.Issue> issues) {
        long now = System.currentTimeMillis();
        // Probes on the first call, then at most once a minute; between probes the cached
        // internetUp answers. anyMatch stops at the first host that answers, so with every host
        // down the probe waits out each host's timeouts in turn.
        if (internetCheckedAt == 0 || now - internetCheckedAt > INTERNET_RECHECK_MS) {
            // More than one host, so one being down for maintenance isn't read as an outage.
            internetCheckedAt = now;
            internetUp = java.util.Arrays.stream(internetCheckUrls).anyMatch(SpringDashboardData::reachable);
        }
        if (internetUp) {
            return;
        }
        // With cloud upload on, no internet stops real work and is an error; otherwise it is a
        // warning. An unreadable setting counts as off.
        boolean online = Boolean.TRUE.equals(read("online upload", variables::isOnlineAllowed));
        issues.add(online
                ? error("No internet connection", "Images can't upload to the cloud and teleradiology reports can't arrive until the "
                        + "internet is back. Check the network cable, Wi-Fi or router.")
                : warning("No internet connection", "PACS Ace works locally, but the activation check and Puru cloud features need internet."));
    }

    /** True when anything answers — even an error status means the connection works; only an exception means not. */
    private static boolean reachable(String url) {
        try {
            // HEAD with no redirect following keeps the probe to one small request.
            // getResponseCode returns -1 when the reply is not valid HTTP, and that counts as
            // unreachable.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) java.net.URI.create(url).toURL().openConnection();
            c.setRequestMethod("HEAD");
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            c.setInstanceFollowRedirects(false);
            int code = c.getResponseCode();
            c.disconnect();
            return code > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Cached probe result, written only by checkInternet.
     */
    private volatile boolean internetUp = true;

    private void checkClock(List<DashboardData.Issue> issues) {
        java.time.Duration skew = clockCheck.skew();
        if (skew == null || skew.abs().compareTo(CLOCK_TOLERANCE) <= 0) {
            return; // in sync, or not yet measured
        }
        // Example: a skew of 150 minutes reads "2 hours", because integer division drops the extra
        // 30; 45 minutes reads "45 min". Skews of up to two minutes never reach this line.
        long minutes = skew.abs().toMinutes();
        String amount = minutes >= 120 ? (minutes / 60) + " hours" : minutes + " min";
        issues.add(error("This PC's clock is " + amount + (skew.isNegative() ? " behind" : " ahead"),
                "Studies get wrong dates and cloud uploads fail with a wrong clock. Set the date and time "
                        + "automatically in Windows (Settings → Time & language), then restart PACS Ace."));
    }

    /**
     * Don't ask the cloud on every dashboard refresh — the IP changes rarely, so the cloud value is re-read at most
     * every 15 minutes. The registered machines list uses the same interval.
     */
    private static final long NOTED_IP_RECHECK_MS = java.time.Duration.ofMinutes(15).toMillis();
    /**
     * Time of the last cloud attempt and its result. A null result, from a failed read or a blank
     * field, is cached for the full interval too.
     */
    private volatile long notedIpCheckedAt;
    private volatile String notedIp;

    /**
     * The same caching pattern, applied to the registered-machine list used by checkActivation.
     */
    private volatile long machinesCheckedAt;
    private volatile List<MachineActivationService.Machine> registeredMachines;

    private void checkServerIp(List<DashboardData.Issue> issues) {
        String cloudIp = cloudServerIp();
        String savedIp = read("saved server ip", variables::getStorageIP);

        // A non-blank cloud value wins over the local setting. When only the local value is set,
        // it is trimmed and compared instead.
        String noted = StringUtils.isNotBlank(cloudIp) ? cloudIp.trim() : StringUtils.trimToNull(savedIp);
        // No centre IP configured, or it points at localhost: nothing to compare against.
        if (noted == null || noted.startsWith("127.") || noted.equalsIgnoreCase("localhost")) {
            return;
        }

        List<String> local = localIpv4Addresses();
        // An empty list here can also come from a failure while listing adapters, and that case is
        // reported the same way.
        if (local.isEmpty()) {
            issues.add(warning("This PC has no network address",
                    "Modalities and other computers cannot reach PACS Ace. Check the network cable / Wi-Fi."));
            return;
        }
        // The note can name a hostname instead of an address; resolving it keeps that valid rather than a false alarm.
        if (local.contains(noted) || local.contains(resolve(noted))) {
            return;
        }

        // Names where the compared value came from, so the operator knows which place to correct.
        String source = StringUtils.isNotBlank(cloudIp) ? "Puru cloud" : "PACS Ace settings";
        // Name the local value too when it differs from the cloud one.
        String saved = StringUtils.isNotBlank(cloudIp) && StringUtils.isNotBlank(savedIp)
                && !savedIp.trim().equals(cloudIp.trim())
                ? " The local setting (server_ip) says " + savedIp.trim() + "." : "";

        // The title lists every local address. The detail picks "IP" or "IPs" by count and appends
        // the differing local setting when there is one.
        issues.add(warning("IP mismatch — noted " + noted + ", this PC is " + String.join(", ", local),
                source + " has " + noted + " noted as this centre's server IP, but this PC has "
                        + (local.size() == 1 ? "IP " : "IPs ") + String.join(", ", local) + "." + saved
                        + " Modalities, viewer links and other computers using " + noted + " will not reach PACS Ace. "
                        + "Give this PC the static IP " + noted + ", or get the server IP updated in Puru cloud."));
    }

    /** Compares this computer with the centre's registered machines; raises only on a confirmed mismatch. */
    private void checkActivation(List<DashboardData.Issue> issues) {
        long now = System.currentTimeMillis();
        // Refreshed at most every 15 minutes, reusing the cloud IP interval. The activation
        // service bean is fetched at call time.
        if (machinesCheckedAt == 0 || now - machinesCheckedAt > NOTED_IP_RECHECK_MS) {
            machinesCheckedAt = now;
            // A failed read yields null, which raises nothing.
            registeredMachines = read("registered machines",
                    () -> ((MachineActivationService) context.getBean(MachineActivationService.class))
                            .activeMachines(variables.getInstituteNameCaps()));
        }
        List<MachineActivationService.Machine> machines = registeredMachines;
        // A null list (failed read), an empty list, or a list that includesThisMachine accepts
        // stays silent. Only a non-empty list without this machine raises the error.
        if (machines == null || machines.isEmpty() || MachineActivationService.includesThisMachine(machines)) {
            return;
        }
        // Each registered machine's label is joined with "; " into the title.
        String where = machines.stream().map(MachineActivationService.Machine::label).collect(Collectors.joining("; "));
        issues.add(error("PACS Ace is activated on another computer (" + where + ")",
                "This computer (" + MachineIdentity.machineName() + ") is not registered for this centre. "
                        + "Use the activated computer, or ask Puru support to reset it in Puru Oxygen → Machines "
                        + "so this computer can take over."));
    }

    /** The IP the cloud has on file for this centre, ignoring any failure — the local value remains usable. */
    private String cloudServerIp() {
        long now = System.currentTimeMillis();
        // Within 15 minutes of the last attempt the cached value is returned, even when that
        // attempt failed and cached null.
        if (notedIpCheckedAt != 0 && now - notedIpCheckedAt < NOTED_IP_RECHECK_MS) {
            return notedIp;
        }
        notedIpCheckedAt = now;
        notedIp = read("cloud server ip", () -> {
            com.google.cloud.firestore.DocumentSnapshot doc = hospitalDoc(variables.getInstituteNameCaps());
            // A missing document and a blank serverIp field both give null, so checkServerIp falls
            // back to the saved local IP.
            return doc == null ? null : StringUtils.trimToNull(doc.getString("serverIp"));
        });
        return notedIp;
    }

    /** The IPv4 address(es) this computer currently has on a live, non-loopback adapter. */
    private static List<String> localIpv4Addresses() {
        List<String> list = new ArrayList<>();
        try {
            for (java.net.NetworkInterface nic : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp() || nic.isLoopback()) {
                    continue;
                }
                for (InetAddress a : java.util.Collections.list(nic.getInetAddresses())) {
                    // Only routable IPv4 addresses; link-local ones are skipped.
                    if (a instanceof Inet4Address && !a.isLinkLocalAddress()) {
                        list.add(a.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            // Any failure keeps whatever addresses were collected before it, possibly none.
            LOG.debug("Could not list network adapters", e);
        }
        return list;
    }

    /** A literal address resolves to itself; a hostname to one address. A failure returns the input unchanged. */
    private static String resolve(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return host;
        }
    }

    private void checkUploads(List<DashboardData.Issue> issues) {
        try {
            if (!variables.isOnlineAllowed()) {
                return; // local-only centre — cloud upload is off, so "failed" would only mean "not sent"
            }
            // Example: 1 failure gives "1 image failed to upload", and 2500 gives "2,500 images
            // failed to upload".
            int failed = dicomStatusService.getFailureCount();
            if (failed > 0) {
                issues.add(warning(COUNT_FORMAT.format(failed) + " image" + (failed == 1 ? "" : "s")
                                + " failed to upload to the cloud",
                        "Doctors reporting online will not see these images. Check the internet connection."));
            }
        } catch (Throwable ignored) {
            // Upload status can't be read: not reported as an alert.
        }
    }

    /**
     * The severity set here decides where the alert lands after the sort in issues().
     */
    private static DashboardData.Issue error(String title, String detail) {
        return new DashboardData.Issue(DashboardData.Issue.Severity.ERROR, title, detail);
    }

    private static DashboardData.Issue warning(String title, String detail) {
        return new DashboardData.Issue(DashboardData.Issue.Severity.WARNING, title, detail);
    }

    /**
     * [104, 11112] becomes "104, 11112".
     */
    private static String join(List<Integer> ports) {
        return ports.stream().map(String::valueOf).collect(Collectors.joining(", "));
    }

    /** The root of the drive this folder lives on, or the folder path itself when it has none. */
    private static String driveOf(File folder) {
        // The path is made absolute first, so a relative folder still yields the root of the drive
        // it lives on.
        Path root = folder.toPath().toAbsolutePath().getRoot();
        return root == null ? folder.getPath() : root.toString();
    }

    /** The deepest message, the one that says what actually went wrong rather than the wrapper around it. */
    private static String rootMessage(Throwable e) {
        Throwable t = e;
        // Also stops at a throwable that names itself as its cause. A root without a message falls
        // back to its simple class name, such as NullPointerException.
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }

    @Override
    public SystemSnapshot system() {
        // getStorageDir is called here without read, so an exception from it reaches the caller.
        return SystemMetrics.sample(variables.getStorageDir());
    }

    @Override
    public WorkloadSnapshot workload() {
        // Midnight today in the system time zone, so "today" follows the server's local calendar
        // day.
        Date startOfDay = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        return new WorkloadSnapshot(
                read("studies today", () -> studyRepo.countReceivedSince(startOfDay)),
                read("total studies", studyRepo::count),
                read("upload waiting", () -> messageBrokerService.getQueueMessageCount("upload_dicom_image")),
                read("upload retrying", () -> messageBrokerService.getQueueMessageCount("upload_dicom_image_retry")),
                read("upload failed", dicomStatusService::getFailureCount),
                read("uploaded per min", () -> dicomStatusService
                        .findSpeedForStatusPerMinute(PuruPacsConstant.DICOMUploadStatus.UPLOADED)),
                read("unmatched reports", () -> unmatchedReportRepository.countByStatus(UnmatchedReport.Status.OPEN)),
                read("hot series", () -> hotSeriesRepository
                        .countByStatusNot(PuruPacsConstant.SeriesProcessStatus.PROCESSED)));
    }

    @Override
    public boolean viewerAvailable() {
        // A failed read or a null answer both count as unavailable.
        return Boolean.TRUE.equals(read("viewer available", browserViewerService::isAvailable));
    }

    @Override
    public boolean initialized() {
        // True when some row named init or hospital_code, in any case, has a non-blank value. An
        // empty table gives false. Only a failed read gives null.
        Boolean known = read("initialized", () -> context
                .getBean(PuruPropertyRepository.class).findAll().stream()
                .anyMatch(p -> StringUtils.isNotBlank(p.getValue())
                        && ("init".equalsIgnoreCase(p.getName())
                        || "hospital_code".equalsIgnoreCase(p.getName()))));
        return !Boolean.FALSE.equals(known); // unreadable => assume initialized and stay quiet
    }

    /** Delegates the setup to {@code InitController}. */
    @Override
    public SetupResult setUp(String email, IntConsumer onStep) {
        // Not wrapped in read, so an exception from the controller reaches the caller. onStep is
        // passed straight through to it.
        com.obridex.realtime.controller.InitController.InitResult r =
                context.getBean(com.obridex.realtime.controller.InitController.class)
                        .initialize(email, onStep);
        return new SetupResult(r.ok(), r.hospitalName(), r.message());
    }

    @Override
    public Settings settings() {
        // Names are lowercased, so AE_TITLE and ae_title both match. If two rows differ only in
        // case, the one iterated last wins.
        Map<String, String> saved = new HashMap<>();
        for (PuruProperty p : context.getBean(PuruPropertyRepository.class).findAll()) {
            if (p.getName() != null) {
                saved.put(p.getName().toLowerCase(), p.getValue());
            }
        }
        // A non-blank value saved in puru_property wins; otherwise what the server is running with.
        return new Settings(firstNonBlank(saved.get("ae_title"), variables.getAeTitle()),
                firstNonBlank(saved.get("dicom_server_ports"), variables.getDicomPortCSV()),
                firstNonBlank(saved.get("storage_dir"), variables.getStorageDir()),
                firstNonBlank(saved.get("study_identity_mode"), String.valueOf(variables.getStudyIdentityMode())),
                firstNonBlank(saved.get("settings_password_sha256"), null));
    }

    /**
     * Writes the operator-editable keys back to puru_property; the new values take effect on the next restart.
     */
    @Override
    public void saveSettings(Settings settings) {
        PuruPropertyRepository repo = context.getBean(PuruPropertyRepository.class);
        // The rows are loaded once and searched case-insensitively by put, so an existing row
        // keeps its spelling and only a missing key gets a new row.
        List<PuruProperty> all = repo.findAll();
        put(repo, all, "ae_title", settings.aeTitle());
        put(repo, all, "dicom_server_ports", settings.dicomPorts());
        put(repo, all, "storage_dir", settings.storageDir());
        put(repo, all, "study_identity_mode", settings.studyIdentityMode());
        put(repo, all, "settings_password_sha256", settings.passwordSha256());
        // For the password, only whether it changed is logged, not the hash.
        LOG.info("Server settings saved from the desktop window: AE {}, ports {}, storage {}, identity {}, password {} (apply on restart)",
                settings.aeTitle(), settings.dicomPorts(), settings.storageDir(), settings.studyIdentityMode(),
                settings.passwordSha256() == null ? "unchanged" : "changed");
    }

    private static void put(PuruPropertyRepository repo, List<PuruProperty> all, String key, String value) {
        if (value == null) {
            return; // unchanged — leave the row (and its historical spelling) untouched
        }
        // Takes the first row whose name matches the key ignoring case; if none matches, a new row
        // is created under the key as given.
        PuruProperty row = all.stream().filter(p -> key.equalsIgnoreCase(p.getName())).findFirst()
                .orElseGet(() -> new PuruProperty(key, null));
        // An empty string is saved as an empty value, which settings() then treats as unset and
        // replaces with the running value.
        row.setValue(value.trim());
        repo.save(row);
    }

    private static String firstNonBlank(String a, String b) {
        // Only the first argument is trimmed; b comes back as given, even when blank or null.
        return StringUtils.isNotBlank(a) ? a.trim() : b;
    }

    public static String appVersion() {
        // Prefers the jpackage.app-version property set by a jpackage launcher, then the jar
        // manifest's Implementation-Version. If both are blank, the result is null.
        String v = System.getProperty("jpackage.app-version");
        if (StringUtils.isBlank(v)) {
            v = SpringDashboardData.class.getPackage().getImplementationVersion();
        }
        return StringUtils.isBlank(v) ? null : v;
    }

    private static String logDir() {
        try {
            // The cast fails when the logging backend is not Log4j core, and that falls back to
            // the default like any other failure.
            org.apache.logging.log4j.core.LoggerContext ctx =
                    (org.apache.logging.log4j.core.LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
            String dir = ctx.getConfiguration().getProperties().get("logDir");
            return StringUtils.isNotBlank(dir) ? dir : DEFAULT_LOG_DIR;
        } catch (Throwable e) {
            return DEFAULT_LOG_DIR;
        }
    }

    /** A failed read is logged and returns null — one missing field never blanks the whole dashboard. */
    private static <T> T read(String what, java.util.concurrent.Callable<T> source) {
        // Catches Throwable, Errors included, and logs at debug only, so a failed read stays quiet
        // at normal log levels.
        try {
            return source.call();
        } catch (Throwable e) {
            LOG.debug("Dashboard could not read {}: {}", what, e.toString());
            return null;
        }
    }

    private String hospitalName(String code) {
        // Resolved through the HospitalInfoService bean on each call.
        return context.getBean(HospitalInfoService.class).displayName();
    }

    private com.google.cloud.firestore.DocumentSnapshot hospitalDoc(String code) throws Exception {
        // Exceptions pass through to the caller; cloudServerIp wraps this call in read, so a
        // failure there becomes null.
        return context.getBean(HospitalInfoService.class).hospitalDoc();
    }
}
