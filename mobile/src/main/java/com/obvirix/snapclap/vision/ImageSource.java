package com.obvirix.snapclap.vision;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Java model for image content of a request
 */
final class ImageSource {

    /**
     * Sent as the image "content" field of the request.
     */
    @Expose
    @SerializedName("content")
    private String content;

    ImageSource(String content) {
        this.content = content;
    }
}
