/*
 * Gson request body for signing up. The constructor sets all five fields, and each is sent under
 * its @SerializedName key.
 */
package com.obvirix.snapclap.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body for user registration
 */
public final class RegistrationRequest {

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("password")
    private String password;

    /**
     * Sent as "password_confirmation", so the JSON key differs from the field name.
     */
    @Expose
    @SerializedName("password_confirmation")
    private String passwordConfirmation;

    @Expose
    @SerializedName("username")
    private String username;

    @Expose
    @SerializedName("country")
    private String country;

    public RegistrationRequest(String email, String password, String passwordConfirmation, String username, String country) {
        this.email = email;
        this.password = password;
        this.passwordConfirmation = passwordConfirmation;
        this.username = username;
        this.country = country;
    }
}
