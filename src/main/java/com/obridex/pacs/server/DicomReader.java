package com.obridex.pacs.server;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;

/**
 * The header values of one DICOM instance. String getters return null when the attribute is
 * absent or empty (the patient name returns ""), numeric getters return 0 or null as noted.
 */
public class DicomReader {

    private final Attributes dataSet;

    /** Reads the whole file, pixel data included. */
    public DicomReader(File file) throws IOException {
        this(read(file, false));
    }

    private DicomReader(Attributes dataSet) {
        this.dataSet = dataSet;
    }

    /** Reads the file up to the pixel data, which is never read. */
    public static DicomReader forHeadersOnly(File file) throws IOException {
        return new DicomReader(read(file, true));
    }

    private static Attributes read(File file, boolean stopBeforePixelData) throws IOException {
        try (DicomInputStream in = new DicomInputStream(file)) {
            return in.readDataset(stopBeforePixelData);
        }
    }

    public Attributes getDataSet() {
        return dataSet;
    }

    // Patient

    /** Never null: "" when the name is absent or empty. */
    public String getPatientName() {
        return dataSet.getString(Tag.PatientName, "");
    }

    public String getPatientID() {
        return dataSet.getString(Tag.PatientID);
    }

    public String getPatientAge() {
        return dataSet.getString(Tag.PatientAge);
    }

    public String getPatientSex() {
        return dataSet.getString(Tag.PatientSex);
    }

    public Date getPatientBirthDay() {
        return toDate(dataSet.getString(Tag.PatientBirthDate), null);
    }

    public String getAdditionalPatientHistory() {
        return dataSet.getString(Tag.AdditionalPatientHistory);
    }

    // Study

    public String getStudyInstanceUID() {
        return dataSet.getString(Tag.StudyInstanceUID);
    }

    public String getStudyID() {
        return dataSet.getString(Tag.StudyID);
    }

    public String getAccessionNumber() {
        return dataSet.getString(Tag.AccessionNumber);
    }

    /** Study Date as written (DA, yyyyMMdd). */
    public String getStudyDate() {
        return dataSet.getString(Tag.StudyDate);
    }

    /** Study Date and Study Time in the server's time zone; null without a usable date. */
    public Date getStudyDateTime() {
        return toDate(dataSet.getString(Tag.StudyDate), dataSet.getString(Tag.StudyTime));
    }

    public String getStudyDescription() {
        return dataSet.getString(Tag.StudyDescription);
    }

    public String getReferringPhysicianName() {
        return dataSet.getString(Tag.ReferringPhysicianName);
    }

    public String getConsultingPhysicianName() {
        return dataSet.getString(Tag.ConsultingPhysicianName);
    }

    public String getAdmittingDiagnosesDescription() {
        return dataSet.getString(Tag.AdmittingDiagnosesDescription);
    }

    public String getStudyPriorityID() {
        return dataSet.getString(Tag.StudyPriorityID);
    }

    public String getStudyStatusID() {
        return dataSet.getString(Tag.StudyStatusID);
    }

    // Series

    public String getSeriesInstanceUID() {
        return dataSet.getString(Tag.SeriesInstanceUID);
    }

    /** Null when absent or not a number. */
    public Integer getSeriesNumber() {
        return integerOrNull(Tag.SeriesNumber);
    }

    public String getModality() {
        return dataSet.getString(Tag.Modality);
    }

    /** Series Date and Series Time in the server's time zone; null without a usable date. */
    public Date getSeriesDateTime() {
        return toDate(dataSet.getString(Tag.SeriesDate), dataSet.getString(Tag.SeriesTime));
    }

    public String getSeriesDescription() {
        return dataSet.getString(Tag.SeriesDescription);
    }

    public String getBodyPartExamined() {
        return dataSet.getString(Tag.BodyPartExamined);
    }

    /** Laterality, or Image Laterality (used by X-ray images) when the series has none. */
    public String getLaterality() {
        return dataSet.getString(Tag.Laterality, dataSet.getString(Tag.ImageLaterality));
    }

    public String getOperatorsName() {
        return dataSet.getString(Tag.OperatorsName);
    }

    public String getPatientPosition() {
        return dataSet.getString(Tag.PatientPosition);
    }

    public String getProtocolName() {
        return dataSet.getString(Tag.ProtocolName);
    }

    public String getFrameOfReferenceUID() {
        return dataSet.getString(Tag.FrameOfReferenceUID);
    }

    // Instance

    public String getSOPInstanceUID() {
        return dataSet.getString(Tag.SOPInstanceUID);
    }

    public String getSopClassUID() {
        return dataSet.getString(Tag.SOPClassUID);
    }

    /** 0 when absent. */
    public int getInstanceNumber() {
        return dataSet.getInt(Tag.InstanceNumber, 0);
    }

    public String[] getImageTypeValues() {
        return dataSet.getStrings(Tag.ImageType);
    }

    public double[] getPixelSpacingArray() {
        return dataSet.getDoubles(Tag.PixelSpacing);
    }

    public double[] getImageOrientationPatientArray() {
        return dataSet.getDoubles(Tag.ImageOrientationPatient);
    }

    public double[] getImagePositionPatientArray() {
        return dataSet.getDoubles(Tag.ImagePositionPatient);
    }

    /** 0 when absent. */
    public Float getSliceThickness() {
        return dataSet.getFloat(Tag.SliceThickness, 0f);
    }

    // Image pixel description (0 when absent)

    public int getRows() {
        return dataSet.getInt(Tag.Rows, 0);
    }

    public int getColumns() {
        return dataSet.getInt(Tag.Columns, 0);
    }

    public int getBitsAllocated() {
        return dataSet.getInt(Tag.BitsAllocated, 0);
    }

    public int getBitsStored() {
        return dataSet.getInt(Tag.BitsStored, 0);
    }

    public int getHighBit() {
        return dataSet.getInt(Tag.HighBit, 0);
    }

    public int getPixelRepresentation() {
        return dataSet.getInt(Tag.PixelRepresentation, 0);
    }

    public int getSamplesPerPixel() {
        return dataSet.getInt(Tag.SamplesPerPixel, 0);
    }

    public String getPhotometricInterpretation() {
        return dataSet.getString(Tag.PhotometricInterpretation);
    }

    /** Null when absent. */
    public Integer getNumberOfFrames() {
        return integerOrNull(Tag.NumberOfFrames);
    }

    /** First value; null when absent. */
    public Double getRescaleIntercept() {
        return doubleOrNull(Tag.RescaleIntercept);
    }

    public Double getRescaleSlope() {
        return doubleOrNull(Tag.RescaleSlope);
    }

    public Double getWindowCenterValue() {
        return doubleOrNull(Tag.WindowCenter);
    }

    public Double getWindowWidthValue() {
        return doubleOrNull(Tag.WindowWidth);
    }

    private Integer integerOrNull(int tag) {
        int none = Integer.MIN_VALUE;
        int value = dataSet.getInt(tag, none);
        return value == none ? null : value;
    }

    private Double doubleOrNull(int tag) {
        double[] values = dataSet.getDoubles(tag);
        return values == null || values.length == 0 ? null : values[0];
    }

    /**
     * A DA value (yyyyMMdd, or the old yyyy.MM.dd) and an optional TM value as a Date in the
     * server's time zone; null when the date is unusable. An unusable time counts as midnight.
     */
    private static Date toDate(String da, String tm) {
        if (da == null) {
            return null;
        }
        String d = da.replace(".", "");
        if (d.length() != 8 || !d.chars().allMatch(Character::isDigit)) {
            return null;
        }
        LocalDate date;
        try {
            date = LocalDate.of(Integer.parseInt(d.substring(0, 4)),
                    Integer.parseInt(d.substring(4, 6)), Integer.parseInt(d.substring(6, 8)));
        } catch (RuntimeException e) {
            // An impossible date such as month 13.
            return null;
        }
        return Date.from(LocalDateTime.of(date, toTime(tm)).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** TM as HHmmss.ffffff (or the old HH:mm:ss); trailing parts may be missing. */
    private static LocalTime toTime(String tm) {
        if (tm == null) {
            return LocalTime.MIDNIGHT;
        }
        String t = tm.replace(":", "");
        int dot = t.indexOf('.');
        String hms = dot >= 0 ? t.substring(0, dot) : t;
        if (hms.length() < 2 || hms.length() > 6 || !hms.chars().allMatch(Character::isDigit)) {
            return LocalTime.MIDNIGHT;
        }
        try {
            int h = Integer.parseInt(hms.substring(0, 2));
            int m = hms.length() >= 4 ? Integer.parseInt(hms.substring(2, 4)) : 0;
            // 60 is a leap second in TM.
            int s = hms.length() >= 6 ? Math.min(59, Integer.parseInt(hms.substring(4, 6))) : 0;
            int nanos = 0;
            if (dot >= 0 && hms.length() == 6) {
                String frac = (t.substring(dot + 1) + "000000000").substring(0, 9);
                if (frac.chars().allMatch(Character::isDigit)) {
                    nanos = Integer.parseInt(frac);
                }
            }
            return LocalTime.of(h, m, s, nanos);
        } catch (RuntimeException e) {
            return LocalTime.MIDNIGHT;
        }
    }
}
