package com.obridex.pacs.Utils;

import com.obridex.pacs.entities.Patient;
import com.obridex.pacs.entities.Report;
import com.obridex.pacs.entities.Study;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the HTML of a report file: the patient header, the report body and the radiologist's
 * signature. The HTML is rendered to PDF and put in a DOCX, so everything made here is a well-formed
 * XHTML fragment.
 */
public class ReportUtils {

	/**
	 * Groups: 1 is "/" on an end tag, 2 the name, 3 the raw attributes, 4 the "/" of a self-closed
	 * tag.
	 */
	private static final Pattern TAG = Pattern.compile(
			"<(/?)([a-zA-Z][a-zA-Z0-9:_-]*)((?:\\s*[^\\s=/>\"'<]+(?:\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s>]+))?)*)\\s*(/?)>");
	/**
	 * Groups 2, 3 and 4 hold a double-quoted, single-quoted or bare value. None is set for an
	 * attribute without a value.
	 */
	private static final Pattern ATTR = Pattern.compile(
			"([^\\s=/>\"'<]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+)))?");
	/**
	 * Group 1 is decimal, 2 hex, 3 a name. The digit limits keep the parsed code inside an int.
	 */
	private static final Pattern ENTITY = Pattern.compile("&(?:#(\\d{1,7})|#[xX]([0-9a-fA-F]{1,6})|([a-zA-Z][a-zA-Z0-9]{0,31}));");
	/** Comments, doctype, processing instructions and CDATA are left out of the files. */
	private static final Pattern SKIPPED = Pattern.compile("<!--.*?(?:-->|$)|<!\\[CDATA\\[.*?(?:\\]\\]>|$)|<[!?][^>]*>",
			Pattern.DOTALL);

	/**
	 * Written self-closed and never pushed as open.
	 */
	private static final Set<String> VOID_TAGS = Set.of("area", "base", "br", "col", "embed", "hr", "img", "input",
			"link", "meta", "param", "source", "track", "wbr");
	/** Left out together with their content. */
	private static final Set<String> DROPPED_TAGS = Set.of("head", "script", "style", "title", "noscript", "template",
			"iframe", "object", "xml", "link", "meta", "base");
	/** Left out, their content kept: the page wrappers. */
	private static final Set<String> UNWRAPPED_TAGS = Set.of("html", "body");
	/** Starting one of these ends an open paragraph. */
	private static final Set<String> CLOSES_P = Set.of("address", "article", "aside", "blockquote", "div", "dl",
			"fieldset", "figure", "footer", "form", "h1", "h2", "h3", "h4", "h5", "h6", "header", "hr", "main", "nav",
			"ol", "p", "pre", "section", "table", "ul");
	/** Jasper's styled text takes only these tags. */
	private static final Set<String> JASPER_TAGS = Set.of("b", "i", "u", "sup", "sub", "br", "p", "ul", "ol", "li",
			"font", "a");
	/** In Jasper text these end a line. */
	private static final Set<String> JASPER_LINE_ENDS = Set.of("div", "tr", "table", "h1", "h2", "h3", "h4", "h5",
			"h6", "blockquote", "pre", "dt", "dd", "address", "section", "article", "header", "footer");

	/** HTML names of Latin-1 characters 160 to 255, in order. */
	private static final String LATIN1_NAMES = "nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not "
			+ "shy reg macr deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 "
			+ "iquest Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc "
			+ "Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN "
			+ "szlig agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc "
			+ "iuml eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml";
	private static final String OTHER_NAMES = "ensp 8194 emsp 8195 thinsp 8201 zwnj 8204 zwj 8205 lrm 8206 rlm 8207 "
			+ "ndash 8211 mdash 8212 lsquo 8216 rsquo 8217 sbquo 8218 ldquo 8220 rdquo 8221 bdquo 8222 dagger 8224 "
			+ "bull 8226 hellip 8230 prime 8242 euro 8364 trade 8482 larr 8592 uarr 8593 rarr 8594 darr 8595 "
			+ "minus 8722 infin 8734 asymp 8776 ne 8800 le 8804 ge 8805 Delta 916 Omega 937 alpha 945 beta 946 "
			+ "gamma 947 delta 948 mu 956 pi 960 sigma 963 OElig 338 oelig 339 circ 710 tilde 732";
	/**
	 * amp, lt, gt, quot and apos are not in the map; xmlText keeps those as written.
	 */
	private static final Map<String, Integer> ENTITIES = new HashMap<>();
	static {
		String[] latin1 = LATIN1_NAMES.split(" ");
		for (int i = 0; i < latin1.length; i++) {
			// Position i is code point 160 + i, so the Latin-1 list must keep all 96 names in
			// order.
			ENTITIES.put(latin1[i], 160 + i);
		}
		String[] other = OTHER_NAMES.split(" ");
		// Name and code alternate. An odd count would make the class fail to load.
		for (int i = 0; i < other.length; i += 2) {
			ENTITIES.put(other[i], Integer.valueOf(other[i + 1]));
		}
	}

	private ReportUtils() {
	}

	/**
	 * The report names a study expects, one for each examination in its description: parts split
	 * by ",", "+" or ";" (for example "CHEST PA, KNEE AP" gives two). A description with a single
	 * examination, or none, still expects one report.
	 */
	public static String[] getReportNames(String description) {
		String[] names = Arrays.stream(StringUtils.defaultString(description).split("[,+;]")).map(String::trim)
				.filter(StringUtils::isNotEmpty).toArray(String[]::new);
		// A null description gives one empty name. A description made only of separators, such as
		// "+", is kept whole as the one name.
		return names.length > 0 ? names : new String[] { StringUtils.trimToEmpty(description) };
	}

	public static String[] toStringByArrayList(ArrayList<String> list) {
		return list.toArray(new String[0]);
	}

	/** The patient and study details printed above the report. */
	public static String getPatientHeader(Study study) {
		Patient patient = study.getPatient();
		String age = patient != null ? StringUtils.trimToEmpty(patient.getAge()) : "";
		String sex = patient != null ? StringUtils.trimToEmpty(patient.getSex()) : "";
		// The slash appears only when both are present: "32Y" and "M" give "32Y / M". Only one
		// present gives that one alone.
		String ageSex = age.isEmpty() || sex.isEmpty() ? age + sex : age + " / " + sex;
		String date = study.getStudyDateTime() == null ? ""
				: new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH).format(study.getStudyDateTime());
		// DICOM person names separate their components with "^".
		String name = patient != null ? StringUtils.defaultString(patient.getName()).replace('^', ' ').trim() : "";

		return "<table style=\"width: 100%; border-collapse: collapse; font-size: 10pt;\">"
				+ headerRow("Patient Name", name, "Patient ID", patient != null ? patient.getPatientID() : null)
				+ headerRow("Age / Sex", ageSex, "Study Date", date)
				+ headerRow("Modality", study.getModality(), "Referred By", study.getReferringPhysicianName())
				+ "<tr><td style=\"padding: 2px 4px;\" colspan=\"2\"><b>Study:</b> " + escape(study.getDescription())
				+ "</td></tr></table><hr/>";
	}

	private static String headerRow(String label1, String value1, String label2, String value2) {
		// Labels go in unescaped, so they must stay fixed, markup-free text. Only values pass
		// through escape.
		String cell = "<td style=\"padding: 2px 4px; width: 50%;\"><b>";
		return "<tr>" + cell + label1 + ":</b> " + escape(value1) + "</td>" + cell + label2 + ":</b> "
				+ escape(value2) + "</td></tr>";
	}

	/**
	 * The report's HTML: the downloaded file (its local link is relative to {@code reportDir}), or
	 * the report's own text when it has no file.
	 */
	public static String getReportString(Report report, String reportDir) throws IOException {
		if (StringUtils.isBlank(report.getLocalLink())) {
			return StringUtils.defaultString(report.getText());
		}
		// Joined by plain concatenation, so reportDir must end with a separator. A file that is
		// not valid UTF-8 throws MalformedInputException.
		return Files.readString(new File(reportDir + report.getLocalLink()).toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * The signature block under the report: the sign image (put in the HTML as a data URI, so the
	 * files carry it) when the file exists, then name, degree and designation.
	 */
	public static String prepareSignature(String signPath, String name, String degree, String designation)
			throws IOException {
		StringBuilder sb = new StringBuilder("<div style=\"margin-top: 24px;\">");
		File sign = signPath == null ? null : new File(signPath);
		// A missing sign file is left out without error. A file that exists but cannot be read
		// throws IOException.
		if (sign != null && sign.isFile()) {
			byte[] bytes = Files.readAllBytes(sign.toPath());
			sb.append("<img style=\"height: 60px;\" alt=\"signature\" src=\"data:").append(imageType(bytes))
					.append(";base64,").append(Base64.getEncoder().encodeToString(bytes)).append("\"/><br/>");
		}
		if (StringUtils.isNotBlank(name)) {
			sb.append("<b>").append(escape(name.trim())).append("</b><br/>");
		}
		for (String line : new String[] { degree, designation }) {
			if (StringUtils.isNotBlank(line)) {
				sb.append(escape(line.trim())).append("<br/>");
			}
		}
		return sb.append("</div>").toString();
	}

	private static String imageType(byte[] b) {
		// JPEG starts with FF D8 and GIF with "GIF". Anything else, including files of 3 bytes or
		// fewer, is labelled PNG.
		if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
			return "image/jpeg";
		}
		if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
			return "image/gif";
		}
		return "image/png";
	}

	/** The report file's body: header, report and signature, one after another. */
	public static String getComleteHTMLFromReport(String headerHtml, String reportHtml, String signatureHtml) {
		// The parts are joined as given; nothing is cleaned here.
		return "<div>" + StringUtils.defaultString(headerHtml) + "<div>" + StringUtils.defaultString(reportHtml)
				+ "</div>" + StringUtils.defaultString(signatureHtml) + "</div>";
	}

	/**
	 * Turns the report's HTML (an editor's output, a whole page or plain text) into a well-formed
	 * XHTML fragment: only the body's content; no scripts, styles or comments; tags closed and
	 * nested; attributes quoted; entities as character references. For Word every non-ASCII
	 * character is written as a reference too, since the DOCX keeps the HTML as bytes in the
	 * platform charset. For the PDF, images are kept within the page width.
	 */
	public static String cleanHtmlForFile(String html, boolean forWord, boolean forPdf) {
		return clean(html, forWord, forPdf, false);
	}

	/**
	 * As {@link #cleanHtmlForFile}, then cut down to the tags Jasper's styled text knows (b, i, u,
	 * sup, sub, br, p, lists, font, a): strong and em become b and i, headings bold lines, tables
	 * one line per row; other tags are left out with their text kept.
	 */
	public static String cleanHtmlForFileForJasper(String html, boolean forWord, boolean forPdf) {
		return clean(html, forWord, forPdf, true);
	}

	private static String clean(String html, boolean forWord, boolean forPdf, boolean forJasper) {
		// Runs first so tags inside comments are never seen. An unclosed comment removes
		// everything after it.
		String src = SKIPPED.matcher(StringUtils.defaultString(html)).replaceAll("");
		// Input without a single tag is treated as plain text.
		if (!TAG.matcher(src).find()) {
			// plain text: keep its line breaks
			src = src.replace("\r\n", "\n").replace("\n", "<br/>");
		}
		StringBuilder out = new StringBuilder();
		Deque<String> open = new ArrayDeque<>();
		// While set, everything up to this element's matching end tag is discarded, text included.
		// dropDepth counts nested elements of the same name.
		String dropping = null;
		int dropDepth = 0;
		Matcher m = TAG.matcher(src);
		int last = 0;
		while (m.find()) {
			if (dropping == null) {
				text(out, src.substring(last, m.start()), forWord);
			}
			last = m.end();
			boolean end = !m.group(1).isEmpty();
			String name = m.group(2).toLowerCase();
			if (dropping != null) {
				// inside a dropped element: only follow its own nesting
				if (name.equals(dropping)) {
					// A self-closed element of the same name leaves the depth as it is.
					dropDepth += end ? -1 : (m.group(4).isEmpty() ? 1 : 0);
					if (dropDepth == 0) {
						dropping = null;
					}
				}
				continue;
			}
			// Prefixed names such as o:p and the page wrappers are left out; their content is
			// kept.
			if (name.indexOf(':') >= 0 || UNWRAPPED_TAGS.contains(name)) {
				continue;
			}
			if (DROPPED_TAGS.contains(name)) {
				// A self-closed or void dropped tag (link, meta, base) is skipped alone. Dropping
				// "content" after it would swallow the rest of the page.
				if (!end && m.group(4).isEmpty() && !VOID_TAGS.contains(name)) {
					dropping = name;
					dropDepth = 1;
				}
				continue;
			}
			if (end) {
				// "</br>" is taken as a line break, as browsers do.
				if (name.equals("br")) {
					emitStart(out, "br", "", true, forWord, forPdf, forJasper);
				} else if (open.contains(name)) {
					String top;
					do {
						top = open.pop();
						emitEnd(out, top, forJasper);
					} while (!top.equals(name));
				}
				continue;
			}
			closeImplied(out, open, name, forJasper);
			// Void tags are written self-closed even when the source writes "<br>".
			boolean empty = VOID_TAGS.contains(name) || !m.group(4).isEmpty();
			emitStart(out, name, m.group(3), empty, forWord, forPdf, forJasper);
			if (!empty) {
				open.push(name);
			}
		}
		if (dropping == null) {
			text(out, src.substring(last), forWord);
		}
		// Whatever is still open is closed innermost first, so the output is always well formed.
		while (!open.isEmpty()) {
			emitEnd(out, open.pop(), forJasper);
		}
		return out.toString();
	}

	/** Ends what HTML ends without an end tag: an open p, li, dt/dd, table row or cell. */
	private static void closeImplied(StringBuilder out, Deque<String> open, String name, boolean forJasper) {
		Set<String> targets;
		Set<String> scope;
		if (CLOSES_P.contains(name)) {
			targets = Set.of("p");
			scope = Set.of("table", "td", "th", "button");
		} else if (name.equals("li")) {
			targets = Set.of("li");
			scope = Set.of("ul", "ol");
		} else if (name.equals("dt") || name.equals("dd")) {
			targets = Set.of("dt", "dd");
			scope = Set.of("dl");
		} else if (name.equals("tr")) {
			targets = Set.of("tr");
			scope = Set.of("table", "thead", "tbody", "tfoot");
		} else if (name.equals("td") || name.equals("th")) {
			targets = Set.of("td", "th");
			scope = Set.of("tr", "table");
		} else if (name.equals("thead") || name.equals("tbody") || name.equals("tfoot")) {
			targets = Set.of("thead", "tbody", "tfoot");
			scope = Set.of("table");
		} else {
			return;
		}
		// Walks the stack from the innermost element out. A scope element stops the search, so a p
		// inside a table cell never closes a p outside the table. It returns right after popping,
		// so the iterator never runs on after the deque has changed.
		for (String t : open) {
			if (scope.contains(t)) {
				return;
			}
			if (targets.contains(t)) {
				String top;
				do {
					top = open.pop();
					emitEnd(out, top, forJasper);
				} while (!top.equals(t));
				return;
			}
		}
	}

	private static void emitStart(StringBuilder out, String name, String attrs, boolean empty, boolean forWord,
			boolean forPdf, boolean forJasper) {
		if (forJasper) {
			// The heading tag itself is not a Jasper tag and is left out; the opened b stands in
			// for it.
			name = name.equals("strong") ? "b" : name.equals("em") ? "i" : name;
			if (name.matches("h[1-6]")) {
				out.append("<b>");
			}
			if (!JASPER_TAGS.contains(name)) {
				return;
			}
		}
		out.append('<').append(name);
		String style = null;
		Set<String> seen = new HashSet<>();
		Matcher a = ATTR.matcher(StringUtils.defaultString(attrs));
		while (a.find()) {
			String an = a.group(1).toLowerCase();
			// Rejects names XML cannot hold, event handlers and xmlns. A repeated attribute keeps
			// its first value, since XML forbids duplicates.
			if (!an.matches("[a-z_][-a-z0-9_.]*") || an.startsWith("on") || an.equals("xmlns") || !seen.add(an)) {
				continue;
			}
			String value = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3)
					: a.group(4) != null ? a.group(4) : an;
			// For Jasper only href and font face, size and color survive; style is dropped as
			// well.
			if (forJasper && !(an.equals("href") || (name.equals("font") && an.matches("face|size|color")))) {
				continue;
			}
			if (an.equals("style")) {
				// Held back so the image width rule can be added and only one style attribute is
				// written.
				style = value;
				continue;
			}
			out.append(' ').append(an).append("=\"").append(attrValue(value, forWord)).append('"');
		}
		if (forPdf && name.equals("img")) {
			// the PDF page does not grow: a wide image is scaled down to fit
			style = "max-width: 100%; " + StringUtils.defaultString(style);
		}
		if (style != null) {
			out.append(" style=\"").append(attrValue(style, forWord)).append('"');
		}
		out.append(empty ? "/>" : ">");
	}

	private static void emitEnd(StringBuilder out, String name, boolean forJasper) {
		if (forJasper) {
			// Must map the same way as emitStart, or b and i would close as strong and em.
			name = name.equals("strong") ? "b" : name.equals("em") ? "i" : name;
			if (name.matches("h[1-6]")) {
				out.append("</b><br/>");
			} else if (JASPER_LINE_ENDS.contains(name)) {
				out.append("<br/>");
			} else if (name.equals("td") || name.equals("th")) {
				// A cell ends with a space so the texts of a row's cells do not run together.
				out.append(' ');
			}
			if (!JASPER_TAGS.contains(name)) {
				return;
			}
		}
		out.append("</").append(name).append('>');
	}

	private static void text(StringBuilder out, String text, boolean forWord) {
		// xmlText already handles "&", so only the angle brackets are left to escape.
		out.append(xmlText(text, forWord).replace("<", "&lt;").replace(">", "&gt;"));
	}

	private static String attrValue(String value, boolean forWord) {
		return xmlText(value, forWord).replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * Makes text XML-safe: known entities become character references, a stray "&" becomes
	 * "&amp;", characters XML cannot hold are left out; non-ASCII becomes a reference when asked.
	 */
	private static String xmlText(String text, boolean asciiOnly) {
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			int c = text.codePointAt(i);
			if (c == '&') {
				// The region starts at this "&", so lookingAt matches a reference only here.
				Matcher e = ENTITY.matcher(text).region(i, text.length());
				if (e.lookingAt()) {
					i = e.end();
					Integer code = e.group(1) != null ? Integer.valueOf(e.group(1))
							: e.group(2) != null ? Integer.valueOf(e.group(2), 16) : ENTITIES.get(e.group(3));
					// The five XML entities are checked first and kept as written. They are not in
					// the map and would otherwise become "&amp;lt;" and the like.
					if (e.group(3) != null && e.group(3).matches("amp|lt|gt|quot|apos")) {
						sb.append(e.group());
					} else if (code == null) {
						// An unknown name keeps its text: "&foo;" becomes "&amp;foo;" and shows as
						// written.
						sb.append("&amp;").append(e.group(), 1, e.group().length());
					} else if (xmlChar(code)) {
						sb.append("&#").append(code).append(';');
					}
					continue;
				}
				sb.append("&amp;");
			} else if (asciiOnly && c > 127 && xmlChar(c)) {
				sb.append("&#").append(c).append(';');
			} else if (xmlChar(c)) {
				sb.appendCodePoint(c);
			}
			// Steps past both halves of a surrogate pair. A lone surrogate fails xmlChar and is
			// left out.
			i += Character.charCount(c);
		}
		return sb.toString();
	}

	private static boolean xmlChar(int c) {
		// The Char ranges of XML 1.0.
		return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)
				|| (c >= 0x10000 && c <= 0x10FFFF);
	}

	/** Escapes a value for XHTML, writing non-ASCII characters as references; null gives "". */
	private static String escape(String value) {
		// "&" is escaped first, so entity-like text in a value stays literal: "&copy;" in a name
		// prints as "&copy;", not ©.
		return xmlText(StringUtils.defaultString(value).replace("&", "&amp;"), true).replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}
}
