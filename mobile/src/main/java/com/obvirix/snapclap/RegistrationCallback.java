/*
 * Handles the server reply to a registration. A missing body, or an error with code "400",
 * re-enables submit and leaves the user on the form. A successful response records an email
 * sign-in, opens the tutorial and finishes the activity. A failure goes to the activity's failure
 * handler.
 */
package com.obvirix.snapclap;

import com.obvirix.snapclap.data.ErrorResponse;
import com.obvirix.snapclap.data.RegistrationStatus;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class RegistrationCallback implements Callback<RegistrationStatus> {
    final RegisterActivity activity;
    final String email;
    final String password;

    RegistrationCallback(RegisterActivity activity, String email, String password) {
        this.activity = activity;
        this.email = email;
        this.password = password;
    }

    @Override
    public final void onResponse(Call<RegistrationStatus> call, Response<RegistrationStatus> response) {
        RegistrationStatus data = response.body();
        // Retrofit gives no parsed body for a non-successful status, so such replies just give the
        // button back.
        if (data == null) {
            activity.submitButton.setEnabled(true);
            return;
        }
        ErrorResponse error = data.error;
        // An error code of "400" puts the first email message of the first error group on field 1 and
        // leaves the user on the form.
        if (error != null && "400".equals(error.code)) {
            List<String> list = error.errors.get(0).email;
            if (list != null && !list.isEmpty()) {
                activity.inputFields[1].setError(list.get(0));
            }
            activity.submitButton.setEnabled(true);
            return;
        }
        if (response.isSuccessful()) {
            SignActivity.completeSignIn(activity, "email", email, email, null, false);
            activity.startActivity(CameraScreenActivity.tutorialIntent(activity));
            activity.finish();
        }
    }

    @Override
    public final void onFailure(Call<RegistrationStatus> call, Throwable e) {
        RegisterActivity.logMessage("onFailure REGISTRATION STATUS");
        RegisterActivity.handleFailure(activity, e);
        // The button is re-enabled only after the failure handler has run, so the user can
        // resubmit.
        activity.submitButton.setEnabled(true);
    }
}
