/*
 * Stand-in for dcm4che (org.dcm4che3.io.DicomInputStream), which is not available in this build.
 * Own code: reads a DICOM Part-10 file (or a bare data set) in Implicit VR Little Endian,
 * Explicit VR Little Endian (also the encapsulated transfer syntaxes, whose pixel data is
 * skipped) or Deflated Explicit VR Little Endian. Only top-level attributes are kept:
 * sequences are skipped.
 */
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;

public class DicomInputStream implements Closeable {

    private static final long UNDEFINED_LENGTH = 0xFFFFFFFFL;

    /** Explicit VRs whose header has 2 reserved bytes and a 32-bit length. */
    private static final Set<String> LONG_VRS = Set.of(
            "OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");

    private static final Set<String> ALL_VRS = Set.of(
            "AE", "AS", "AT", "CS", "DA", "DS", "DT", "FL", "FD", "IS", "LO", "LT", "OB", "OD",
            "OF", "OL", "OV", "OW", "PN", "SH", "SL", "SQ", "SS", "ST", "SV", "TM", "UC", "UI",
            "UL", "UN", "UR", "US", "UT", "UV");

    /** Binary US attributes that must be recognised in implicit VR (commands and image pixel). */
    private static final Set<Integer> US_TAGS = Set.of(
            Tag.CommandField, Tag.MessageID, Tag.MessageIDBeingRespondedTo, Tag.Priority,
            Tag.CommandDataSetType, Tag.Status, Tag.MoveOriginatorMessageID,
            Tag.SamplesPerPixel, Tag.PlanarConfiguration, Tag.Rows, Tag.Columns,
            Tag.BitsAllocated, Tag.BitsStored, Tag.HighBit, Tag.PixelRepresentation);

    private record Header(int tag, String vr, long length) {
    }

    private InputStream in;
    private boolean explicitVR;
    private String transferSyntax;
    /**
     * This is kept but never handed out, unlike dcm4che, which returns it from
     * getFileMetaInformation().
     */
    private Attributes fileMeta;

    /** Opens a Part-10 file; a file without preamble or file meta is read with a guessed VR mode. */
    public DicomInputStream(File file) throws IOException {
        in = new BufferedInputStream(new FileInputStream(file), 65536);
        try {
            readPreambleAndFileMeta();
        } catch (IOException | RuntimeException e) {
            in.close();
            throw e;
        }
    }

    /** Reads a bare data set (no preamble, no file meta) encoded in {@code transferSyntaxUID}. */
    public DicomInputStream(InputStream in, String transferSyntaxUID) throws IOException {
        this.in = in;
        setTransferSyntax(transferSyntaxUID);
    }

    public String getTransferSyntax() {
        return transferSyntax;
    }

    /** Reads the data set to its end, or up to the Pixel Data element when asked to stop there. */
    public Attributes readDataset(boolean stopBeforePixelData) throws IOException {
        Attributes attrs = new Attributes();
        Header h;
        while ((h = readHeader(true)) != null) {
            if (h.tag() == Tag.PixelData && stopBeforePixelData) {
                break;
            }
            readValue(h, attrs);
        }
        return attrs;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    private void readPreambleAndFileMeta() throws IOException {
        in.mark(132);
        byte[] b = in.readNBytes(132);
        if (b.length < 132 || b[128] != 'D' || b[129] != 'I' || b[130] != 'C' || b[131] != 'M') {
            // No preamble: the file starts with its first element.
            in.reset();
        }
        if (peekGroup() == 0x0002) {
            explicitVR = true;
            fileMeta = new Attributes();
            while (peekGroup() == 0x0002) {
                readValue(readHeader(false), fileMeta);
            }
        }
        String ts = fileMeta == null ? null : fileMeta.getString(Tag.TransferSyntaxUID);
        setTransferSyntax(ts != null ? ts : guessTransferSyntax());
    }

    private void setTransferSyntax(String ts) throws IOException {
        // dcm4che reads Explicit VR Big Endian; this stub refuses it before reading any element.
        if (UID.ExplicitVRBigEndian.equals(ts)) {
            throw new IOException("Unsupported transfer syntax " + ts);
        }
        if (UID.DeflatedExplicitVRLittleEndian.equals(ts)) {
            in = new BufferedInputStream(new InflaterInputStream(in, new Inflater(true)));
        }
        transferSyntax = ts;
        explicitVR = !UID.ImplicitVRLittleEndian.equals(ts);
    }

    /** Explicit VR when bytes 4-5 of the first element are a VR name. */
    private String guessTransferSyntax() throws IOException {
        in.mark(8);
        byte[] h = in.readNBytes(8);
        in.reset();
        if (h.length < 8) {
            throw new EOFException("Not a DICOM data set: too short");
        }
        String vr = new String(h, 4, 2, StandardCharsets.US_ASCII);
        return ALL_VRS.contains(vr) ? UID.ExplicitVRLittleEndian : UID.ImplicitVRLittleEndian;
    }

    /** Group of the next element without consuming it, or -1 at the end. */
    private int peekGroup() throws IOException {
        in.mark(2);
        byte[] g = in.readNBytes(2);
        in.reset();
        return g.length < 2 ? -1 : (g[0] & 0xFF) | (g[1] & 0xFF) << 8;
    }

    /** Next element header, or null at a clean end of the stream when {@code eofAllowed}. */
    private Header readHeader(boolean eofAllowed) throws IOException {
        byte[] t = in.readNBytes(4);
        if (t.length < 4) {
            if (eofAllowed) {
                return null;
            }
            throw new EOFException();
        }
        int group = (t[0] & 0xFF) | (t[1] & 0xFF) << 8;
        int element = (t[2] & 0xFF) | (t[3] & 0xFF) << 8;
        int tag = group << 16 | element;
        if (group == 0xFFFE) {
            // Items and delimiters never carry a VR.
            return new Header(tag, null, readU32());
        }
        if (!explicitVR) {
            return new Header(tag, implicitVR(tag), readU32());
        }
        String vr = new String(readFully(2), StandardCharsets.US_ASCII);
        if (LONG_VRS.contains(vr)) {
            readFully(2);
            return new Header(tag, vr, readU32());
        }
        return new Header(tag, vr, readU16());
    }

    private void readValue(Header h, Attributes attrs) throws IOException {
        if (h.length() == UNDEFINED_LENGTH) {
            // A sequence, or encapsulated (compressed) pixel data: skipped item by item. A UN
            // value of undefined length is a sequence encoded in implicit VR (PS3.5 6.2.2).
            boolean explicit = explicitVR;
            explicitVR = explicit && !"UN".equals(h.vr());
            try {
                skipSequence();
            } finally {
                explicitVR = explicit;
            }
        } else if ("SQ".equals(h.vr())) {
            skip(h.length());
        } else if (h.vr() == null) {
            throw new IOException(String.format("Unexpected item tag (%04X,%04X) in data set",
                    h.tag() >>> 16, h.tag() & 0xFFFF));
        } else {
            if (h.length() > Integer.MAX_VALUE - 16) {
                throw new IOException("Value too long: " + h.length());
            }
            attrs.setValue(h.tag(), h.vr(), readFully((int) h.length()));
        }
    }

    /** Skips the items of an undefined-length sequence up to its delimiter. */
    private void skipSequence() throws IOException {
        while (true) {
            Header h = readHeader(false);
            if (h.tag() == Tag.SequenceDelimitationItem) {
                return;
            }
            if (h.tag() != Tag.Item) {
                throw new IOException(String.format("Unexpected (%04X,%04X) in sequence",
                        h.tag() >>> 16, h.tag() & 0xFFFF));
            }
            if (h.length() == UNDEFINED_LENGTH) {
                skipItem();
            } else {
                skip(h.length());
            }
        }
    }

    /** Skips the elements of an undefined-length item up to its delimiter. */
    private void skipItem() throws IOException {
        while (true) {
            Header h = readHeader(false);
            if (h.tag() == Tag.ItemDelimitationItem) {
                return;
            }
            if (h.length() == UNDEFINED_LENGTH) {
                skipSequence();
            } else {
                skip(h.length());
            }
        }
    }

    private static String implicitVR(int tag) {
        if ((tag & 0xFFFF) == 0) {
            return "UL";
        }
        if (US_TAGS.contains(tag)) {
            return "US";
        }
        if (tag == Tag.AdditionalPatientHistory) {
            return "LT";
        }
        if (tag == Tag.PixelData) {
            return "OW";
        }
        // dcm4che finds the VR of every tag in its dictionary. Here every other tag becomes UN,
        // and Attributes.getStrings decodes UN bytes as text. That suits text VRs but misreads
        // binary values such as FL or UL.
        return "UN";
    }

    private byte[] readFully(int n) throws IOException {
        byte[] b = in.readNBytes(n);
        if (b.length < n) {
            throw new EOFException("Data set ends inside a value");
        }
        return b;
    }

    private void skip(long n) throws IOException {
        in.skipNBytes(n);
    }

    private int readU16() throws IOException {
        byte[] b = readFully(2);
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
    }

    private long readU32() throws IOException {
        byte[] b = readFully(4);
        return ((b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (long) (b[3] & 0xFF) << 24);
    }
}
