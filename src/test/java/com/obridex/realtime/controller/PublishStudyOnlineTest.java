/*
 * Checks /sendonline, which publishes a received study to this hospital's Firestore collection,
 * and /getstudyonlineowner, which reads the study's owner back from there. Each test receives one
 * image through storescu, sends the study with send, and reads the document with doc, whose id is
 * the hospital code, an underscore and the study UID. OnlineHospital.bringUp runs before each test
 * and takeDown after all of them, and MockMvc issues the requests against the running context.
 */
package com.obridex.realtime.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.setup.MockMvcBuilders.webAppContextSetup;

import com.google.cloud.firestore.DocumentSnapshot;
import com.google.cloud.firestore.SetOptions;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obridex.OnlineHospital;
import com.obridex.PacsTestBase;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.repo.StudyOnlineInfoRepository;
import com.obridex.pacs.repo.StudyRepo;
import com.obridex.realtime.service.FirebaseService;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.context.WebApplicationContext;

class PublishStudyOnlineTest extends PacsTestBase {

    @Autowired
    ApplicationContext context;

    @Autowired
    FirebaseService firebase;

    @Autowired
    StudyRepo studyRepo;

    @Autowired
    StudyOnlineInfoRepository studyOnlineInfoRepository;

    @TempDir
    Path tmp;

    MockMvc mvc;

    @BeforeEach
    void online() throws Exception {
        OnlineHospital.bringUp(context);
        mvc = webAppContextSetup((WebApplicationContext) context).build();
    }

    @AfterAll
    static void offline() {
        OnlineHospital.takeDown();
    }

    @Test
    void sendOnlineWritesTheStudyDocumentAndASecondSendUpdatesItsConsultingEmails() throws Exception {
        Study study = receive("1.2.826.81.1", "S81");

        // The first send creates the document with the study, patient and hospital fields checked
        // below, and marks the local study as published to the doctor.
        assertTrue(send(study, "[\"a@x.example\"]", "rad1@x.example"));
        DocumentSnapshot doc = doc("1.2.826.81.1");
        assertEquals("S81", doc.getString("studyID"));
        assertEquals("P81", doc.getString("patient.patientID"));
        assertEquals(OnlineHospital.CODE, doc.getString("instituteId"));
        assertEquals("rad1@x.example", doc.getString("reportingRadiologist"));
        // Firestore returns the stored array as a list.
        assertEquals(List.of("a@x.example"), doc.get("consultingEmails"));
        assertTrue(studyRepo.findById(study.getId()).get().getPublishedToDoctor());

        // A second send with an added email replaces the consulting list with both addresses.
        assertTrue(send(study, "[\"a@x.example\",\"b@x.example\"]", "rad1@x.example"));
        doc = doc("1.2.826.81.1");
        assertEquals(List.of("a@x.example", "b@x.example"), doc.get("consultingEmails"));
        // updated, not written anew: the document keeps what the first send wrote
        assertFalse(doc.getBoolean("publishedToDoctor"));
    }

    @Test
    void theOwnerIsReadBackFromThePortalAndASendWithoutRadiologistLeavesIt() throws Exception {
        Study study = receive("1.2.826.81.2", "S81B");
        assertTrue(send(study, "[]", "rad1@x.example"));
        // Writes a new owner into the document as the portal would, merging so the other published
        // fields stay.
        firebase.getFirestore().collection(OnlineHospital.COLLECTION).document(OnlineHospital.CODE + "_1.2.826.81.2")
                .set(Map.of("reportingRadiologist", "rad2@x.example", "reportingAgency", "AG2"), SetOptions.merge()).get();

        // The owner in the answer comes from the document, not from what this server sent first.
        JsonObject owner = JsonParser.parseString(mvc.perform(get("/getstudyonlineowner/" + study.getId()))
                .andReturn().getResponse().getContentAsString()).getAsJsonObject();
        assertEquals("rad2@x.example", owner.get("reportingRadiologist").getAsString());
        // Reading the owner also stores the reporting agency in the study's local online info.
        assertEquals("AG2", studyOnlineInfoRepository.findById(study.getId()).get().getReportingAgency());

        // A send with this radiologist value must not overwrite the owner that the portal set.
        assertTrue(send(study, "[]", "null@pacs-vendor.example"));
        assertEquals("rad2@x.example", doc("1.2.826.81.2").getString("reportingRadiologist"));
    }

    private Study receive(String studyUid, String studyId) throws Exception {
        storescu(dicomFile(tmp, "P81", "Roe^Ann", studyUid, studyId, studyUid + ".1", studyUid + ".1.1", "CT", "20240401"));
        return await(() -> studyRepo.findByStudyInstanceUID(studyUid));
    }

    private boolean send(Study study, String consultingEmails, String radiologist) throws Exception {
        // consultingEmails is inserted as is, so callers pass JSON array text; the history field
        // is fixed.
        String body = "{\"id\":" + study.getId() + ",\"studyID\":\"" + study.getStudyID() + "\",\"consultingEmails\":"
                + consultingEmails + ",\"reportingRadiologist\":\"" + radiologist + "\",\"history\":\"headache\"}";
        String result = mvc.perform(post("/sendonline").contentType(MediaType.APPLICATION_JSON).content(body))
                .andReturn().getResponse().getContentAsString();
        // Returns the boolean under b in the answer, which each test expects to be true.
        return JsonParser.parseString(result).getAsJsonObject().get("b").getAsBoolean();
    }

    private DocumentSnapshot doc(String studyUid) throws Exception {
        // The document id joins the hospital code and the study UID with an underscore, matching
        // the id the server writes to.
        return firebase.getFirestore().collection(OnlineHospital.COLLECTION)
                .document(OnlineHospital.CODE + "_" + studyUid).get().get();
    }
}
