package com.obvirix.snapclap.vision;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Java model for a single label with its score.
 */
public final class EntityAnnotation {

    @Expose
    @SerializedName("description")
    public String description;

    /**
     * Defaults to 0 when the reply omits a score.
     */
    @Expose
    @SerializedName("score")
    public double score;
}
