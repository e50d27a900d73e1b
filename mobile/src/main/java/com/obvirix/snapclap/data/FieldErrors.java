/*
 * Gson model of validation messages for the password and email fields. Both lists start empty, so
 * a reply missing either key leaves an empty list rather than null.
 */
package com.obvirix.snapclap.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Object representing user input errors description
 */
public final class FieldErrors {

    @Expose
    @SerializedName("password")
    private List<String> password = new ArrayList<>();

    @Expose
    @SerializedName("email")
    public List<String> email = new ArrayList<>();
}
