/*
 * Handles the server reply to an email login from the login activity. A success records the
 * sign-in, opens the tutorial screen and finishes the login activity. A missing body or a network
 * failure re-enables the submit button so the user can try again.
 */
package com.obvirix.snapclap;

import com.obvirix.snapclap.data.EmptyBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class EmailLoginCallback implements Callback<EmptyBody> {
    final LoginActivity activity;
    final String email;

    EmailLoginCallback(LoginActivity activity, String email) {
        this.activity = activity;
        this.email = email;
    }

    @Override
    public final void onResponse(Call<EmptyBody> call, Response<EmptyBody> response) {
        LoginActivity.logMessage("LOGIN EMAIL onResponse OK " + response.raw());
        LoginActivity.logMessage("LOGIN EMAIL onResponse headers " + response.headers());
        EmptyBody data = response.body();
        // A response without a body never counts as a success, whatever its status code. It only
        // gives the button back.
        if (data == null) {
            activity.submitButton.setEnabled(true);
            return;
        }
        if (response.isSuccessful()) {
            SignActivity.completeSignIn(activity, "email", "", email, null, false);
            activity.startActivity(CameraScreenActivity.tutorialIntent(activity));
            activity.finish();
        }
    }

    @Override
    public final void onFailure(Call<EmptyBody> call, Throwable t) {
        activity.submitButton.setEnabled(true);
        LoginActivity.logMessage("LOGIN EMAIL onFailure " + t.getMessage());
        LoginActivity.handleFailure(activity, t);
    }
}
