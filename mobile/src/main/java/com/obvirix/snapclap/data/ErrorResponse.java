/*
 * Gson model of a server error reply: a code string and a list of per-field input errors.
 */
package com.obvirix.snapclap.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Object representing error response
 */
public final class ErrorResponse {

    @Expose
    @SerializedName("code")
    public String code;

    @Expose
    @SerializedName("errors")
    public List<FieldErrors> errors;
}
