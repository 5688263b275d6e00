/*
 * Stand-in for dcm4che (org.dcm4che3.data.UID), which is not available in this build.
 * Own code: only the UIDs this program uses.
 */
package org.dcm4che3.data;

public final class UID {

    private UID() {
    }

    public static final String Verification = "1.2.840.10008.1.1";
    public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
    public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
    public static final String ExplicitVRBigEndian = "1.2.840.10008.1.2.2";
    public static final String DeflatedExplicitVRLittleEndian = "1.2.840.10008.1.2.1.99";
    public static final String DICOMApplicationContext = "1.2.840.10008.3.1.1.1";
}
