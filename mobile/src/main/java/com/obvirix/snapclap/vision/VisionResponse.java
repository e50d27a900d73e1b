/*
 * Gson model of the top-level reply; responses stays null if the "responses" key is absent.
 */
package com.obvirix.snapclap.vision;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Java response model for vision requests.
 */
public final class VisionResponse {

    @Expose
    @SerializedName("responses")
    public ArrayList<LabelResponse> responses = null;
}
