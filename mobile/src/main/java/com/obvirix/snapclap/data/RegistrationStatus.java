/*
 * Model of the server's registration reply, filled by Gson and passed between Android components
 * as a Parcelable. The parcel constructor and writeToParcel must handle fields in the same order.
 * Each boolean travels as one byte. The error field is not parceled, so it is null after
 * unparceling.
 */
package com.obvirix.snapclap.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This class represents registration response of a single user
 */
public class RegistrationStatus implements Parcelable {

    @Expose
    @SerializedName("error")
    public ErrorResponse error;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("country")
    private String country;

    @Expose
    @SerializedName("auth_method")
    private String authMethod;

    @Expose
    @SerializedName("valid_email")
    private boolean validEmail;

    @Expose
    @SerializedName("is_subscribed")
    private boolean isSubscribed;

    @Expose
    @SerializedName("username")
    private String username;

    @Expose
    @SerializedName("updated_at")
    private int updatedAt;

    @Expose
    @SerializedName("created_at")
    private int createdAt;

    @Expose
    @SerializedName("id")
    private String registrationId;

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side would
     * shift every later value.
     */
    protected RegistrationStatus(Parcel in) {
        email = in.readString();
        country = in.readString();
        authMethod = in.readString();
        // Any nonzero byte reads as true; writeToParcel writes only 1 or 0.
        validEmail = in.readByte() != 0;
        isSubscribed = in.readByte() != 0;
        username = in.readString();
        updatedAt = in.readInt();
        createdAt = in.readInt();
        registrationId = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(country);
        dest.writeString(authMethod);
        dest.writeByte((byte) (validEmail ? 1 : 0));
        dest.writeByte((byte) (isSubscribed ? 1 : 0));
        dest.writeString(username);
        dest.writeInt(updatedAt);
        dest.writeInt(createdAt);
        dest.writeString(registrationId);
    }

    /**
     * Android finds this static CREATOR field by name when rebuilding the object from a Parcel.
     */
    public static final Creator<RegistrationStatus> CREATOR = new RegistrationStatusCreator();
}
