/*
 * Handles the server reply to a Google sign-in from the sign activity. A success disconnects the
 * activity's Google API client, records the sign-in under provider "google" with the id, name and
 * photo URL, and finishes sign-in. A refused reply calls cancelLogin. A failure is logged, and
 * shows the network error only for an unknown host.
 */
package com.obvirix.snapclap;

import com.obvirix.snapclap.data.EmptyBody;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class GoogleLoginCallback implements Callback<EmptyBody> {
    final SignActivity activity;
    final String id;
    final String name;
    final String photoUrl;

    GoogleLoginCallback(SignActivity activity, String id, String name, String photoUrl) {
        this.activity = activity;
        this.id = id;
        this.name = name;
        this.photoUrl = photoUrl;
    }

    @Override
    public final void onResponse(Call<EmptyBody> call, Response<EmptyBody> response) {
        if (response.isSuccessful()) {
            // The activity's client may be null, so it is disconnected only when present, and
            // before the sign-in is recorded.
            if (activity.googleApiClient != null) {
                activity.googleApiClient.disconnect();
            }
            SignActivity.completeSignIn(activity, "google", id, name, photoUrl, false);
            SignActivity.finishSignIn(activity);
        } else {
            // A refused sign-in gives the buttons back.
            activity.cancelLogin();
        }
    }

    @Override
    public final void onFailure(Call<EmptyBody> call, Throwable t) {
        String caption = t == null ? "null" : t.getMessage();
        SignActivity.logMessage("LOGIN SOCIAL GOOGLE onFailure " + caption);
        if (t instanceof UnknownHostException) {
            activity.showNetworkError();
        }
    }
}
