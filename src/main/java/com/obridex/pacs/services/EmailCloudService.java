/*
 * Builds a JSON mail request and posts it to a messaging endpoint with a bearer token, turning
 * every outcome into a result record. The recipient is first normalised and checked against an
 * address pattern. Attachments are base64-encoded into the body alongside the institute name,
 * subject and HTML. The reply is parsed with helpers from WhatsappCloudService, and success needs
 * both a 2xx status and a non-blank messageId.
 */
package com.obridex.pacs.services;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Sends HTML e-mails, with attachments, through the Puru cloud's messaging API
 * ({@code POST {puru.cloud.messaging-url}/email/send}), which answers with the message id.
 */
@Service
public class EmailCloudService {

    private static final Logger LOG = LoggerFactory.getLogger(EmailCloudService.class);

    /**
     * The pattern accepts only lower-case letters, so input must be lower-cased before matching;
     * the last label needs at least two letters.
     */
    private static final Pattern ADDRESS = Pattern.compile(
            "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
                    + "@[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*\\.[a-z]{2,}");

    /**
     * A single client is shared by every send. Its 10-second limit covers only connecting; the
     * 60-second per-request timeout is set in send.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static final Gson GSON = new Gson();

    /** A file sent with the mail. */
    public record Attachment(String filename, byte[] bytes, String contentType) {
    }

    /** Outcome of one send: the message id when accepted, the reason otherwise. */
    public record SendResult(boolean ok, String messageId, String error) {

        /**
         * Failed results never carry a message id.
         */
        static SendResult failed(String error) {
            return new SendResult(false, null, error);
        }
    }

    private final String messagingUrl;
    private final VariableFactoryService variableFactoryService;

    public EmailCloudService(
            @Value("${puru.cloud.messaging-url:https://messaging-api.example}") String messagingUrl,
            VariableFactoryService variableFactoryService) {
        // One trailing slash is removed so that appending /email/send never doubles it.
        this.messagingUrl = StringUtils.removeEnd(messagingUrl.trim(), "/");
        this.variableFactoryService = variableFactoryService;
    }

    /**
     * The address trimmed and in lower case, so a typed address matches the one saved on the
     * patient; null when it is not an e-mail address.
     */
    public static String normalizeEmail(String raw) {
        // Null or blank input yields null before any matching.
        String s = StringUtils.trimToNull(raw);
        if (s == null) {
            return null;
        }
        s = s.toLowerCase(Locale.ROOT);
        // The 254-character cap is checked before the regex runs.
        return s.length() <= 254 && ADDRESS.matcher(s).matches() ? s : null;
    }

    /** Sends one mail; attachments travel base64-encoded. Failures come back as a result, never thrown. */
    public SendResult send(String to, String subject, String html, List<Attachment> attachments) {
        // An invalid address fails without any network call, and the message echoes the raw input.
        String address = normalizeEmail(to);
        if (address == null) {
            return SendResult.failed("Not a valid email address: " + to);
        }
        try {
            List<Map<String, Object>> files = new ArrayList<>();
            // A null attachment list is treated as empty, so the body always has an attachments
            // array; a blank content type falls back to octet-stream.
            for (Attachment a : attachments == null ? List.<Attachment>of() : attachments) {
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("filename", a.filename());
                f.put("contentType", StringUtils.defaultIfBlank(a.contentType(), "application/octet-stream"));
                f.put("content", Base64.getEncoder().encodeToString(a.bytes()));
                files.add(f);
            }
            Map<String, Object> body = new LinkedHashMap<>();
            // A null institute name, subject or html is sent as an empty string, so every key is
            // present in the JSON.
            body.put("hospitalCode", StringUtils.trimToEmpty(variableFactoryService.getInstituteNameCaps()));
            body.put("to", address);
            body.put("subject", StringUtils.defaultString(subject));
            body.put("html", StringUtils.defaultString(html));
            body.put("attachments", files);
            // A token is requested from GoogleAPIService on each send; if that call throws, the
            // general catch turns it into a failed result.
            HttpRequest request = HttpRequest.newBuilder(URI.create(messagingUrl + "/email/send"))
                    .timeout(Duration.ofSeconds(60))
                    .header("Authorization", "Bearer " + GoogleAPIService.getAccessToken())
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            // The messaging API answers both channels in the same shape.
            JsonObject reply = WhatsappCloudService.jsonObject(response.body());
            // Any status outside 200–299 fails, with error text built from the parsed reply or
            // else the raw body.
            if (response.statusCode() / 100 != 2) {
                return SendResult.failed("Messaging API answered " + response.statusCode() + ": "
                        + WhatsappCloudService.errorText(reply, response.body()));
            }
            // A 2xx reply that has no messageId, or whose body did not parse to an object, still
            // counts as a failure.
            String messageId = reply == null || !reply.has("messageId") ? null : reply.get("messageId").getAsString();
            if (StringUtils.isBlank(messageId)) {
                return SendResult.failed("Messaging API gave no message id");
            }
            return new SendResult(true, messageId, null);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
            return SendResult.failed("Email send interrupted");
        } catch (Exception e) {
            // Only the exception's toString is logged, not its stack trace. The returned message
            // falls back to the class name when the exception has no message.
            LOG.error("Unable to send email to {} due to {}", address, e.toString());
            return SendResult.failed("Email send failed: " + StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName()));
        }
    }
}
