/*
 * Posts plain text as JSON to Slack webhook URLs for a startup notice and for error alerts.
 * sendError limits each distinct error text to one send per minute, using a shared concurrent map.
 */
package com.obridex.pacs.services;

import com.obridex.pacs.entities.SlackPayload;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;

@Service
public class SlackService {
    private static final Logger LOG = LoggerFactory.getLogger(DicomStatusService.class);

    private final RestClient restClient = RestClient.create();

    @Autowired
    VariableFactoryService variableFactoryService;

    /**
     * Returns the response body, or null if anything fails. The failure is only logged and nothing
     * is thrown.
     */
    public String sendMessage(String text, String url) {
        try {
            return restClient.post()
                    .uri(url)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(new SlackPayload(text))
                    .retrieve()
                    .body(String.class);
        } catch (Exception e) {
            LOG.error("Unable to Send Slack Message due to {}",e.getMessage(),e);
            return null;
        }
    }

    /**
     * Both webhook URLs come from configuration, with a fallback used when the property is absent.
     */
    @Value("${puru.slack.startup-url:https://hooks.slack.com/services/STARTUP_WEBHOOK_PLACEHOLDER}") String STARTUP_APP_URL;
    @Value("${puru.slack.error-url:https://hooks.slack.com/services/ERROR_WEBHOOK_PLACEHOLDER}") String ERROR_APP_URL;
    public void sendStartUpMessage() {
        sendMessage(variableFactoryService.getInstituteNameCaps() + " started Puru Pacs Ace at " + new Date(),STARTUP_APP_URL);
    }

    /**
     * Maps each exact error text to the time of its last send, in milliseconds.
     */
    Map<String,Long> lastErrorMessageMap = new ConcurrentHashMap<>();

    //So required error to be send only once a minute.
    public void sendError(String errorString) {
        try {
            boolean sendMsg = false;
            // 0 means the text has never been sent.
            Long lastMessageAt = lastErrorMessageMap.getOrDefault(errorString,0l);
            long currentTimeMillis = System.currentTimeMillis();
            // The time is recorded atomically before sending, so of two threads with the same text
            // only one sends, and a failed send still holds back repeats for a minute.
            if (lastMessageAt == 0) {
                sendMsg = lastErrorMessageMap.putIfAbsent(errorString,currentTimeMillis) == null;
            } else {
                // More than 60,000 ms must have passed: after a send at 1,000 ms, the next can go
                // from 61,001 ms. replace fails if another thread has already changed the time.
                if (currentTimeMillis - lastMessageAt > 60000) {
                    sendMsg = lastErrorMessageMap.replace(errorString,lastMessageAt,currentTimeMillis);
                }
            }
            if (sendMsg) {
                sendMessage(variableFactoryService.getInstituteNameCaps() + " "  + errorString,ERROR_APP_URL);
            }
        } catch (Exception e) {
            LOG.error("Unable to Send Slack Message due to {}",e.getMessage(),e);
        }

    }

}
