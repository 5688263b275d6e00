/*
 * Checks the server's STOMP-over-WebSocket pushes end to end. subscribe turns each topic into a
 * queue that the client's frame handler fills, so the test thread can poll it with a timeout. The
 * test subscribes to three topics before sending, so that replies cannot arrive before anyone
 * listens. It then asks for an infrastructure status, sends a list to /app/hello2, and sends an
 * analytics message that must be stored as a PacsAnalytics row. It then sends a DICOM file with
 * storescu and waits for that study on /topic/study. The session is disconnected in finally so a
 * failing assertion does not leave it open.
 */
package com.obridex.pacs.controller;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obridex.PacsTestBase;
import com.obridex.pacs.entities.PacsAnalytics;
import com.obridex.pacs.repo.PacsAnalyticsRepo;
import com.obridex.pacs.services.DicomStatusService;

import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.messaging.converter.JacksonJsonMessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

class LivePushTest extends PacsTestBase {

    @LocalServerPort
    int port;

    @Autowired
    PacsAnalyticsRepo pacsAnalyticsRepo;

    @Autowired
    DicomStatusService dicomStatusService;

    @TempDir
    Path tmp;

    /**
     * getPayloadType tells the message converter what to decode each frame into (Map or List
     * here); the unbounded queue never blocks the handler.
     */
    private static BlockingQueue<Object> subscribe(StompSession session, String topic, Type type) {
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        session.subscribe(topic, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return type;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                received.add(payload);
            }
        });
        return received;
    }

    @Test
    void aClientThatKeepsAliveReceivesStatusesAndNewStudies() throws Exception {
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        // The Jackson converter decodes JSON payloads into the Map and List types given per
        // subscription.
        client.setMessageConverter(new JacksonJsonMessageConverter());
        // The empty handler adapter needs no callbacks; get waits up to 10 s for the connection
        // and throws if it is not made.
        StompSession session = client.connectAsync("ws://localhost:" + port + "/ws", new StompSessionHandlerAdapter() { })
                .get(10, SECONDS);
        try {
            BlockingQueue<Object> infra = subscribe(session, "/topic/sendinfrastatus", Map.class);
            BlockingQueue<Object> upload = subscribe(session, "/topic/getstudyuploadstatus", List.class);
            BlockingQueue<Object> studies = subscribe(session, "/topic/study", Map.class);
            session.send("/app/forinfrastatus", "");
            // The payload sent to /app/hello2 is a one-element list holding 1L.
            session.send("/app/hello2", List.of(1L));
            // The text is split by the server into user "asha", action "report" and study id 90,
            // as the stored event checked below shows.
            session.send("/app/studyanalytics", "asha:report:90");

            // Up to 25 s is allowed for the first status push to arrive.
            Map<?, ?> status = (Map<?, ?>) infra.poll(25, SECONDS);
            assertNotNull(status, "no infra status within 25 s");
            // The pushed failureCount must match the service's own counter.
            assertEquals(dicomStatusService.getFailureCount(), status.get("failureCount"));
            assertTrue(upload.poll(25, SECONDS) instanceof List, "no upload status within 25 s");
            // The analytics row is written asynchronously, so the repository is polled until a row
            // for "asha" appears.
            PacsAnalytics event = await(() -> pacsAnalyticsRepo.findAll().stream()
                    .filter(p -> "asha".equals(p.getUsername())).findFirst().orElse(null));
            assertEquals("User viewed report for study id: 90", event.getEvent());

            // Sending a real DICOM file through storescu is what should trigger the new-study
            // push.
            storescu(dicomFile(tmp, "P90", "Ng^Bo", "1.2.826.90.1", "S90", "1.2.826.90.1.1", "1.2.826.90.1.1.1", "CT", "20240415"));
            // Each attempt waits up to 1 s for a message; messages for other studies are taken off
            // the queue and skipped until one carries this study's UID.
            await(() -> {
                Map<?, ?> study = (Map<?, ?>) studies.poll(1, SECONDS);
                return study != null && "1.2.826.90.1".equals(study.get("studyInstanceUID"));
            });
        } finally {
            session.disconnect();
        }
    }
}
