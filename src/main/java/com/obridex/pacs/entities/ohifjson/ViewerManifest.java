/*
 * Root of the JSON tree, holding a single studies array of ViewerStudy. The constructor starts it
 * empty, so callers can add studies at once and an empty manifest serializes as [] rather than
 * null.
 */
package com.obridex.pacs.entities.ohifjson;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ViewerManifest {

    @JsonProperty(value = "studies")
    public List<ViewerStudy> studies;

    public ViewerManifest()
    {
        studies = new ArrayList<>();
    }
}
