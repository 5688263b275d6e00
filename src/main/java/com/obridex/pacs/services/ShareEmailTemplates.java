/*
 * Builds the subject and HTML body for three kinds of outgoing email: a patient study link, a
 * consultant study link with a PIN, and a cover note for attached images. Each builder assembles
 * body fragments with p, small, button and table, then passes them to page, which wraps them in
 * the header and footer. Values reach the HTML only through esc, either directly or inside table,
 * while subjects join the raw values. The helpers insert their HTML argument unchanged, so callers
 * must escape it first.
 */
package com.obridex.pacs.services;

import org.apache.commons.lang3.StringUtils;

/**
 * Branded HTML bodies for the automatic transactional emails the app sends:
 * patient study links, consultant study links and X-ray image attachments.
 *
 * All of them are built to one visual template: a white card on a light canvas,
 * the hospital name as the header, one clear call-to-action, and a small footer
 * that names the sender. The layout uses tables, inline styles and web-safe
 * fonts only.
 *
 * Every value interpolated into the HTML is escaped.
 */
final class ShareEmailTemplates {

    /**
     * subject is plain text for the mail header; html is the complete document returned by page.
     */
    record Email(String subject, String html) {
    }

    /**
     * The class only has static builders and is never instantiated.
     */
    private ShareEmailTemplates() {
    }

    static Email patientLink(String hospital, String patientName, String study, String url) {
        StringBuilder body = new StringBuilder();
        body.append(p("Dear " + esc(patientName) + ","));
        body.append(p("Your " + esc(study) + " images from " + esc(hospital) + " are ready to view online."));
        body.append(button("View your study", url));
        body.append(p("When asked, enter the <b>mobile number registered with "
                + esc(hospital) + "</b>."));
        body.append(small("The link stops working after a few days. If it has expired, please contact "
                + esc(hospital) + "."));
        // The subject is not HTML, so its values are joined without esc.
        return new Email("Your " + study + " images from " + hospital, page(hospital, body.toString()));
    }

    static Email consultantLink(String hospital, String consultantName, String modality,
                                String patientName, String scanDate, String study, String url, String pin) {
        StringBuilder body = new StringBuilder();
        body.append(p("Dear " + esc(consultantName) + ","));
        body.append(p(esc(hospital) + " has shared a " + esc(modality) + " study with you."));
        // Row values are raw here because table() escapes both columns of every row itself;
        // escaping them here as well would show "&amp;" in the mail.
        body.append(table(new String[][]{
                {"Patient", patientName},
                {"Study", study},
                {"Scan date", scanDate},
        }));
        body.append(button("Open study", url));
        // The PIN goes through esc like any other value, so a blank PIN prints as "-".
        body.append(p("Your PIN is <b style=\"font-size:16px;letter-spacing:2px\">" + esc(pin)
                + "</b> (the last 4 digits of your WhatsApp number)."));
        return new Email(hospital + ": " + modality + " study of " + patientName,
                page(hospital, body.toString()));
    }

    static Email xrayImages(String hospital, String patientName, String modality,
                            String study, String date, int imageCount) {
        StringBuilder body = new StringBuilder();
        // The noun follows the count: 1 gives "1 image", while 0 or 3 give "0 images" or "3
        // images".
        body.append(p("Please find attached " + imageCount + " image" + (imageCount == 1 ? "" : "s")
                + " from " + esc(hospital) + "."));
        body.append(table(new String[][]{
                {"Patient", patientName},
                {"Study", study},
                {"Modality", modality},
                {"Date", date},
        }));
        return new Email(hospital + ": " + modality + " images of " + patientName,
                page(hospital, body.toString()));
    }

    // ---- shared chrome ----

    private static String page(String hospital, String content) {
        // hospital is escaped in both the header cell and the footer, but content is inserted as
        // given, so it must already be escaped HTML.
        return "<!doctype html><html><body style=\"margin:0;padding:0;background:#f2f4f7;"
                + "font-family:Arial,Helvetica,sans-serif;color:#1f2933\">"
                + "<table role=\"presentation\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\""
                + " style=\"background:#f2f4f7;padding:24px 0\"><tr><td align=\"center\">"
                + "<table role=\"presentation\" width=\"560\" cellpadding=\"0\" cellspacing=\"0\""
                + " style=\"max-width:560px;width:100%;background:#ffffff;border-radius:8px;"
                + "overflow:hidden\">"
                + "<tr><td style=\"background:#0f1d2e;color:#ffffff;padding:16px 24px;"
                + "font-size:18px;font-weight:bold\">" + esc(hospital) + "</td></tr>"
                + "<tr><td style=\"padding:24px;font-size:14px;line-height:1.5\">" + content + "</td></tr>"
                + "<tr><td style=\"padding:12px 24px;background:#f7f8fa;color:#7b8794;font-size:11px\">"
                + "Sent by " + esc(hospital) + " through Puru PACS Ace. Please do not reply to this email."
                + "</td></tr></table></td></tr></table></body></html>";
    }

    /**
     * Wraps already-built HTML in a paragraph with a bottom margin and escapes nothing.
     */
    private static String p(String html) {
        return "<p style=\"margin:0 0 14px\">" + html + "</p>";
    }

    /**
     * Builds a muted, smaller paragraph with a top margin for the closing note, and also escapes
     * nothing.
     */
    private static String small(String html) {
        return "<p style=\"margin:14px 0 0;color:#7b8794;font-size:12px\">" + html + "</p>";
    }

    /**
     * The URL is escaped for the href attribute and for the visible text. It appears again below
     * the button as a plain link that shows the full address.
     */
    private static String button(String label, String url) {
        return "<p style=\"margin:20px 0\"><a href=\"" + esc(url)
                + "\" style=\"background:#1565c0;color:#ffffff;text-decoration:none;"
                + "padding:11px 22px;border-radius:6px;font-weight:bold;display:inline-block\">"
                + esc(label) + "</a></p>"
                + "<p style=\"margin:0 0 14px;font-size:12px;color:#7b8794\">Or open: <a href=\""
                + esc(url) + "\" style=\"color:#1565c0\">" + esc(url) + "</a></p>";
    }

    /**
     * Each row holds a label and then a value, read by index. Every row therefore needs at least
     * two elements, and any element after the second is ignored.
     */
    private static String table(String[][] rows) {
        StringBuilder sb = new StringBuilder(
                "<table role=\"presentation\" cellpadding=\"0\" cellspacing=\"0\""
                        + " style=\"margin:0 0 14px;font-size:14px\">");
        for (String[] r : rows) {
            sb.append("<tr><td style=\"padding:3px 16px 3px 0;color:#7b8794\">").append(esc(r[0]))
                    .append("</td><td style=\"padding:3px 0\"><b>").append(esc(r[1]))
                    .append("</b></td></tr>");
        }
        return sb.append("</table>").toString();
    }

    /**
     * Null, empty or whitespace-only input becomes "-". "&" is replaced first so the entities
     * added by the later replacements are not escaped again: "a<b & c" becomes "a&lt;b &amp; c".
     */
    private static String esc(String s) {
        s = StringUtils.defaultIfBlank(s, "-");
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
