package com.obridex.pacs.services;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Sends WhatsApp template messages through the Puru cloud's messaging API
 * ({@code POST {puru.cloud.messaging-url}/whatsapp/send}). The cloud answers with the WhatsApp
 * message id (wamid) and later writes the delivery statuses to Firestore under
 * {@code hospital/{code}/communication/{number}/whatsapp/{wamid}}, where WhatsappStatusSyncService
 * reads them.
 */
@Service
public class WhatsappCloudService {

    private static final Logger LOG = LoggerFactory.getLogger(WhatsappCloudService.class);

    /**
     * Template names sent to the messaging API. The parameter lists below follow each template's
     * placeholder order.
     */
    static final String TEMPLATE_PATIENT_LINK = "share_radio_study_link0";
    static final String TEMPLATE_CONSULTANT_LINK = "send_radiology_link_to_consultant";
    static final String TEMPLATE_IMAGE = "send_dicom_0";

    /** The hospitals are in India: a bare 10-digit mobile number gets this country code. */
    private static final String DEFAULT_COUNTRY_CODE = "91";

    /**
     * One client is shared by every send. It sets the 10 s connect timeout; each request adds its
     * own 30 s limit.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static final Gson GSON = new Gson();

    /** Outcome of one send: the WhatsApp message id when accepted, the reason otherwise. */
    public record SendResult(boolean ok, String wamid, String error) {

        static SendResult failed(String error) {
            return new SendResult(false, null, error);
        }
    }

    private final String messagingUrl;
    private final VariableFactoryService variableFactoryService;

    public WhatsappCloudService(
            @Value("${puru.cloud.messaging-url:https://messaging-api.example}") String messagingUrl,
            VariableFactoryService variableFactoryService) {
        // The trailing slash is removed so that "/whatsapp/send" joins with a single slash.
        this.messagingUrl = StringUtils.removeEnd(messagingUrl.trim(), "/");
        this.variableFactoryService = variableFactoryService;
    }

    /**
     * The number as WhatsApp wants it: digits only, with the country code and without "+" or "00".
     * Spaces, dashes, dots and brackets are dropped; a 10-digit number (or 0 and 10 digits) is an
     * Indian one and gets 91 in front. Anything else that is not 11 to 15 digits, or has letters,
     * is not a usable number and gives null. Consultant PINs are the last four digits of this form.
     */
    public static String normalizeNumber(String raw) {
        String s = StringUtils.trimToNull(raw);
        // Allowed: digits, an optional leading "+", spaces, brackets, dots, slashes and dashes.
        // Letters or any other character give null.
        if (s == null || !s.matches("\\+?[0-9 ()./-]+")) {
            return null;
        }
        String digits = s.replaceAll("[^0-9]", "");
        // Without "+", a leading "00" is the international prefix: "0091 98765 43210" gives
        // "919876543210".
        if (!s.startsWith("+") && digits.startsWith("00")) {
            digits = digits.substring(2);
        } else if (digits.length() == 11 && digits.startsWith("0")) {
            digits = digits.substring(1);
        }
        // A number written with "+" is taken as it stands. So "+9876543210" stays at 10 digits and
        // is refused below.
        if (digits.length() == 10 && !s.startsWith("+") && !digits.startsWith("0")) {
            digits = DEFAULT_COUNTRY_CODE + digits;
        }
        // Kept only with 11 to 15 digits and no leading zero. "919876543210" (12 digits) passes.
        return digits.length() >= 11 && digits.length() <= 15 && !digits.startsWith("0") ? digits : null;
    }

    /** The patient's link: body {patient, study}, button URL ending in {@code linkSuffix}. */
    public SendResult sendPatientLink(String to, String patientName, String description, String linkSuffix) {
        return send(to, TEMPLATE_PATIENT_LINK, List.of(param(patientName), param(description)), linkSuffix, null);
    }

    /** A consultant's link: body {consultant, modality, patient, scan date, study}, button URL ending in {@code linkSuffix}. */
    public SendResult sendConsultantLink(String to, String consultantName, String modality, String patientName,
                                         String scanDate, String description, String linkSuffix) {
        return send(to, TEMPLATE_CONSULTANT_LINK, List.of(param(consultantName), param(modality), param(patientName),
                param(scanDate), param(description)), linkSuffix, null);
    }

    /** One image, as the template's header image fetched from {@code imageUrl}, with body {patient, modality, study, date}. */
    public SendResult sendImage(String to, String imageUrl, String patientName, String modality, String description, String date) {
        if (StringUtils.isBlank(imageUrl)) {
            return SendResult.failed("No image link to send");
        }
        return send(to, TEMPLATE_IMAGE, List.of(param(patientName), param(modality), param(description), param(date)),
                null, imageUrl);
    }

    private SendResult send(String to, String template, List<String> parameters, String buttonUrlSuffix, String imageUrl) {
        String number = normalizeNumber(to);
        if (number == null) {
            return SendResult.failed("Not a valid WhatsApp number: " + to);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        // Uppercase hospital code, or an empty string when it is not set; the field is always
        // sent.
        body.put("hospitalCode", StringUtils.trimToEmpty(variableFactoryService.getInstituteNameCaps()));
        body.put("to", number);
        body.put("template", template);
        body.put("parameters", parameters);
        // The button suffix is sent only for the link templates, and the image URL only for the
        // image template.
        if (buttonUrlSuffix != null) body.put("buttonUrlSuffix", buttonUrlSuffix);
        if (imageUrl != null) body.put("imageUrl", imageUrl);
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(messagingUrl + "/whatsapp/send"))
                    .timeout(Duration.ofSeconds(30))
                    .header("Authorization", "Bearer " + GoogleAPIService.getAccessToken())
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            // The body is parsed before the status check, so a refused call can report the API's
            // own error text.
            JsonObject reply = jsonObject(response.body());
            if (response.statusCode() / 100 != 2) {
                return SendResult.failed("Messaging API answered " + response.statusCode() + ": " + errorText(reply, response.body()));
            }
            // A 2xx answer without a wamid still fails: delivery statuses are filed under the
            // wamid, so none could be tracked.
            String wamid = reply == null || !reply.has("wamid") ? null : reply.get("wamid").getAsString();
            if (StringUtils.isBlank(wamid)) {
                return SendResult.failed("Messaging API gave no message id");
            }
            return new SendResult(true, wamid, null);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            return SendResult.failed("WhatsApp send interrupted");
        } catch (Exception e) {
            // Every other failure is returned as a result, never thrown, so callers check ok and
            // do not catch.
            LOG.error("Unable to send WhatsApp {} to {} due to {}", template, number, e.toString());
            return SendResult.failed("WhatsApp send failed: " + StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName()));
        }
    }

    /** WhatsApp refuses empty template parameters, so a missing value reads "-". */
    private static String param(String value) {
        // Runs of whitespace, line breaks included, become single spaces: "  Ravi\n Kumar " gives
        // "Ravi Kumar". Null or blank gives "-".
        return StringUtils.defaultIfBlank(StringUtils.normalizeSpace(value), "-");
    }

    static JsonObject jsonObject(String text) {
        try {
            // Null text is parsed as an empty string. Text that is not a JSON object, or is not
            // JSON at all, gives null.
            JsonElement e = JsonParser.parseString(StringUtils.defaultString(text));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The error message of a refused call: {@code error.message}, {@code error}, or the body itself. */
    static String errorText(JsonObject reply, String body) {
        JsonElement error = reply == null ? null : reply.get("error");
        if (error != null && error.isJsonObject() && error.getAsJsonObject().has("message")) {
            return error.getAsJsonObject().get("message").getAsString();
        }
        if (error != null && error.isJsonPrimitive()) {
            return error.getAsString();
        }
        // The raw body, trimmed and cut to at most 300 characters, the "..." included.
        return StringUtils.abbreviate(StringUtils.defaultIfBlank(body, "(no body)").trim(), 300);
    }
}
