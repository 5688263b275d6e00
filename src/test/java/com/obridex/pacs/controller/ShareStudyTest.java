/*
 * Exercises the /share-radio-study endpoints end to end. Setup saves the online-hospital settings,
 * reloads them, sends two generated CR images with storescu and waits until the study shows both;
 * teardown deletes the settings and reloads again. Under a per-class lifecycle every test shares
 * that one study and its series id, so links, phone, e-mail and messages made by one test stay
 * visible to the others. Requests go through request and json, and refusals through message.
 * Results are checked in the program's repositories, in Firestore documents read through
 * HeartbeatService, and in what CloudStandIn recorded, while writeStatus writes delivery statuses
 * into Firestore for the program to read.
 */
package com.obridex.pacs.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.cloud.Timestamp;
import com.google.cloud.firestore.DocumentSnapshot;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obridex.CloudStandIn;
import com.obridex.PacsTestBase;
import com.obridex.pacs.entities.PuruProperty;
import com.obridex.pacs.entities.PuruPropertyRepository;
import com.obridex.pacs.entities.ShareMessage;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.repo.ShareMessageRepository;
import com.obridex.pacs.repo.StudyRepo;
import com.obridex.pacs.services.EmailCloudService;
import com.obridex.pacs.services.HeartbeatService;
import com.obridex.pacs.services.VariableFactoryService;
import com.obridex.pacs.services.WhatsappCloudService;
import com.obridex.pacs.services.WhatsappStatusSyncService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Sharing a received X-ray study (two CR instances) from an online hospital's settings, against the
 * cloud stand-in: links in Firestore, WhatsApp and e-mail sends, images, messages and their report.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ShareStudyTest extends PacsTestBase {

    /** The rows setup saves for SUNRISE (cluster standin-west of stubs/cloud/hospitals.json). */
    private static final Map<String, String> ONLINE_SETUP = Map.ofEntries(Map.entry("init", "1"),
            Map.entry("hospital_code", "SUNRISE"), Map.entry("online_allowed", "true"), Map.entry("approach", "2"),
            Map.entry("gc_project_id", "puru-standin"), Map.entry("gc_dataset", "west-dataset"),
            Map.entry("gc_datastore", "west-dicom-store"), Map.entry("gc_region", "asia-south1"),
            Map.entry("fb_collection", "prod-sunrise-studies"), Map.entry("storage_bucket", "puru-standin-west"),
            Map.entry("firestore_url", "https://puru-standin.firebaseio.example"));

    /**
     * One client serves every request, including the signed image links and the recorded
     * attachments that live outside the program's port.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @LocalServerPort
    int port;

    @Autowired
    PuruPropertyRepository properties;

    @Autowired
    VariableFactoryService variables;

    @Autowired
    StudyRepo studyRepo;

    @Autowired
    ShareMessageRepository messageRepo;

    @Autowired
    HeartbeatService heartbeat;

    @Autowired
    WhatsappStatusSyncService statusSync;

    /**
     * Set once in setup and shared by every test; the series id feeds the image-send payloads.
     */
    private Study study;
    private long seriesId;

    @BeforeAll
    void receiveAnXrayStudyAsAnOnlineHospital() throws Exception {
        // The settings rows are saved before load(), so the program has the hospital code and
        // Firestore collection before the study arrives.
        ONLINE_SETUP.forEach((k, v) -> properties.save(new PuruProperty(k, v)));
        variables.load();
        Path dir = Files.createTempDirectory("xray");
        // Two images of one series that differ in instance number, view and laterality, sent over
        // DICOM.
        storescu(xray(dir, 1, "PA", "L"), xray(dir, 2, "LAT", "R"));
        // Polls until the study exists with both images, since they are stored after storescu
        // returns.
        study = await(() -> {
            Study s = studyRepo.findByStudyInstanceUID("1.2.826.9.1");
            return s != null && s.getTotalImages() == 2 ? s : null;
        });
        // Both instances share one series, so the first listed instance's seriesId serves for
        // both.
        seriesId = json("GET", "/list-instances/" + study.getId(), null, 200).getAsJsonArray()
                .get(0).getAsJsonObject().get("seriesId").getAsLong();
    }

    @AfterAll
    void removeTheOnlineSettings() {
        // Deleting the same keys and reloading keeps the online settings from outliving this
        // class.
        ONLINE_SETUP.keySet().forEach(properties::deleteById);
        variables.load();
    }

    @Test
    void creatingALinkPublishesTheShareFieldsAndListsIt() throws Exception {
        // An empty path posts to the base endpoint, which creates a link.
        JsonObject link = json("POST", "", "{\"studyId\":" + study.getId() + ",\"expiryHours\":48,\"maxViews\":5,"
                + "\"patientPhone\":\"98765 43210\"}", 200).getAsJsonObject();

        // The link URL ends with the hospital code and the study UID.
        assertEquals("https://viewer.example/share/SUNRISE/1.2.826.9.1", link.get("url").getAsString());
        DocumentSnapshot doc = studyDoc();
        assertEquals(true, doc.getBoolean("shareActive"));
        assertEquals(5L, doc.getLong("shareMaxViews"));
        assertEquals(0L, doc.getLong("shareViewCount"));
        assertEquals("98765 43210", doc.getString("sharePatientPhone"));
        // Integer division of the remaining milliseconds gives 47 or 48 for a 48-hour expiry,
        // depending on the time elapsed since creation; for example, 47.99 hours truncates to 47.
        long hours = (doc.getLong("shareExpiresAt") - System.currentTimeMillis()) / 3_600_000L;
        assertTrue(hours == 47 || hours == 48);
        JsonArray links = json("GET", "/study/" + study.getId(), null, 200).getAsJsonArray();
        // The first listed link is expected to be the one just created.
        assertEquals(link.get("id"), links.get(0).getAsJsonObject().get("id"));
    }

    @Test
    void holdAndResumeSwitchTheLinkInFirestore() throws Exception {
        long id = shareId();
        // Holding answers active false and turns shareActive off in Firestore; a WhatsApp send on
        // a held link is then refused with 400.
        assertEquals(false, json("GET", "/hold/" + id, null, 200).getAsJsonObject().get("active").getAsBoolean());
        assertEquals(false, studyDoc().getBoolean("shareActive"));
        assertEquals("This link is on hold — resume it first", message("/send-whatsapp", "{\"shareId\":" + id + "}"));

        json("GET", "/resume/" + id, null, 200);
        assertEquals(true, studyDoc().getBoolean("shareActive"));
    }

    @Test
    void deletingALinkRevokesItAndDropsItLocally() throws Exception {
        long id = shareId();
        json("GET", "/delete/" + id, null, 200);

        // After the delete, the study document shows the share inactive and the program's list for
        // the study is expected to be empty.
        assertEquals(false, studyDoc().getBoolean("shareActive"));
        assertTrue(json("GET", "/study/" + study.getId(), null, 200).getAsJsonArray().isEmpty());
    }

    @Test
    void phoneAndEmailAreSavedAndShownWithTheUploadStatus() throws Exception {
        shareId();
        // The phone is kept as typed and is copied to the study document; the e-mail is expected
        // back trimmed and lower-cased.
        json("POST", "/update-phone", "{\"studyId\":" + study.getId() + ",\"phone\":\"+91 98765-43210\"}", 200);
        json("POST", "/update-email", "{\"studyId\":" + study.getId() + ",\"email\":\" Asha@Example.COM \"}", 200);

        JsonObject status = json("GET", "/upload-status/" + study.getId(), null, 200).getAsJsonObject();
        assertEquals("+91 98765-43210", status.get("patientPhone").getAsString());
        assertEquals("asha@example.com", status.get("patientEmail").getAsString());
        // total is the study's instance count, two.
        assertEquals(2, status.get("total").getAsInt());
        assertEquals("+91 98765-43210", studyDoc().getString("sharePatientPhone"));
        // An address with no domain part is refused, and the message echoes it trimmed and
        // lower-cased.
        assertEquals("Not a valid email address: asha@", message("/update-email",
                "{\"studyId\":" + study.getId() + ",\"email\":\"asha@\"}"));
    }

    @Test
    void theLinkGoesByWhatsappToTheNormalisedNumber() throws Exception {
        // The phone is sent with a leading zero and a space; the recorded message must go to the
        // number with the zero dropped and 91 put in front.
        JsonObject sent = json("POST", "/send-whatsapp", "{\"shareId\":" + shareId() + ",\"phone\":\"098765 43210\"}", 200)
                .getAsJsonObject();

        assertEquals("SENT", sent.get("status").getAsString());
        JsonObject m = recorded("whatsapp", "wamid", sent);
        assertEquals("919876543210", m.get("to").getAsString());
        assertEquals("share_radio_study_link0", m.get("template").getAsString());
        // The template's button suffix is the tail of the share URL: hospital code and study UID.
        assertEquals("SUNRISE/1.2.826.9.1", m.get("buttonUrlSuffix").getAsString());
    }

    @Test
    void theLinkGoesByEmail() throws Exception {
        long id = shareId();
        // A saved patient phone is required before an e-mail send, because the patient types it to
        // open the link.
        json("POST", "/update-phone", "{\"studyId\":" + study.getId() + ",\"phone\":\"9876543210\"}", 200);
        JsonObject sent = json("POST", "/send-email", "{\"shareId\":" + id + ",\"email\":\"Asha@Example.com\"}", 200)
                .getAsJsonObject();

        JsonObject m = recorded("email", "messageId", sent);
        // The recorded mail goes to the lower-cased address and its HTML carries the share URL.
        assertEquals("asha@example.com", m.get("to").getAsString());
        assertTrue(m.get("html").getAsString().contains("https://viewer.example/share/SUNRISE/1.2.826.9.1"));
    }

    @Test
    void consultantsGetTheLinkWithTheirPinsAndAreKeptAsContacts() throws Exception {
        // Three consultants: one with WhatsApp and e-mail, one with only a WhatsApp number in
        // international format, and one whose number is too short.
        JsonArray results = json("POST", "/send-to-consultants", "{\"shareId\":" + shareId() + ",\"channels\":[\"whatsapp\","
                + "\"email\"],\"consultants\":[{\"name\":\"Dr Rao\",\"whatsappNumber\":\"9123456781\",\"email\":"
                + "\"rao@clinic.example\"},{\"name\":\"Dr Iyer\",\"whatsappNumber\":\"+44 7700 900123\"},"
                + "{\"name\":\"Dr Nil\",\"whatsappNumber\":\"123\"}]}", 200).getAsJsonArray();

        // Results are expected in this order: the invalid consultant's error, the first
        // consultant's WhatsApp and e-mail sends, the second consultant's WhatsApp send, then its
        // missing-e-mail error.
        assertEquals("Name and a valid WhatsApp number are needed", results.get(0).getAsJsonObject().get("error").getAsString());
        assertEquals("send_radiology_link_to_consultant",
                recorded("whatsapp", "wamid", results.get(1).getAsJsonObject()).get("template").getAsString());
        // The PIN shown in the consultant e-mail is the last four digits of that consultant's
        // number.
        assertTrue(recorded("email", "messageId", results.get(2).getAsJsonObject()).get("html").getAsString().contains(">6781<"));
        assertEquals("447700900123", recorded("whatsapp", "wamid", results.get(3).getAsJsonObject()).get("to").getAsString());
        assertEquals("No email address for Dr Iyer", results.get(4).getAsJsonObject().get("error").getAsString());
        // Firestore keeps each recipient with a PIN made of the last four digits of their number,
        // and the sent consultants are stored as contacts under their normalised numbers.
        String recipients = studyDoc().get("shareRecipients").toString();
        assertTrue(recipients.contains("pin=6781") && recipients.contains("pin=0123"), recipients);
        assertTrue(json("GET", "/contacts", null, 200).toString().contains("\"whatsappNumber\":\"447700900123\""));
    }

    @Test
    void aContactCanBeDeleted() throws Exception {
        json("POST", "/send-to-consultants", "{\"shareId\":" + shareId() + ",\"consultants\":[{\"name\":\"Dr Sen\","
                + "\"whatsappNumber\":\"9000000001\"}]}", 200);
        // The contact is looked up by its normalised number, 91 followed by the ten digits sent.
        JsonObject sen = find(json("GET", "/contacts", null, 200).getAsJsonArray(), "whatsappNumber", "919000000001");

        json("DELETE", "/contacts/" + sen.get("id").getAsLong(), null, 200);
        assertNull(find(json("GET", "/contacts", null, 200).getAsJsonArray(), "whatsappNumber", "919000000001"));
    }

    @Test
    void theInstancesAreListedWithLabels() throws Exception {
        JsonArray list = json("GET", "/list-instances/" + study.getId(), null, 200).getAsJsonArray();

        assertEquals(2, list.size());
        // Labels join the body part, the view and the laterality, with L and R spelled out; the
        // list follows instance order.
        assertEquals("Chest — PA (Left)", list.get(0).getAsJsonObject().get("displayLabel").getAsString());
        assertEquals("Chest — LAT (Right)", list.get(1).getAsJsonObject().get("displayLabel").getAsString());
    }

    @Test
    void imagesGoByWhatsappAsSignedLinksToTheUploadedJpegs() throws Exception {
        JsonArray sent = json("POST", "/send-image-whatsapp", "{\"studyId\":" + study.getId() + ",\"phones\":[\"9876543210\"],"
                + "\"instances\":" + bothImages() + "}", 200).getAsJsonArray();

        // Each send's image link is taken from the WhatsApp message the recorder holds for it.
        for (JsonElement e : sent) {
            String link = recorded("whatsapp", "wamid", e.getAsJsonObject()).get("imageUrl").getAsString();
            assertTrue(link.contains("X-Goog-Signature="), link);
            // The signed link itself must serve the annotated JPEG.
            HttpResponse<byte[]> jpeg = HTTP.send(HttpRequest.newBuilder(URI.create(link)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(200, jpeg.statusCode());
            assertAnnotatedXray(jpeg.body());
            // Changing the signed expiry by one second must break the signature and give 403, so
            // the expiry cannot be altered.
            assertEquals(403, HTTP.send(HttpRequest.newBuilder(URI.create(link.replace("X-Goog-Expires=604800",
                    "X-Goog-Expires=604799"))).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        }
    }

    @Test
    void imagesGoByEmailAsAnnotatedJpegAttachments() throws Exception {
        JsonArray sent = json("POST", "/send-image-email", "{\"studyId\":" + study.getId() + ",\"emails\":[\"rao@clinic.example\"],"
                + "\"instances\":" + bothImages() + "}", 200).getAsJsonArray();

        // One mail carries both images; each attachment is fetched back from the recorder by
        // message id and index.
        JsonObject mail = recorded("email", "messageId", sent.get(0).getAsJsonObject());
        assertEquals(2, mail.getAsJsonArray("attachments").size());
        for (int n = 0; n < 2; n++) {
            assertEquals("image/jpeg", mail.getAsJsonArray("attachments").get(n).getAsJsonObject().get("contentType").getAsString());
            assertAnnotatedXray(HTTP.send(HttpRequest.newBuilder(URI.create(CloudStandIn.BASE_URL + "/_recorded/email/"
                    + messageId(sent.get(0)) + "/attachments/" + n)).build(), HttpResponse.BodyHandlers.ofByteArray()).body());
        }
    }

    @Test
    void anImageGoesOnlyWithTheStudyItBelongsTo() throws Exception {
        // Payload tail naming only the first instance of this study's series.
        String firstImage = "\"phones\":[\"9876543215\"],\"instances\":[{\"seriesId\":" + seriesId + ",\"instanceIndex\":0}]}";
        json("POST", "/send-image-whatsapp", "{\"studyId\":" + study.getId() + "," + firstImage, 200);
        // A new empty study owns no series, so asking it for this series must fail; it is deleted
        // in finally even when the assertion fails.
        Study other = studyRepo.save(new Study());
        try {
            assertEquals("Series not found", message("/send-image-whatsapp", "{\"studyId\":" + other.getId() + "," + firstImage));
        } finally {
            studyRepo.delete(other);
        }
    }

    @Test
    void messagesShowTheStatusesTheCloudWroteAndCanBeResent() throws Exception {
        JsonObject sent = json("POST", "/send-whatsapp", "{\"shareId\":" + shareId() + ",\"phone\":\"9876543211\"}", 200)
                .getAsJsonObject();
        // A delivered status written where the cloud writes it must show as DELIVERED, with a
        // delivery time, in the message list.
        writeStatus(sent, Map.of("status", "delivered", "deliveredAt", Timestamp.now()));

        JsonObject row = find(json("GET", "/messages/" + study.getId(), null, 200).getAsJsonArray(), "id", sent.get("id").getAsString());
        assertEquals("DELIVERED", row.get("status").getAsString());
        assertTrue(!row.get("deliveredAt").isJsonNull());

        // A resend must go again to the same normalised number; an unknown id gives 400 with
        // Message not found.
        JsonObject again = json("POST", "/messages/" + sent.get("id").getAsLong() + "/resend", null, 200).getAsJsonObject();
        assertEquals("919876543211", recorded("whatsapp", "wamid", again).get("to").getAsString());
        assertEquals("Message not found", message("/messages/0/resend", null));
    }

    @Test
    void aFailureOutranksReadAndDeliveryAndReadOutranksDelivery() throws Exception {
        JsonObject a = json("POST", "/send-whatsapp", "{\"shareId\":" + shareId() + ",\"phone\":\"9876543212\"}", 200).getAsJsonObject();
        JsonObject b = json("POST", "/send-whatsapp", "{\"shareId\":" + shareId() + ",\"phone\":\"9876543213\"}", 200).getAsJsonObject();
        // Message a has a read time and a failure time but no status, while b has a read status
        // and a delivery time. Failure must win for a, with the error Not delivered, and read must
        // win over delivered for b.
        writeStatus(a, Map.of("readAt", Timestamp.now(), "failedAt", Timestamp.now()));
        writeStatus(b, Map.of("status", "read", "deliveredAt", Timestamp.now()));

        JsonArray rows = json("GET", "/messages/" + study.getId(), null, 200).getAsJsonArray();
        assertEquals("FAILED", find(rows, "id", a.get("id").getAsString()).get("status").getAsString());
        assertEquals("Not delivered", find(rows, "id", a.get("id").getAsString()).get("errorMessage").getAsString());
        assertEquals("READ", find(rows, "id", b.get("id").getAsString()).get("status").getAsString());
    }

    @Test
    void theStatusSyncPromotesOpenMessagesOnItsOwn() throws Exception {
        JsonObject sent = json("POST", "/send-whatsapp", "{\"shareId\":" + shareId() + ",\"phone\":\"9876543214\"}", 200)
                .getAsJsonObject();
        writeStatus(sent, Map.of("status", "read", "readAt", Timestamp.now()));

        // Calling the sync directly, with no listing request, must move the stored message to
        // READ.
        statusSync.syncPending();
        assertEquals(ShareMessage.Status.READ, messageRepo.findById(sent.get("id").getAsLong()).orElseThrow().getStatus());
    }

    @Test
    void theMessageReportListsEveryMessageAndOpensAsXlsx() throws Exception {
        // No phone is in the body, so the send uses the patient phone saved for the study.
        json("POST", "/send-whatsapp", "{\"shareId\":" + shareId() + "}", 200);
        String today = LocalDate.now().toString();
        JsonArray rows = json("GET", "/message-report?from=" + today + "&to=" + today, null, 200).getAsJsonArray();
        // Today's report must list as many rows as the repository holds messages; the first row's
        // patient id is the one written into the generated images.
        assertEquals(messageRepo.count(), rows.size());
        assertEquals("PXR9", rows.get(0).getAsJsonObject().get("patientId").getAsString());

        HttpResponse<byte[]> xlsx = HTTP.send(request("GET", "/message-report/excel?from=" + today + "&to=" + today, null),
                HttpResponse.BodyHandlers.ofByteArray());
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx.body()))) {
            // The header is on row 0, so the last row index equals the number of data rows.
            assertEquals("Sent to", wb.getSheet("Messages").getRow(0).getCell(9).getStringCellValue());
            assertEquals(rows.size(), wb.getSheet("Messages").getLastRowNum());
        }
    }

    @Test
    void sendsAreRefusedWithTheirReason() throws Exception {
        long id = shareId();
        // Clearing the phone causes the refusals below; a phone is saved again at the end for the
        // tests that need one.
        json("POST", "/update-phone", "{\"studyId\":" + study.getId() + ",\"phone\":\"\"}", 200);

        assertEquals("Enter the patient's mobile number first", message("/send-whatsapp", "{\"shareId\":" + id + "}"));
        assertEquals("Save the patient's mobile number first: they type it to open the link",
                message("/send-email", "{\"shareId\":" + id + ",\"email\":\"a@b.example\"}"));
        assertEquals("Unknown channel: sms", message("/send-to-consultants", "{\"shareId\":" + id + ",\"channels\":[\"sms\"]}"));
        // Seven entries, even empty ones, are refused with the six-image limit in the message.
        assertEquals("At most 6 images at a time", message("/send-image-email", "{\"studyId\":" + study.getId()
                + ",\"emails\":[\"a@b.example\"],\"instances\":[{},{},{},{},{},{},{}]}"));
        json("POST", "/update-phone", "{\"studyId\":" + study.getId() + ",\"phone\":\"9876543210\"}", 200);
    }

    @Test
    void numbersAndAddressesAreNormalised() {
        // Expected rules: a leading 0 becomes the 91 country code and a leading 00 is dropped.
        // Plus signs, spaces, brackets and dashes are removed, and too few digits or any letter
        // give null. E-mails are trimmed and lower-cased, and a domain without a dot gives null.
        assertEquals("919876543210", WhatsappCloudService.normalizeNumber("098765-43210"));
        assertEquals("447700900123", WhatsappCloudService.normalizeNumber("0044 7700 900123"));
        assertEquals("15551234567", WhatsappCloudService.normalizeNumber("+1 (555) 123-4567"));
        assertNull(WhatsappCloudService.normalizeNumber("+12345"));
        assertNull(WhatsappCloudService.normalizeNumber("98765 4321x"));
        assertEquals("a.b@c.example", EmailCloudService.normalizeEmail(" A.B@C.Example "));
        assertNull(EmailCloudService.normalizeEmail("a@b"));
    }

    @Test
    void withTheCloudUnreachableACreateAnswers502() throws Exception {
        // Finds the CloudStandIn process, a child of this JVM running stubs/cloud/start.js, and
        // pauses it with SIGSTOP so that requests to it get no answer.
        long standIn = ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains("stubs/cloud/start.js")
                && p.parent().map(q -> q.pid() == ProcessHandle.current().pid()).orElse(false)).findFirst().orElseThrow().pid();
        assertEquals(0, run("kill", "-STOP", String.valueOf(standIn)));
        try {
            HttpResponse<String> r = HTTP.send(request("POST", "", "{\"studyId\":" + study.getId() + "}"),
                    HttpResponse.BodyHandlers.ofString());
            // With the cloud silent, creating a link must answer 502 with a message that starts
            // with the could-not-reach text.
            assertEquals(502, r.statusCode());
            assertTrue(r.body().startsWith("{\"message\":\"Could not reach Acme cloud: "), r.body());
        } finally {
            // SIGCONT in finally resumes the process so the other tests can reach it again.
            run("kill", "-CONT", String.valueOf(standIn));
        }
    }

    // ---- helpers ----

    private long shareId() throws Exception {
        // Each call creates a new link for the shared study and returns its id, so no test relies
        // on another test's link.
        return json("POST", "", "{\"studyId\":" + study.getId() + "}", 200).getAsJsonObject().get("id").getAsLong();
    }

    private String bothImages() {
        // Instance indexes 0 and 1 of the one series.
        return "[{\"seriesId\":" + seriesId + ",\"instanceIndex\":0},{\"seriesId\":" + seriesId + ",\"instanceIndex\":1}]";
    }

    private DocumentSnapshot studyDoc() throws Exception {
        String docId = studyRepo.findById(study.getId()).orElseThrow().getFbDocId();
        // Reads the study's Firestore document from the collection named in the settings, waiting
        // up to 10 seconds.
        return heartbeat.firestore().collection("prod-sunrise-studies").document(docId).get().get(10, TimeUnit.SECONDS);
    }

    /** Writes a delivery status where the cloud does: hospital/{code}/communication/{to}/whatsapp/{wamid}. */
    private void writeStatus(JsonObject sent, Map<String, Object> status) throws Exception {
        // The path is built from the destination and external message id the program stored for
        // the send.
        ShareMessage m = messageRepo.findById(sent.get("id").getAsLong()).orElseThrow();
        heartbeat.firestore().collection("hospital").document("SUNRISE").collection("communication")
                .document(m.getDestination()).collection("whatsapp").document(m.getExternalMessageId())
                .set(status).get(10, TimeUnit.SECONDS);
    }

    /** What the stand-in recorded for the message the program sent (matched on its id). */
    private JsonObject recorded(String kind, String idField, JsonObject sent) throws Exception {
        // The external id stored for the send is matched against idField in the recorder's list
        // for that kind.
        String id = messageRepo.findById(sent.get("id").getAsLong()).orElseThrow().getExternalMessageId();
        JsonObject m = find(JsonParser.parseString(CloudStandIn.recorded(kind)).getAsJsonArray(), idField, id);
        assertTrue(m != null, "not recorded: " + sent);
        return m;
    }

    private String messageId(JsonElement sent) {
        return messageRepo.findById(sent.getAsJsonObject().get("id").getAsLong()).orElseThrow().getExternalMessageId();
    }

    /**
     * Returns the first element whose field, read as a string, equals value. Elements without the
     * field are skipped, null means no match, and numeric ids compare by their string form.
     */
    private static JsonObject find(JsonArray list, String field, String value) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().has(field) && value.equals(e.getAsJsonObject().get(field).getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A 64x64 JPEG of the image with the footer appended below it. */
    private static void assertAnnotatedXray(byte[] jpeg) throws Exception {
        // A width of 64 shows the image kept its size, and any extra height is the footer.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(64, image.getWidth());
        assertTrue(image.getHeight() > 64, "no footer: height " + image.getHeight());
    }

    private HttpRequest request(String method, String path, String body) {
        // The path is appended to /share-radio-study, and the JSON Content-Type is sent even on
        // GET and bodiless requests.
        return HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/share-radio-study" + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
    }

    private JsonElement json(String method, String path, String body, int status) throws Exception {
        HttpResponse<String> r = HTTP.send(request(method, path, body), HttpResponse.BodyHandlers.ofString());
        // The response body serves as the assertion message, so an unexpected status shows the
        // server's reason.
        assertEquals(status, r.statusCode(), r.body());
        return JsonParser.parseString(r.body());
    }

    /** The message of a request refused with 400. */
    private String message(String path, String body) throws Exception {
        // Every refusal is posted and must answer 400.
        return json("POST", path, body, 400).getAsJsonObject().get("message").getAsString();
    }

    /** One 64x64 CR image of the chest, made with dcmtk's dump2dcm. */
    private static File xray(Path dir, int n, String view, String laterality) throws Exception {
        // Pixel i sits at column i%64 and row i/64, and its value is column times row plus n*300,
        // taken modulo 4096 to stay within 12 bits and written as four hex digits. For example,
        // i=65 in image 1 gives 1+300=301, written 012d.
        StringBuilder pixels = new StringBuilder();
        for (int i = 0; i < 64 * 64; i++) {
            pixels.append(i == 0 ? "" : "\\").append(String.format("%04x", (i % 64 * (i / 64) + n * 300) % 4096));
        }
        // Both images share the study and series UIDs and differ in instance UID, instance number,
        // view and laterality.
        String dump = "(0008,0016) UI =ComputedRadiographyImageStorage\n(0008,0018) UI [1.2.826.9.1.1." + n + "]\n"
                + "(0008,0020) DA [20261201]\n(0008,0050) SH [ACC-XR1]\n(0008,0060) CS [CR]\n(0008,1030) LO [XR CHEST]\n"
                + "(0010,0010) PN [SHARMA^ASHA]\n(0010,0020) LO [PXR9]\n(0018,0015) CS [CHEST]\n(0018,5101) CS [" + view + "]\n"
                + "(0020,000d) UI [1.2.826.9.1]\n(0020,000e) UI [1.2.826.9.1.1]\n(0020,0010) SH [XR1]\n(0020,0011) IS [1]\n"
                + "(0020,0013) IS [" + n + "]\n(0020,0060) CS [" + laterality + "]\n(0028,0002) US 1\n(0028,0004) CS [MONOCHROME2]\n"
                + "(0028,0010) US 64\n(0028,0011) US 64\n(0028,0100) US 16\n(0028,0101) US 12\n(0028,0102) US 11\n"
                + "(0028,0103) US 0\n(0028,1050) DS [2048]\n(0028,1051) DS [4096]\n(7fe0,0010) OW " + pixels + "\n";
        Path txt = Files.writeString(dir.resolve(n + ".txt"), dump);
        File dcm = dir.resolve(n + ".dcm").toFile();
        // The pixel line holds 4096 values of up to five characters each, about 20,480 characters,
        // so the line-length limit is raised to 100000; the output is written little-endian.
        assertEquals(0, run("dump2dcm", "+l", "100000", "--write-xfer-little", txt.toString(), dcm.getPath()));
        return dcm;
    }
}
