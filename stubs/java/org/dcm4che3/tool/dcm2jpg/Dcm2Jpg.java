/*
 * Stand-in for dcm4che's dcm2jpg tool (org.dcm4che3.tool.dcm2jpg.Dcm2Jpg), which is not available
 * in this build. Own code: converts the first frame of an uncompressed DICOM image (monochrome
 * 8/16/32 bit, or 8-bit RGB / YBR_FULL) to a JPEG, applying the rescale and the first window
 * center/width (or the frame's min/max when there is none). Unlike the tool it never ends the
 * JVM: errors are thrown as runtime exceptions.
 */
package org.dcm4che3.tool.dcm2jpg;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;

public class Dcm2Jpg {

    /** {@code <dicom-file> <jpeg-file> [options]}; options (such as --noshape) are ignored. */
    public static void main(String[] args) {
        List<String> files = new ArrayList<>();
        for (String arg : args) {
            if (!arg.startsWith("-")) {
                files.add(arg);
            }
        }
        if (files.size() != 2) {
            throw new IllegalArgumentException("usage: dcm2jpg <dicom-file> <jpeg-file>");
        }
        try {
            convert(new File(files.get(0)), new File(files.get(1)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Declared static here and called on the class, whereas dcm4che's convert(File, File) is an
     * instance method called on a Dcm2Jpg object. That object is where the real tool keeps its
     * options, which this stub does not model.
     */
    public static void convert(File dicomFile, File jpegFile) throws IOException {
        Attributes attrs;
        String transferSyntax;
        try (DicomInputStream in = new DicomInputStream(dicomFile)) {
            attrs = in.readDataset(false);
            transferSyntax = in.getTransferSyntax();
        }
        BufferedImage image = toImage(attrs, transferSyntax);
        if (!ImageIO.write(image, "jpeg", jpegFile)) {
            throw new IOException("No JPEG writer available");
        }
    }

    static BufferedImage toImage(Attributes attrs, String transferSyntax) throws IOException {
        byte[] pixels = attrs.getBytes(Tag.PixelData);
        if (pixels == null) {
            throw new IOException("No uncompressed pixel data (transfer syntax " + transferSyntax + ")");
        }
        int rows = attrs.getInt(Tag.Rows, 0);
        int columns = attrs.getInt(Tag.Columns, 0);
        int samples = attrs.getInt(Tag.SamplesPerPixel, 1);
        int bitsAllocated = attrs.getInt(Tag.BitsAllocated, 8);
        String photometric = attrs.getString(Tag.PhotometricInterpretation, "MONOCHROME2");
        if (rows <= 0 || columns <= 0) {
            throw new IOException("No image size (Rows " + rows + ", Columns " + columns + ")");
        }
        if (samples == 3 && bitsAllocated == 8
                && (photometric.equals("RGB") || photometric.equals("YBR_FULL"))) {
            return colorImage(attrs, pixels, rows, columns, photometric.equals("YBR_FULL"));
        }
        if (samples == 1 && (bitsAllocated == 8 || bitsAllocated == 16 || bitsAllocated == 32)
                && photometric.startsWith("MONOCHROME")) {
            return grayImage(attrs, pixels, rows, columns, bitsAllocated, photometric.equals("MONOCHROME1"));
        }
        throw new IOException("Unsupported image: " + photometric + ", " + samples + " samples, "
                + bitsAllocated + " bits allocated");
    }

    private static BufferedImage grayImage(Attributes attrs, byte[] pixels, int rows, int columns,
            int bitsAllocated, boolean inverse) throws IOException {
        int n = rows * columns;
        int bytes = bitsAllocated / 8;
        if (pixels.length < (long) n * bytes) {
            throw new IOException("Pixel data too short: " + pixels.length + " bytes");
        }
        int bitsStored = Math.min(attrs.getInt(Tag.BitsStored, bitsAllocated), bitsAllocated);
        boolean signed = attrs.getInt(Tag.PixelRepresentation, 0) == 1;
        double slope = attrs.getDouble(Tag.RescaleSlope, 1);
        double intercept = attrs.getDouble(Tag.RescaleIntercept, 0);

        double[] values = new double[n];
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            long raw = 0;
            for (int b = bytes - 1; b >= 0; b--) {
                raw = raw << 8 | (pixels[i * bytes + b] & 0xFF);
            }
            // Bits above Bits Stored may hold overlays: masked off, then the sign extended.
            raw &= (1L << bitsStored) - 1;
            if (signed && (raw & 1L << (bitsStored - 1)) != 0) {
                raw -= 1L << bitsStored;
            }
            double v = raw * slope + intercept;
            values[i] = v;
            min = Math.min(min, v);
            max = Math.max(max, v);
        }

        double center = attrs.getDouble(Tag.WindowCenter, Double.NaN);
        double width = attrs.getDouble(Tag.WindowWidth, Double.NaN);
        if (Double.isNaN(center) || Double.isNaN(width) || width < 1) {
            center = (min + max) / 2;
            width = Math.max(1, max - min + 1);
        }

        BufferedImage image = new BufferedImage(columns, rows, BufferedImage.TYPE_BYTE_GRAY);
        byte[] out = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        // Linear VOI function of PS3.3 C.11.2.1.2.1.
        double low = center - 0.5 - (width - 1) / 2;
        double high = center - 0.5 + (width - 1) / 2;
        for (int i = 0; i < n; i++) {
            double v = values[i];
            int y;
            if (v <= low) {
                y = 0;
            } else if (v > high) {
                y = 255;
            } else {
                y = (int) Math.round(((v - (center - 0.5)) / (width - 1) + 0.5) * 255);
                y = Math.max(0, Math.min(255, y));
            }
            out[i] = (byte) (inverse ? 255 - y : y);
        }
        return image;
    }

    private static BufferedImage colorImage(Attributes attrs, byte[] pixels, int rows, int columns, boolean ybr)
            throws IOException {
        int n = rows * columns;
        if (pixels.length < n * 3L) {
            throw new IOException("Pixel data too short: " + pixels.length + " bytes");
        }
        boolean planar = attrs.getInt(Tag.PlanarConfiguration, 0) == 1;
        BufferedImage image = new BufferedImage(columns, rows, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < n; i++) {
            int a = pixels[planar ? i : i * 3] & 0xFF;
            int b = pixels[planar ? n + i : i * 3 + 1] & 0xFF;
            int c = pixels[planar ? 2 * n + i : i * 3 + 2] & 0xFF;
            int r = a;
            int g = b;
            int bl = c;
            if (ybr) {
                r = clamp(a + 1.402 * (c - 128));
                g = clamp(a - 0.344136 * (b - 128) - 0.714136 * (c - 128));
                bl = clamp(a + 1.772 * (b - 128));
            }
            image.setRGB(i % columns, i / columns, r << 16 | g << 8 | bl);
        }
        return image;
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }
}
