/*
 * Stand-in for dcm4che (org.dcm4che3.data.Attributes), which is not available in this build.
 * Own code: a flat tag -> value map of the top-level attributes of a data set, with the
 * getters this program uses. Values are kept as the little endian bytes that were read.
 */
package org.dcm4che3.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Attributes {

    private static final Map<String, String> CHARSETS = Map.ofEntries(
            Map.entry("ISO_IR 192", "UTF-8"),
            Map.entry("ISO_IR 100", "ISO-8859-1"),
            Map.entry("ISO_IR 101", "ISO-8859-2"),
            Map.entry("ISO_IR 109", "ISO-8859-3"),
            Map.entry("ISO_IR 110", "ISO-8859-4"),
            Map.entry("ISO_IR 144", "ISO-8859-5"),
            Map.entry("ISO_IR 127", "ISO-8859-6"),
            Map.entry("ISO_IR 126", "ISO-8859-7"),
            Map.entry("ISO_IR 138", "ISO-8859-8"),
            Map.entry("ISO_IR 148", "ISO-8859-9"),
            Map.entry("ISO_IR 166", "TIS-620"),
            Map.entry("GB18030", "GB18030"),
            Map.entry("GBK", "GBK"));

    private record Element(String vr, byte[] value) {
    }

    private final Map<Integer, Element> elements = new LinkedHashMap<>();

    /** Sets (or replaces) one attribute; {@code value} is in little endian byte order. */
    public void setValue(int tag, String vr, byte[] value) {
        elements.put(tag, new Element(vr, value == null ? new byte[0] : value));
    }

    /** Raw value bytes, or null when the attribute is absent. */
    public byte[] getBytes(int tag) {
        Element e = elements.get(tag);
        return e == null ? null : e.value();
    }

    /** First value, or null when absent or empty. */
    public String getString(int tag) {
        return getString(tag, null);
    }

    /** First value, or {@code defVal} when absent or empty. */
    public String getString(int tag, String defVal) {
        String[] values = getStrings(tag);
        if (values == null || values.length == 0 || values[0].isEmpty()) {
            return defVal;
        }
        return values[0];
    }

    /** All values, trimmed; null when absent, empty when the value is empty. */
    public String[] getStrings(int tag) {
        Element e = elements.get(tag);
        if (e == null) {
            return null;
        }
        byte[] v = e.value();
        if (v.length == 0) {
            return new String[0];
        }
        String vr = e.vr();
        ByteBuffer bb = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        List<String> out = new ArrayList<>();
        switch (vr) {
            case "US" -> { while (bb.remaining() >= 2) out.add(Integer.toString(bb.getShort() & 0xFFFF)); }
            case "SS" -> { while (bb.remaining() >= 2) out.add(Integer.toString(bb.getShort())); }
            case "UL" -> { while (bb.remaining() >= 4) out.add(Long.toString(bb.getInt() & 0xFFFFFFFFL)); }
            case "SL" -> { while (bb.remaining() >= 4) out.add(Integer.toString(bb.getInt())); }
            case "FL" -> { while (bb.remaining() >= 4) out.add(Float.toString(bb.getFloat())); }
            case "FD" -> { while (bb.remaining() >= 8) out.add(Double.toString(bb.getDouble())); }
            default -> {
                String text = new String(v, charset());
                // These VRs hold a single value in which a backslash is ordinary text.
                boolean single = vr.equals("LT") || vr.equals("ST") || vr.equals("UT") || vr.equals("UR");
                for (String s : single ? new String[] {text} : text.split("\\\\", -1)) {
                    out.add(trim(s));
                }
            }
        }
        return out.toArray(new String[0]);
    }

    public int getInt(int tag, int defVal) {
        String s = getString(tag);
        if (s == null) {
            return defVal;
        }
        try {
            return Integer.parseInt(s.startsWith("+") ? s.substring(1) : s);
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                return defVal;
            }
        }
    }

    public double getDouble(int tag, double defVal) {
        double[] values = getDoubles(tag);
        return values == null || values.length == 0 ? defVal : values[0];
    }

    public float getFloat(int tag, float defVal) {
        return (float) getDouble(tag, defVal);
    }

    /** All values parsed as numbers (values that do not parse are left out); null when absent. */
    public double[] getDoubles(int tag) {
        String[] values = getStrings(tag);
        if (values == null) {
            return null;
        }
        List<Double> out = new ArrayList<>();
        for (String s : values) {
            try {
                out.add(Double.parseDouble(s));
            } catch (NumberFormatException e) {
                // skipped
            }
        }
        return out.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /** Character set named by Specific Character Set; ISO-8859-1 (an ASCII superset) otherwise. */
    private Charset charset() {
        Element cs = elements.get(Tag.SpecificCharacterSet);
        if (cs != null) {
            // The whole value is decoded with the first term that names a known charset; for
            // example, "ISO 2022 IR 100" reads as ISO-8859-1. ISO 2022 escape sequences that
            // switch charsets inside a value are not followed, unlike dcm4che, which follows them.
            for (String term : new String(cs.value(), StandardCharsets.US_ASCII).split("\\\\")) {
                String name = CHARSETS.get(trim(term).replace("ISO 2022 IR ", "ISO_IR "));
                if (name != null && Charset.isSupported(name)) {
                    return Charset.forName(name);
                }
            }
        }
        return StandardCharsets.ISO_8859_1;
    }

    /** Strips the space and NUL padding DICOM puts around values. */
    private static String trim(String s) {
        int start = 0;
        int end = s.length();
        while (start < end && (s.charAt(start) == ' ' || s.charAt(start) == '\0')) {
            start++;
        }
        while (end > start && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\0')) {
            end--;
        }
        return s.substring(start, end);
    }
}
