package com.itextpdf.html2pdf;

// Stand-in for iText pdfHTML's HtmlConverter (pdfHTML is AGPL and is not used): it hands the HTML
// on to openhtmltopdf (on PDFBox 2) to render it to PDF.

import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder.FSFontUseCase;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder.FontStyle;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder.PageSizeUnits;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Enumeration;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HtmlConverter {

	private static final String XHTML_NS = "http://www.w3.org/1999/xhtml";
	// pdfHTML's defaults: an A4 page with 36pt margins; the document's own @page rules come later and win.
	private static final String DEFAULT_CSS = "@page { size: A4; margin: 36pt; }";
	// The built-in PDF fonts lack signs such as ≤ and ≥; DejaVu Serif (Debian fonts-dejavu-core)
	// draws those, when it is installed.
	private static final File FALLBACK_FONT = new File("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf");

	private HtmlConverter() {
	}

	/**
	 * Renders the HTML (a whole document or a body fragment) to PDF on {@code pdfStream} and closes
	 * the stream, as pdfHTML does. Well-formed XHTML is used as it is; anything else is read by a
	 * lenient HTML parser first. Relative links resolve against the working folder.
	 */
	public static void convertToPdf(String html, OutputStream pdfStream) throws IOException {
		try (OutputStream out = pdfStream) {
			Document doc = toDocument(html == null ? "" : html);
			Element head = child(doc.getDocumentElement(), "head");
			if (head == null) {
				head = doc.createElementNS(doc.getDocumentElement().getNamespaceURI(), "head");
				doc.getDocumentElement().insertBefore(head, doc.getDocumentElement().getFirstChild());
			}
			Element style = doc.createElementNS(doc.getDocumentElement().getNamespaceURI(), "style");
			style.setTextContent(DEFAULT_CSS);
			head.insertBefore(style, head.getFirstChild());

			PdfRendererBuilder builder = new PdfRendererBuilder();
			builder.useFastMode();
			builder.useDefaultPageSize(210, 297, PageSizeUnits.MM);
			if (FALLBACK_FONT.isFile()) {
				builder.useFont(FALLBACK_FONT, "DejaVu Serif", 400, FontStyle.NORMAL, true,
						EnumSet.of(FSFontUseCase.FALLBACK_FINAL));
			}
			builder.withW3cDocument(doc, new File(".").getAbsoluteFile().toURI().toString());
			builder.toStream(out);
			builder.run();
		}
	}

	private static Document toDocument(String html) throws IOException {
		String trimmed = html.trim();
		String lower = trimmed.toLowerCase();
		String xml = lower.startsWith("<?xml") || lower.startsWith("<!doctype") || lower.startsWith("<html")
				? trimmed
				: "<html><head></head><body>" + trimmed + "</body></html>";
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler());
			// Files without a namespace are read as XHTML all the same.
			Document doc = db.parse(new InputSource(new StringReader(xml)));
			if ("html".equalsIgnoreCase(doc.getDocumentElement().getLocalName())) {
				return doc;
			}
		} catch (SAXException e) {
			// not well-formed: read it as HTML below
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
		return lenientDocument(html);
	}

	/** Builds an XHTML DOM from tag soup with the JDK's lenient HTML parser. */
	private static Document lenientDocument(String html) throws IOException {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
		Element root = doc.createElementNS(XHTML_NS, "html");
		doc.appendChild(root);
		Deque<Element> open = new ArrayDeque<>();
		open.push(root);
		// The JDK parser follows HTML 3.2, so newer tags such as section reach handleSimpleTag as
		// unknown tags and are nested by hand. pdfHTML reads HTML with its own HTML5 parser
		// instead.
		new ParserDelegator().parse(new StringReader(html), new HTMLEditorKit.ParserCallback() {
			@Override
			public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
				if (t != HTML.Tag.HTML) {
					open.push((Element) open.peek().appendChild(element(doc, t, a)));
				}
			}

			@Override
			public void handleEndTag(HTML.Tag t, int pos) {
				close(open, tagName(t));
			}

			@Override
			public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
				if (t instanceof HTML.UnknownTag) {
					// Tags the parser does not know come here, their end tags too.
					if (a.isDefined(HTML.Attribute.ENDTAG)) {
						close(open, tagName(t));
					} else {
						open.push((Element) open.peek().appendChild(element(doc, t, a)));
					}
				} else {
					open.peek().appendChild(element(doc, t, a));
				}
			}

			@Override
			public void handleText(char[] data, int pos) {
				open.peek().appendChild(doc.createTextNode(new String(data)));
			}
		}, true);
		return doc;
	}

	private static Element element(Document doc, HTML.Tag t, MutableAttributeSet a) {
		Element e = doc.createElementNS(XHTML_NS, tagName(t));
		Enumeration<?> names = a.getAttributeNames();
		while (names.hasMoreElements()) {
			Object name = names.nextElement();
			String n = name.toString().toLowerCase();
			if (name != HTML.Attribute.ENDTAG && n.matches("[a-z_][-a-z0-9_.]*")) {
				e.setAttribute(n, String.valueOf(a.getAttribute(name)));
			}
		}
		return e;
	}

	private static void close(Deque<Element> open, String name) {
		for (Element e : open) {
			if (e.getTagName().equals(name) && e != open.peekLast()) {
				while (open.pop() != e) {
					// pop the elements left open inside it
				}
				return;
			}
		}
	}

	/** The tag's name without a prefix (as in Word's o:p); names XML cannot hold become span. */
	private static String tagName(HTML.Tag t) {
		String name = t.toString().toLowerCase();
		name = name.substring(name.indexOf(':') + 1);
		return name.matches("[a-z][-a-z0-9]*") ? name : "span";
	}

	private static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equalsIgnoreCase(n.getLocalName())) {
				return (Element) n;
			}
		}
		return null;
	}
}
