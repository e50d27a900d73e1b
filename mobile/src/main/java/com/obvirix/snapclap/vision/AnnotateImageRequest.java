/*
 * Gson model of one annotation request. The constructor wraps the feature name in a one-element
 * Feature list and the content string in an ImageSource.
 */
package com.obvirix.snapclap.vision;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * Java model for feature requests
 */
public final class AnnotateImageRequest {

    @Expose
    @SerializedName("features")
    private List<Feature> features = null;

    @Expose
    @SerializedName("image")
    private ImageSource image;

    public AnnotateImageRequest(String name, String content) {
        // Collections.singletonList gives an immutable one-element list.
        this.features = Collections.singletonList(new Feature(name));
        this.image = new ImageSource(content);
    }
}
