/*
 * Parcel creator that rebuilds RegistrationStatus through its protected parcel constructor,
 * reachable here because both classes share a package.
 */
package com.obvirix.snapclap.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for registration response Java model
 */
final class RegistrationStatusCreator implements Parcelable.Creator<RegistrationStatus> {

    @Override
    public final RegistrationStatus createFromParcel(Parcel in) {
        return new RegistrationStatus(in);
    }

    @Override
    public final RegistrationStatus[] newArray(int size) {
        // Makes an array of null slots of the requested size.
        return new RegistrationStatus[size];
    }
}
