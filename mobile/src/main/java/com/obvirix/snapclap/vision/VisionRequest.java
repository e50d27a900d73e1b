package com.obvirix.snapclap.vision;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * Java request model.
 * Wraps all feature requests in single container object.
 */
public final class VisionRequest {

    @Expose
    @SerializedName("requests")
    private List<AnnotateImageRequest> requests = null;

    public VisionRequest(String feature, String source) {
        // Each request carries exactly one feature for one image.
        requests = Collections.singletonList(new AnnotateImageRequest(feature, source));
    }
}
