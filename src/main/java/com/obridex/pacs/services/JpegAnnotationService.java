package com.obridex.pacs.services;

import com.obridex.pacs.entities.Patient;
import com.obridex.pacs.entities.Series;
import com.obridex.pacs.entities.Study;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Adds a patient/study footer to JPEGs, rewriting the file in place.
 *
 * Design rules:
 * <ol>
 *   <li><b>The image is NEVER cropped.</b> The footer is appended BELOW the
 *       source pixels, so the full image is always visible.</li>
 *   <li><b>Plain Java2D only.</b> Text is drawn with {@code drawString}; no
 *       outlines or contour fills.</li>
 *   <li><b>IBM Plex Sans</b>, falling back to the logical SansSerif font.</li>
 *   <li><b>Hospital name is centered and letter-spaced across the footer.</b></li>
 * </ol>
 */
@Service
public class JpegAnnotationService {

    private static final Logger LOG = LoggerFactory.getLogger(JpegAnnotationService.class);

    private static final String PLEX_FAMILY = "IBM Plex Sans";
    private static final java.awt.Font PLEX_REGULAR_BASE;
    private static final java.awt.Font PLEX_BOLD_BASE;

    static {
        java.awt.Font regular = null;
        java.awt.Font bold = null;
        try {
            regular = loadClasspathFont("/fonts/IBMPlexSans-Regular.ttf");
            bold = loadClasspathFont("/fonts/IBMPlexSans-Bold.ttf");
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // Registered so the family name can also be found by name; each style is registered
            // only if it loaded.
            if (regular != null) ge.registerFont(regular);
            if (bold != null) ge.registerFont(bold);
            LOG.info("JpegAnnotationService: loaded IBM Plex Sans (regular={}, bold={})",
                    regular != null, bold != null);
        } catch (Throwable t) {
            LOG.warn("JpegAnnotationService: failed to load IBM Plex Sans, will fall back to Font.SANS_SERIF. {}", t.getMessage());
        }
        PLEX_REGULAR_BASE = regular;
        PLEX_BOLD_BASE = bold;
    }

    private static java.awt.Font loadClasspathFont(String resourcePath) {
        try (InputStream in = JpegAnnotationService.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                LOG.warn("JpegAnnotationService: font resource {} not found on classpath", resourcePath);
                return null;
            }
            // The stream is closed by try-with-resources after the font is built.
            return java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, in);
        } catch (IOException | java.awt.FontFormatException e) {
            LOG.warn("JpegAnnotationService: could not load font {}: {}", resourcePath, e.getMessage());
            return null;
        }
    }

    /**
     * Dates are shown in Asia/Kolkata time, whatever the server zone.
     */
    private static final TimeZone TZ = TimeZone.getTimeZone("Asia/Kolkata");
    /**
     * "hh:mma" gives a 12-hour clock with AM/PM, and "z" the zone short name.
     */
    private static final String DATE_PATTERN = "dd MMM yyyy hh:mma z";

    private record LabeledField(String label, String value) {}

    /**
     * Annotate {@code jpegPath} in place. If anything goes wrong, the original
     * JPEG is left untouched and used as-is — annotation never throws.
     */
    public void annotateInPlace(String jpegPath,
                                Study study,
                                Series series,
                                Patient patient,
                                String hospitalName) {
        if (jpegPath == null || jpegPath.isBlank()) return;
        File src = new File(jpegPath);
        if (!src.exists() || src.length() == 0L) {
            LOG.warn("annotateInPlace: source JPEG missing or empty at {}", jpegPath);
            return;
        }
        // The new JPEG is written beside the source first, so a failed write never leaves a
        // half-written file at the original path.
        File tmp = new File(jpegPath + ".annotated.tmp");
        try {
            BufferedImage original = readJpeg(src);
            if (original == null) {
                LOG.warn("annotateInPlace: no JPEG reader could decode {}", jpegPath);
                return;
            }
            FooterContent content = buildContent(study, series, patient, hospitalName);
            BufferedImage annotated = renderWithFooter(original, content);
            writeJpeg(annotated, tmp, 0.92f);
            // renameTo returns false instead of throwing; the move then replaces the source.
            if (!tmp.renameTo(src)) {
                // Rename may refuse to overwrite an existing file;
                // fall back to a replacing move.
                java.nio.file.Files.move(tmp.toPath(), src.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            LOG.debug("Annotated JPEG {} ({}x{} → +footer)", jpegPath, original.getWidth(), original.getHeight());
        } catch (Throwable t) {
            LOG.error("annotateInPlace failed for {} — sending un-annotated JPEG", jpegPath, t);
        } finally {
            // Removes the temporary file after any failure; after a successful move it no longer
            // exists.
            if (tmp.exists()) tmp.delete();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Rendering
    // ─────────────────────────────────────────────────────────────────────────

    private BufferedImage renderWithFooter(BufferedImage original, FooterContent c) {
        int w = original.getWidth();
        int h = original.getHeight();

        // Footer geometry — sized as a fraction of image width.
        int bodyFontPx = Math.max(14, Math.round(w * 0.024f));
        int lineHeight = Math.round(bodyFontPx * 1.4f);
        int padX = Math.max(20, Math.round(w * 0.025f));
        int padTop = Math.max(16, Math.round(bodyFontPx * 0.9f));
        int padBottom = padTop;
        // Exactly three rows are reserved; adding a row means changing this count.
        int footerH = padTop + (3 * lineHeight) + padBottom;

        // RGB without alpha, so the result can be written as JPEG.
        BufferedImage out = new BufferedImage(w, h + footerH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            // 1) Source image — VERBATIM, no crop, no scaling.
            g.drawImage(original, 0, 0, null);

            // 2) Solid black footer strip — clean separation from the image.
            g.setColor(Color.BLACK);
            // Starts at y = h, directly under the source pixels.
            g.fillRect(0, h, w, footerH);

            // 3) Three text rows.
            java.awt.Font bodyBold = sizedBold(bodyFontPx);
            java.awt.Font bodyPlain = sizedPlain(bodyFontPx);
            Color primaryText = new Color(0xF0, 0xF0, 0xF0);
            Color labelText = new Color(0x96, 0x96, 0x96);

            int usableW = w - 2 * padX;
            // drawString takes a baseline, so the font size is added to reach the first baseline.
            int y = h + padTop + bodyFontPx; // baseline of row 1

            // Paired fields per row, left and right anchored, but fit-to-width
            // so a long value (e.g. "DOPPLER ULTRASOUND — ECHO REPORT") cannot
            // run into the right-side fields. The last left value is truncated
            // with the Unicode ellipsis (…) when it would overlap.
            drawPairedRow(g, bodyPlain, bodyBold, labelText, primaryText,
                    c.row1Left, c.row1Right, padX, w - padX, y);
            y += lineHeight;
            drawPairedRow(g, bodyPlain, bodyBold, labelText, primaryText,
                    c.row2Left, c.row2Right, padX, w - padX, y);
            y += lineHeight;

            // Hospital row — centered, letter-spaced.
            drawJustifiedFullWidth(g, bodyBold, primaryText, c.hospital, padX, w - padX, y);
        } finally {
            g.dispose();
        }
        return out;
    }

    /**
     * Draw paired fields on one row, anchored to {@code xLeft} and {@code xRight}.
     * The right side is laid out first at its natural width.
     * The left side is then fit-to-width: every label/value is rendered at full
     * width except the LAST field, whose value is truncated with {@code …} if it
     * would otherwise overlap the right side.
     */
    private void drawPairedRow(Graphics2D g,
                               java.awt.Font labelFont, java.awt.Font valueFont,
                               Color labelColor, Color valueColor,
                               List<LabeledField> leftPairs, List<LabeledField> rightPairs,
                               int xLeft, int xRight, int y) {
        String sep = "   ";
        FontMetrics fmL = g.getFontMetrics(labelFont);
        FontMetrics fmV = g.getFontMetrics(valueFont);

        // ── 1) Lay out the RIGHT side at full natural width, right-aligned.
        int rightW = 0;
        for (int i = 0; i < rightPairs.size(); i++) {
            LabeledField p = rightPairs.get(i);
            rightW += fmL.stringWidth(p.label() + " ") + fmV.stringWidth(p.value());
            if (i < rightPairs.size() - 1) rightW += fmL.stringWidth(sep);
        }
        // Right block is never shrunk; on a very narrow image it can start left of xLeft.
        int rx = xRight - rightW;
        for (int i = 0; i < rightPairs.size(); i++) {
            LabeledField p = rightPairs.get(i);
            g.setFont(labelFont); g.setColor(labelColor);
            String lbl = p.label() + " ";
            g.drawString(lbl, rx, y); rx += fmL.stringWidth(lbl);
            g.setFont(valueFont); g.setColor(valueColor);
            g.drawString(p.value(), rx, y); rx += fmV.stringWidth(p.value());
            if (i < rightPairs.size() - 1) {
                g.setFont(labelFont); g.setColor(labelColor);
                g.drawString(sep, rx, y); rx += fmL.stringWidth(sep);
            }
        }

        // ── 2) Compute the right edge of the LEFT block (with a two-space gap
        //       so the blocks never visually touch).
        int gapBetween = fmV.stringWidth("  ");
        // Can go negative when the right block is wide; lastValMax below then clamps to 0.
        int leftBudget = (xRight - xLeft) - rightW - gapBetween;

        // ── 3) Render LEFT pairs, ellipsising the LAST value if it overflows.
        int fixed = 0;
        for (int i = 0; i < leftPairs.size(); i++) {
            LabeledField p = leftPairs.get(i);
            // Every label counts, but only values and separators of the fields before the last
            // one; the last value gets whatever width remains.
            fixed += fmL.stringWidth(p.label() + " ");
            if (i < leftPairs.size() - 1) {
                fixed += fmV.stringWidth(p.value()) + fmL.stringWidth(sep);
            }
        }
        // Earlier left fields are never truncated, so they alone can still overlap the right
        // block.
        int lastValMax = Math.max(0, leftBudget - fixed);

        int lx = xLeft;
        for (int i = 0; i < leftPairs.size(); i++) {
            LabeledField p = leftPairs.get(i);
            g.setFont(labelFont); g.setColor(labelColor);
            String lbl = p.label() + " ";
            g.drawString(lbl, lx, y); lx += fmL.stringWidth(lbl);

            String val = p.value();
            // With a budget of 0, ellipsize returns just "…".
            if (i == leftPairs.size() - 1) val = ellipsize(val, fmV, lastValMax);
            g.setFont(valueFont); g.setColor(valueColor);
            g.drawString(val, lx, y); lx += fmV.stringWidth(val);

            if (i < leftPairs.size() - 1) {
                g.setFont(labelFont); g.setColor(labelColor);
                g.drawString(sep, lx, y); lx += fmL.stringWidth(sep);
            }
        }
    }

    /**
     * Render {@code text} centered in {@code [xLeft..xRight]}.
     * If there are ≥2 characters and room to spare, the gaps between glyphs are
     * widened towards the full width, capped at a quarter of the font size each.
     */
    private void drawJustifiedFullWidth(Graphics2D g, java.awt.Font font, Color color,
                                        String text, int xLeft, int xRight, int y) {
        if (text == null || text.isEmpty()) return;
        g.setFont(font);
        g.setColor(color);
        FontMetrics fm = g.getFontMetrics();
        int usable = xRight - xLeft;
        int natural = fm.stringWidth(text);
        // Text that already fills the width is centred and, if wider, truncated instead of spread.
        if (text.length() < 2 || natural >= usable) {
            // Single character or no room to spread: center it. If too long, truncate with …
            String fit = ellipsize(text, fm, usable);
            int fw = fm.stringWidth(fit);
            g.drawString(fit, xLeft + (usable - fw) / 2, y);
            return;
        }
        // Gap cap is a quarter of the font size: a 24 px font spreads glyphs by at most 6 px each.
        double cap = font.getSize() * 0.25;
        // Extra width shared over the gaps between characters, one fewer than the length.
        double needed = (usable - natural) / (double) (text.length() - 1);
        double gap = Math.min(needed, cap);
        double trackedW = natural + gap * (text.length() - 1);
        // If the cap applies, the tracked text is narrower than usable and is centred in the
        // leftover space.
        double x = xLeft + (usable - trackedW) / 2;
        for (int i = 0; i < text.length(); i++) {
            // Drawn one char at a time; kerning between pairs is lost and surrogate pairs would be
            // split.
            String ch = String.valueOf(text.charAt(i));
            g.drawString(ch, (float) x, y);
            x += fm.stringWidth(ch) + gap;
        }
    }

    /** Return {@code s} unchanged if it fits in {@code maxPx}; otherwise truncate
     *  and append {@code …}. Returns {@code ""} for a null or empty string. */
    private String ellipsize(String s, FontMetrics fm, int maxPx) {
        if (s == null || s.isEmpty()) return "";
        if (fm.stringWidth(s) <= maxPx) return s;
        String ell = "…";
        int ellW = fm.stringWidth(ell);
        StringBuilder sb = new StringBuilder(s);
        // Removes one char at a time from the end; if even "…" is too wide the result is only "…".
        while (sb.length() > 0 && fm.stringWidth(sb.toString()) + ellW > maxPx) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString() + ell;
    }

    private static java.awt.Font sizedBold(int px) {
        return PLEX_BOLD_BASE != null
                ? PLEX_BOLD_BASE.deriveFont(java.awt.Font.BOLD, px)
                : new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, px);
    }

    private static java.awt.Font sizedPlain(int px) {
        return PLEX_REGULAR_BASE != null
                ? PLEX_REGULAR_BASE.deriveFont(java.awt.Font.PLAIN, px)
                : new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, px);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // I/O — skip the dcm4che and OpenCV JPEG codecs
    // ─────────────────────────────────────────────────────────────────────────

    private BufferedImage readJpeg(File src) throws Exception {
        try (ImageInputStream iis = ImageIO.createImageInputStream(src)) {
            if (iis == null) return null;
            // Only the first reader not from dcm4che or OpenCV is tried; if it fails the exception
            // propagates instead of trying the next.
            var readers = ImageIO.getImageReadersByFormatName("jpeg");
            while (readers.hasNext()) {
                ImageReader reader = readers.next();
                String cn = reader.getClass().getName();
                if (cn.contains("dcm4che") || cn.contains("opencv")) {
                    reader.dispose();
                    continue;
                }
                try {
                    // Seek-forward-only and ignore-metadata; only the first image is read.
                    reader.setInput(iis, true, true);
                    return reader.read(0);
                } finally {
                    reader.dispose();
                }
            }
        }
        // Null when no JPEG reader other than the skipped ones exists.
        return null;
    }

    private void writeJpeg(BufferedImage img, File dest, float quality) throws Exception {
        var writers = ImageIO.getImageWritersByFormatName("jpeg");
        ImageWriter writer = null;
        while (writers.hasNext()) {
            ImageWriter w = writers.next();
            String cn = w.getClass().getName();
            if (cn.contains("dcm4che") || cn.contains("opencv")) {
                w.dispose();
                continue;
            }
            writer = w;
            break;
        }
        if (writer == null) throw new IllegalStateException("No non-opencv JPEG writer available");
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(dest)) {
            writer.setOutput(ios);
            ImageWriteParam p = writer.getDefaultWriteParam();
            // Quality is only set when the writer supports compression; otherwise its defaults
            // apply.
            if (p.canWriteCompressed()) {
                p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                p.setCompressionQuality(quality);
            }
            // No metadata is passed, so the source JPEG's metadata is not copied.
            writer.write(null, new IIOImage(img, null, null), p);
        } finally {
            writer.dispose();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Field lookups & formatting
    // ─────────────────────────────────────────────────────────────────────────

    /** Pre-computed footer text fields, in display order. */
    private static final class FooterContent {
        final List<LabeledField> row1Left;   // Patient, Age/Sex
        final List<LabeledField> row1Right;  // UHID, ANo.
        final List<LabeledField> row2Left;   // Study
        final List<LabeledField> row2Right;  // Date
        final String hospital;

        FooterContent(List<LabeledField> r1l, List<LabeledField> r1r,
                      List<LabeledField> r2l, List<LabeledField> r2r,
                      String hospital) {
            this.row1Left = r1l;
            this.row1Right = r1r;
            this.row2Left = r2l;
            this.row2Right = r2r;
            this.hospital = hospital;
        }
    }

    private FooterContent buildContent(Study study, Series series, Patient patient,
                                       String hospitalName) {
        String name = safe(patient != null ? patient.getName() : null);
        String sex = patient != null ? patient.getSex() : null;
        String age = patient != null ? patient.getAge() : null;
        String uhid = safe(patient != null ? patient.getPatientID() : null);
        String accession = safe(study != null ? study.getAccessionNumber() : null);

        String modality = displayModality(
                series != null ? series.getModality()
                        : (study != null ? study.getModality() : null));
        String desc = safe(study != null ? study.getDescription() : null);
        // "—" marks a missing description; then only the modality is shown.
        String studyVal = "—".equals(desc) ? modality : modality + "  —  " + desc;
        // Date sits on the right of the second row; the renderer truncates the
        // study value with "…" if the two would overlap.
        String date = formatDateIST(study != null ? study.getStudyDateTime() : null);

        // Blank names become "—", upper-cased like every other hospital name.
        String hospital = safe(hospitalName).toUpperCase();

        List<LabeledField> row1Left = new ArrayList<>();
        row1Left.add(new LabeledField("Patient:", name));
        // Both present gives "Age/Sex:"; either alone gets its own label; neither adds no field.
        if (age != null && !age.isBlank() && sex != null && !sex.isBlank()) {
            row1Left.add(new LabeledField("Age/Sex:", age.trim() + " / " + sex.trim()));
        } else if (age != null && !age.isBlank()) {
            row1Left.add(new LabeledField("Age:", age.trim()));
        } else if (sex != null && !sex.isBlank()) {
            row1Left.add(new LabeledField("Sex:", sex.trim()));
        }

        List<LabeledField> row1Right = new ArrayList<>();
        row1Right.add(new LabeledField("UHID:", uhid));
        row1Right.add(new LabeledField("ANo.:", accession));

        List<LabeledField> row2Left = List.of(new LabeledField("Study:", studyVal));
        List<LabeledField> row2Right = List.of(new LabeledField("Date:", date));

        return new FooterContent(row1Left, row1Right, row2Left, row2Right, hospital);
    }

    private String displayModality(String modality) {
        if (modality == null || modality.isBlank()) return "—";
        // Only CR is renamed; other modality codes are shown as they are.
        if ("CR".equalsIgnoreCase(modality)) return "X-Ray";
        return modality;
    }

    private String formatDateIST(Date date) {
        if (date == null) return "—";
        // A new formatter per call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
        sdf.setTimeZone(TZ);
        return sdf.format(date);
    }

    private String safe(String s) {
        // Every blank or missing field becomes "—", so footer values are never empty.
        return (s == null || s.isBlank()) ? "—" : s.trim();
    }
}
