/*
 * Describes one series: its DICOM keys in upper camel case plus an instances array of
 * ViewerInstance. NON_NULL omits null strings but always writes seriesNumber.
 */
package com.obridex.pacs.entities.ohifjson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ViewerSeries {

    @JsonProperty(value = "SeriesInstanceUID")
    public String seriesInstanceUID;

    /**
     * As a primitive, this is written as 0 when it is never set.
     */
    @JsonProperty(value = "SeriesNumber")
    public int seriesNumber;

    @JsonProperty(value = "Modality")
    public String modality;

    @JsonProperty(value = "SeriesDescription")
    public String seriesDescription;

    @JsonProperty(value = "instances")
    public List<ViewerInstance> instances;

    /**
     * Starting with an empty list lets callers append instances without a null check, and it keeps
     * the instances key present in the JSON.
     */
    public ViewerSeries() {
        this.instances = new ArrayList<>();
    }

}
