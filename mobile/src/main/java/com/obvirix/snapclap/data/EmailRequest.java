/*
 * Gson request body that sends one e-mail address under the "email" key.
 */
package com.obvirix.snapclap.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body containing an e-mail address
 */
public final class EmailRequest {

    @Expose
    @SerializedName("email")
    private String email;

    public EmailRequest(String email) {
        this.email = email;
    }
}
