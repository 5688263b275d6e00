/*
 * Describes one study: patient and study keys in DICOM style, plus a lowercase series array of
 * ViewerSeries that nests the instances below it. Null strings are omitted.
 */
package com.obridex.pacs.entities.ohifjson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ViewerStudy {
    @JsonProperty(value = "StudyInstanceUID")
    public String studyInstanceUID;

    @JsonProperty(value = "StudyDate")
    public String studyDate;

    @JsonProperty(value = "StudyDescription")
    public String studyDescription;

    @JsonProperty(value = "PatientName")
    public String patientName;

    @JsonProperty(value = "PatientID")
    public String patientID;

    @JsonProperty(value = "series")
    public List<ViewerSeries> series;

    /**
     * The list starts empty rather than null, so NON_NULL still writes "series": [] for a study
     * that has no series added.
     */
    public ViewerStudy() {
        this.series = new ArrayList<>();
    }
}
