/*
 * Pairs one image's Metadata with a url string under the keys metadata and url. The no-arg
 * constructor leaves both null for Jackson to fill on reading, and with no NON_NULL here a null
 * field is written as JSON null.
 */
package com.obridex.pacs.entities.ohifjson;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ViewerInstance {

    @JsonProperty(value = "metadata")
    public Metadata metadata;

    @JsonProperty(value = "url")
    public String url;

    public ViewerInstance()
    {}

    public ViewerInstance(Metadata metadata, String url) {
        this.metadata = metadata;
        this.url = url;
    }
}
