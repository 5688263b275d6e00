/*
 * Sends GET /init requests over real HTTP to the running server and compares the answer text, and
 * the stored settings, before and after. settings snapshots every stored property as a name and
 * text value, so a test can assert that a refused or failed setup left the settings unchanged.
 * machineActivationService reads back which computers the hospital document lists.
 */
package com.obridex.realtime.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obridex.CloudStandIn;
import com.obridex.PacsTestBase;
import com.obridex.pacs.entities.PuruProperty;
import com.obridex.pacs.entities.PuruPropertyRepository;
import com.obridex.pacs.services.MachineActivationService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/** Setup through the cloud: {@code GET /init/{email}} against the stand-in's onboarding lookup and Firestore. */
class InitControllerTest extends PacsTestBase {

    @LocalServerPort
    int port;

    @Autowired
    PuruPropertyRepository puruPropertyRepository;

    @Autowired
    MachineActivationService machineActivationService;

    /**
     * Goes through the HTTP port rather than MockMvc; every answer, including a refusal, is
     * expected with status 200 and the reason in the body.
     */
    private String init(String email) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/init/" + email)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        return response.body();
    }

    private Map<String, String> settings() {
        // Values are turned into text with String.valueOf, so snapshots compare by text, with a
        // null value becoming "null".
        return puruPropertyRepository.findAll().stream()
                .collect(Collectors.toMap(PuruProperty::getName, p -> String.valueOf(p.getValue())));
    }

    @Test
    void aKnownEmailIsRefusedActivationNamingTheOtherComputer() throws Exception {
        Map<String, String> before = settings();
        // This email belongs to a hospital that is already activated on another computer, and only
        // one computer is allowed.
        String answer = init("admin@sunrise-hospital.example");

        assertTrue(answer.startsWith("PACS Ace for SUNRISE MULTISPECIALITY HOSPITAL is already activated on "
                + "SUNRISE-RECEPTION-PC, since 11 Mar 2024. Only 1 computer is allowed."), answer);
        // Nothing is saved, and the hospital document still lists only the other computer.
        assertEquals(before, settings());
        // The hospital document must still list only the other computer, and not this one.
        List<MachineActivationService.Machine> machines = machineActivationService.activeMachines("SUNRISE");
        assertEquals(List.of("SUNRISE-RECEPTION-PC"), machines.stream().map(MachineActivationService.Machine::name).toList());
        assertFalse(MachineActivationService.includesThisMachine(machines));
    }

    @Test
    void anUnknownEmailFindsNoHospital() throws Exception {
        assertEquals("No Hospital found with provided email", init("nobody@unknown-hospital.example"));
        // The onboarding lookup must have been asked with the email as its key.
        assertTrue(CloudStandIn.recorded("onboarding").contains("\"key\":\"nobody@unknown-hospital.example\""));
    }

    @Test
    void withTheCloudStoppedTheAnswerSaysItCouldNotBeReached() throws Exception {
        Map<String, String> before = settings();
        // Stopping the cloud makes the onboarding lookup fail, and the answer must say so with a
        // fixed start and end.
        CloudStandIn.stop();
        try {
            String answer = init("admin@sunrise-hospital.example");
            assertTrue(answer.startsWith("Could not reach the Puru cloud: "), answer);
            assertTrue(answer.endsWith("Check the internet connection and try again."), answer);
        } finally {
            // Restarted in finally so that later tests can reach the cloud.
            CloudStandIn.start();
        }
        // The failed setup must not have saved or changed any setting.
        assertEquals(before, settings());
    }
}
