/*
 * Checks the syncing of this hospital's users from the Firestore users collection into the local
 * OnlineUser table through the /refreshonlineusers endpoint. Before each test,
 * OnlineHospital.bringUp connects the server to the cloud and a MockMvc is built on the running
 * context; user writes user documents, and call issues GET requests and returns the body. After
 * each test, every id in USERS is removed from both Firestore and the local table, whose key is
 * the id with @x.example appended, so no test's users carry over.
 */
package com.obridex.pacs.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.setup.MockMvcBuilders.webAppContextSetup;

import com.google.cloud.firestore.CollectionReference;
import com.google.cloud.storage.BlobInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obridex.OnlineHospital;
import com.obridex.PacsTestBase;
import com.obridex.pacs.entities.OnlineUser;
import com.obridex.pacs.repo.OnlineUserRepository;
import com.obridex.realtime.service.FirebaseService;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.context.WebApplicationContext;

class OnlineUserSyncTest extends PacsTestBase {

    /**
     * Lists every user document a test may write; removeUsers deletes exactly these.
     */
    private static final List<String> USERS = List.of("t-rad", "t-agency", "t-other", "t-solo");

    @Autowired
    ApplicationContext context;

    @Autowired
    FirebaseService firebase;

    @Autowired
    OnlineUserRepository onlineUserRepository;

    @Autowired
    OnlineUserSyncService onlineUserSyncService;

    MockMvc mvc;

    CollectionReference users;

    @BeforeEach
    void online() throws Exception {
        OnlineHospital.bringUp(context);
        mvc = webAppContextSetup((WebApplicationContext) context).build();
        users = firebase.getFirestore().collection("users");
    }

    @AfterEach
    void removeUsers() throws Exception {
        for (String id : USERS) {
            // Waiting on the delete future makes sure the document is gone before the next test
            // reads the collection.
            users.document(id).delete().get();
            onlineUserRepository.deleteById(id + "@x.example");
        }
    }

    @AfterAll
    static void offline() {
        OnlineHospital.takeDown();
    }

    @Test
    void thisHospitalsUsersAreSyncedWithTheirSignAndOneRemovedOnlineIsDisabled() throws Exception {
        // These bytes are stored as the radiologist's sign image; the synced sign file must match
        // them exactly.
        byte[] sign = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        firebase.getStorage().create(BlobInfo.newBuilder(firebase.getBucketName(), "signs/t-rad.png").build(), sign);
        // t-rad belongs only to this hospital and has a sign, t-agency belongs to this hospital
        // and another, and t-other belongs only to the other, so t-other must not be listed.
        user("t-rad", List.of(OnlineHospital.CODE), "radiologist", "gs://" + firebase.getBucketName() + "/signs/t-rad.png");
        user("t-agency", List.of(OnlineHospital.CODE, "LAKEVIEW"), "agency", null);
        user("t-other", List.of("LAKEVIEW"), "radiologist", null);

        assertEquals("done", call("/refreshonlineusers"));
        // Only emails starting with t- are kept, since the radiologist list can hold other users
        // besides this test's.
        Set<String> listed = JsonParser.parseString(call("/getradiologistlist/x")).getAsJsonArray().asList().stream()
                .map(JsonElement::getAsJsonObject).filter(u -> u.get("email").getAsString().startsWith("t-"))
                .map(u -> u.get("email").getAsString()).collect(Collectors.toSet());
        assertEquals(Set.of("t-rad@x.example", "t-agency@x.example"), listed);
        OnlineUser rad = onlineUserRepository.findById("t-rad@x.example").get();
        assertTrue(rad.isRadiologist());
        assertArrayEquals(sign, Files.readAllBytes(onlineUserSyncService.signFileOf(rad).toPath()));

        // Removing t-agency online and syncing again must disable the local row and flag it as
        // removed online, not delete it.
        users.document("t-agency").delete().get();
        assertEquals("done", call("/refreshonlineusers"));
        OnlineUser agency = onlineUserRepository.findById("t-agency@x.example").get();
        assertFalse(agency.getActive());
        assertTrue(agency.getRemovedOnline());
    }

    @Test
    void readingsWithNoUsersDisableNobodyUntilFiveComeInARow() throws Exception {
        user("t-solo", List.of(OnlineHospital.CODE), "radiologist", null);
        call("/refreshonlineusers");
        users.document("t-solo").delete().get();

        // Each of the first four refreshes after the deletion must leave t-solo active; the loop
        // index goes into the failure message to show which reading disabled it.
        for (int i = 1; i <= 4; i++) {
            call("/refreshonlineusers");
            assertTrue(onlineUserRepository.findById("t-solo@x.example").get().getActive(), "after empty reading " + i);
        }
        // The fifth reading in a row is the one that disables the user.
        call("/refreshonlineusers");
        assertFalse(onlineUserRepository.findById("t-solo@x.example").get().getActive());
    }

    private void user(String id, List<String> institutes, String role, String signImage) throws Exception {
        // Map.of is immutable, so it is copied into a HashMap to allow the sign fields to be added
        // below; roleList maps the role name to true.
        Map<String, Object> fields = new HashMap<>(Map.of("email", id + "@x.example", "name", id,
                "instituteID", institutes, "roleList", Map.of(role, true)));
        if (signImage != null) {
            // The sign fields are set only when a sign image is given, with profileUpdatedAt set
            // to 1.
            fields.putAll(Map.of("profileUpdatedAt", 1L, "signImage", signImage));
        }
        // set replaces the whole document, and get waits for the write before the test calls the
        // server.
        users.document(id).set(fields).get();
    }

    private String call(String path) throws Exception {
        return mvc.perform(get(path)).andReturn().getResponse().getContentAsString();
    }
}
