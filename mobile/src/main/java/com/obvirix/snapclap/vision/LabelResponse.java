/*
 * Gson model of one response entry; the label list stays null when the reply lacks that key.
 */
package com.obvirix.snapclap.vision;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class LabelResponse {

    @Expose
    @SerializedName("labelAnnotations")
    public ArrayList<EntityAnnotation> labelAnnotations = null;
}
