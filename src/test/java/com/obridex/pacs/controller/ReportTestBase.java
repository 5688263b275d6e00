package com.obridex.pacs.controller;

import com.google.gson.Gson;
import com.obridex.PacsTestBase;
import com.obridex.pacs.entities.OnlineUser;
import com.obridex.pacs.entities.Report;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.repo.OnlineUserRepository;
import com.obridex.pacs.repo.ReportRepo;
import com.obridex.pacs.repo.StudyRepo;
import com.obridex.pacs.server.DicomReader;
import com.obridex.pacs.services.DicomEntityDBService;
import com.obridex.pacs.services.MessageBrokerService;
import com.obridex.pacs.services.VariableFactoryService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.web.client.RestClient;

/** What the report tests share: a study to report on, and a tele report arriving for it. */
abstract class ReportTestBase extends PacsTestBase {

    @Autowired
    MessageBrokerService messageBrokerService;
    @Autowired
    DicomEntityDBService dicomEntityDBService;
    @Autowired
    StudyRepo studyRepo;
    @Autowired
    ReportRepo reportRepo;
    @Autowired
    OnlineUserRepository onlineUserRepository;
    @Autowired
    VariableFactoryService variables;

    @LocalServerPort
    int port;

    @TempDir
    Path tmp;

    RestClient http() {
        // port is the random port the test server was started on.
        return RestClient.create("http://localhost:" + port);
    }

    /** A CT study of Rao^Anil (accession "ACC-" + studyId), built from one image as the series scheduler builds it. */
    Study study(String uid, String studyId) throws Exception {
        File f = dicomFile(tmp, "P-" + studyId, "Rao^Anil", uid, studyId, uid + ".1", uid + ".1.1", "CT", "20240320");
        dicomEntityDBService.buildEntities(new DicomReader(f), 1, "/2024/0320/" + uid + "/" + uid + ".1");
        // Read back from the repository so the returned study carries its generated id.
        return studyRepo.findByStudyInstanceUID(uid);
    }

    /**
     * A tele report as the cloud download leaves it (RMQListenerController): its HTML file in
     * reports/unprocessed, then the study's JSON on the notify_pacs_report_downloaded queue.
     */
    void deliver(Study keys, String name, String doneBy, Date time, String html) throws Exception {
        // Leading slash included because the same string is the report's local link. The file name
        // is fbDocId + "-" + name, with spaces as underscores.
        String file = "/" + keys.getFbDocId() + "-" + name.replace(' ', '_') + ".html";
        Path dir = Files.createDirectories(Path.of(variables.getStorageDir(), "reports", "unprocessed"));
        // substring(1) drops the slash: resolving an absolute path would ignore dir. The file is
        // written before the message is sent so the listener finds it.
        Files.writeString(dir.resolve(file.substring(1)), html);
        Report r = new Report();
        r.setName(name);
        r.setMode("html_file");
        r.setLink("reports/" + keys.getFbDocId() + file);
        r.setLocalLink(file);
        r.setDone_by(doneBy);
        r.setTimestamp(time);
        // Only the keys and the report list are set. The whole object becomes the message's JSON
        // body.
        keys.setReport(List.of(r));
        messageBrokerService.sendMessage("notify_pacs_report_downloaded", new Gson().toJson(keys));
    }

    /** The keys of an incoming report: StudyInstanceUID and the Firestore doc id. */
    static Study keys(String uid, String fbDocId) {
        Study s = new Study();
        s.setStudyInstanceUID(uid);
        s.setFbDocId(fbDocId);
        return s;
    }

    /** Polls until the study has that many reports, all with their files made. */
    List<Report> awaitReports(long studyId, int count) throws Exception {
        return await(() -> {
            List<Report> reports = reportRepo.findAllByStudyId(studyId);
            // Only html_file reports must wait for a PDF link; reports in other modes count as
            // done at once. Returning null means not ready yet.
            return reports.size() == count && reports.stream().allMatch(r -> !"html_file".equals(r.getMode())
                    || r.getPdfFileLink() != null) ? reports : null;
        });
    }

    void radiologist(String email, String name) {
        OnlineUser u = new OnlineUser();
        u.setEmail(email);
        u.setName(name);
        u.setRadiologist(true);
        u.degree = "MD Radiology";
        onlineUserRepository.save(u);
    }
}
