/*
 * Checks end to end through MockMvc that a file uploaded for a study is saved to a local path and
 * copied into the Firebase storage bucket. The test then checks that the study's document listing
 * returns the file, and that sending the study online names the file in the study's Firestore
 * document. A CT image is received over DICOM first and its Study row is awaited. The three
 * endpoints are then called in order, each relying on the study id and online path produced before
 * it.
 */
package com.obridex.pacs.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.setup.MockMvcBuilders.webAppContextSetup;

import com.google.cloud.storage.BlobId;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obridex.OnlineHospital;
import com.obridex.PacsTestBase;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.repo.StudyRepo;
import com.obridex.realtime.service.FirebaseService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.context.WebApplicationContext;

class StudyDocumentTest extends PacsTestBase {

    @Autowired
    ApplicationContext context;

    @Autowired
    FirebaseService firebase;

    @Autowired
    StudyRepo studyRepo;

    @TempDir
    Path tmp;

    MockMvc mvc;

    /**
     * Runs before every test. OnlineHospital.bringUp gets the application context first, then
     * MockMvc is built from the same context cast to a web context.
     */
    @BeforeEach
    void online() throws Exception {
        OnlineHospital.bringUp(context);
        mvc = webAppContextSetup((WebApplicationContext) context).build();
    }

    /**
     * Static because JUnit runs an AfterAll method once, after every test in the class. It pairs
     * with the bringUp calls made before each test.
     */
    @AfterAll
    static void offline() {
        OnlineHospital.takeDown();
    }

    @Test
    void anUploadedDocumentIsCopiedPutInStorageListedAndSentWithTheStudy() throws Exception {
        // One CT instance with study date 20240403. That date becomes the 2024/0403 part of the
        // online path asserted below.
        storescu(dicomFile(tmp, "P83", "Roe^Cy", "1.2.826.83.1", "S83", "1.2.826.83.1.1", "1.2.826.83.1.1.1", "CT", "20240403"));
        // The study row only appears after the DICOM store completes, so it is awaited by study
        // UID before its id is used.
        Study study = await(() -> studyRepo.findByStudyInstanceUID("1.2.826.83.1"));
        byte[] letter = "Referral: headache for two weeks.".getBytes(StandardCharsets.UTF_8);

        // The multipart part is named file, and the forEntity and primaryKey parameters tie the
        // upload to this study's id.
        String uploaded = mvc.perform(multipart("/upload-files")
                        .file(new MockMultipartFile("file", "referral.txt", "text/plain", letter))
                        .param("forEntity", "Study").param("primaryKey", String.valueOf(study.getId())))
                .andReturn().getResponse().getContentAsString();

        // The response is a JSON array, and the single uploaded file is its first element.
        JsonObject document = JsonParser.parseString(uploaded).getAsJsonArray().get(0).getAsJsonObject();
        String onlinePath = document.get("relativeOnlineUrl").getAsString();
        // Worked example: the same prefix used in the Firestore document id, then 2024 and 0403
        // from study date 20240403, then the study UID, then the file name referral.txt.
        assertEquals("SUNRISE/2024/0403/1.2.826.83.1/referral.txt", onlinePath);
        // The local copy at absolutePath and the bucket object at the online path must both hold
        // exactly the uploaded bytes.
        assertArrayEquals(letter, Files.readAllBytes(Path.of(document.get("absolutePath").getAsString())));
        assertArrayEquals(letter, firebase.getStorage().readAllBytes(BlobId.of(firebase.getBucketName(), onlinePath)));

        // The listing for the study id must hold just this one document, with the onlineUrl the
        // upload returned.
        JsonArray listed = JsonParser.parseString(mvc.perform(get("/getstudydocumentbyid/" + study.getId()))
                .andReturn().getResponse().getContentAsString()).getAsJsonArray();
        assertEquals(1, listed.size());
        assertEquals(document.get("onlineUrl"), listed.get(0).getAsJsonObject().get("onlineUrl"));

        // The Firestore document id joins the hospital prefix and the study UID with an
        // underscore. Its additionalDocument field must list only the uploaded file's online path.
        mvc.perform(post("/sendonline").contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":" + study.getId() + ",\"studyID\":\"S83\"}"));
        assertEquals(List.of(onlinePath), firebase.getFirestore().collection(OnlineHospital.COLLECTION)
                .document("SUNRISE_1.2.826.83.1").get().get().get("additionalDocument"));
    }
}
