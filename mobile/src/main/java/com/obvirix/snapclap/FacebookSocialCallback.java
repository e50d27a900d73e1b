/*
 * Handles the server reply to a Facebook sign-in. A success records the sign-in under provider
 * "fb", with a picture URL built from the Facebook id, and then finishes sign-in. A refused reply
 * calls cancelLogin. A network failure is logged, and shows the network error only when the host
 * could not be resolved.
 */
package com.obvirix.snapclap;

import com.obvirix.snapclap.data.EmptyBody;

import java.net.UnknownHostException;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class FacebookSocialCallback implements Callback<EmptyBody> {
    final SignActivity activity;
    final String email;
    final String name;
    final String facebookId;

    FacebookSocialCallback(SignActivity activity, String email, String name, String facebookId) {
        this.activity = activity;
        this.email = email;
        this.name = name;
        this.facebookId = facebookId;
    }

    @Override
    public final void onResponse(Call<EmptyBody> call, Response<EmptyBody> response) {
        if (response.isSuccessful()) {
            // The Facebook id is put in place of %s in the picture address. Locale.UK keeps this
            // formatting independent of the device locale.
            SignActivity.completeSignIn(activity, "fb", email, name, String.format(Locale.UK,
                    "http://graph.facebook.com/%s/picture?type=large", facebookId), false);
            SignActivity.finishSignIn(activity);
        } else {
            // A refused sign-in gives the buttons back.
            activity.cancelLogin();
        }
    }

    @Override
    public final void onFailure(Call<EmptyBody> call, Throwable t) {
        String caption = t == null ? "null" : t.getMessage();
        SignActivity.logMessage("LOGIN SOCIAL Facebook onFailure " + caption);

        // Other failures, such as a timeout, are only logged and leave the activity as it is.
        if (t instanceof UnknownHostException) {
            activity.showNetworkError();
        }
    }
}
