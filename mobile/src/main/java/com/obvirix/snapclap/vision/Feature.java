/*
 * Gson model naming one requested feature type, always sent with maxResults 10, since nothing here
 * changes it.
 */
package com.obvirix.snapclap.vision;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Java model for outgoing label requests
 */
final class Feature {

    @Expose
    @SerializedName("maxResults")
    private int maxResults = 10;

    @Expose
    @SerializedName("type")
    private String type;

    Feature(String name) {
        this.type = name;
    }
}
