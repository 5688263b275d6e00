/*
 * Defines the per-image attributes that Jackson writes as one JSON object whose keys are DICOM
 * attribute keywords. One instance sits inside each ViewerInstance, at the bottom of the
 * ViewerManifest → ViewerStudy → ViewerSeries → ViewerInstance tree.
 */
package com.obridex.pacs.entities.ohifjson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * NON_NULL drops only null values. The int fields are primitives, so they are always written, as 0
 * when never set. The boxed Double, Integer, String and List fields are left out of the output
 * while they are null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Metadata {

    @JsonProperty(value = "Columns")
    public int columns;

    @JsonProperty(value = "Rows")
    public int rows;

    @JsonProperty(value = "InstanceNumber")
    public int instanceNumber;

    @JsonProperty(value = "SOPClassUID")
    public String sopClassUID;

    @JsonProperty(value = "PhotometricInterpretation")
    public String photometricInterpretation;

    @JsonProperty(value = "BitsAllocated")
    public int bitsAllocated;

    @JsonProperty(value = "BitsStored")
    public int bitsStored;

    @JsonProperty(value = "PixelRepresentation")
    public int pixelRepresentation;

    @JsonProperty(value = "SamplesPerPixel")
    public int samplesPerPixel;

    /**
     * Each List is written as a JSON array in list order. A null list is omitted, but an empty
     * list is written as [].
     */
    @JsonProperty(value = "PixelSpacing")
    public List<Double> pixelSpacing;

    @JsonProperty(value = "HighBit")
    public int highBit;

    @JsonProperty(value = "ImageOrientationPatient")
    public List<Double> imageOrientationPatient;

    @JsonProperty(value = "ImagePositionPatient")
    public List<Double> imagePositionPatient;

    @JsonProperty(value = "FrameOfReferenceUID")
    public String frameOfReferenceUID;

    @JsonProperty(value = "ImageType")
    public List<String> imageType;

    @JsonProperty(value = "Modality")
    public String modality;

    @JsonProperty(value = "SOPInstanceUID")
    public String sopInstanceUID;

    @JsonProperty(value = "SeriesInstanceUID")
    public String seriesInstanceUID;

    @JsonProperty(value = "StudyInstanceUID")
    public String studyInstanceUID;

    /**
     * The window and rescale values are boxed Doubles, so an image without them omits the key
     * instead of sending 0.
     */
    @JsonProperty(value = "WindowCenter")
    public Double windowCenter;

    @JsonProperty(value = "WindowWidth")
    public Double windowWidth;

    @JsonProperty(value = "SeriesDate")
    public String seriesDate;

    @JsonProperty(value = "SliceThickness")
    public Double sliceThickness;

    @JsonProperty(value = "RescaleIntercept")
    public Double rescaleIntercept;

    @JsonProperty(value = "RescaleSlope")
    public Double rescaleSlope;

    /**
     * Left null, this key is omitted rather than written as 0.
     */
    @JsonProperty(value = "NumberOfFrames")
    public Integer numberOfFrames;
}
