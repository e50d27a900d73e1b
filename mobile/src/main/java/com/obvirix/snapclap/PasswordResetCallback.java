/*
 * Handles the reply to a password reset request. A successful response shows a long toast saying
 * the email was sent, and an unsuccessful one shows nothing. A failure is logged and passed to the
 * login activity's failure handler.
 */
package com.obvirix.snapclap;

import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class PasswordResetCallback implements Callback<Object> {
    final LoginActivity activity;

    PasswordResetCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResponse(Call<Object> call, Response<Object> response) {
        if (response.isSuccessful()) {
            Toast.makeText(activity, R.string.reactivationEmailSent, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onFailure(Call<Object> call, Throwable t) {
        LoginActivity.logMessage("LOGIN RESET PASSWORD onFailure " + t.getMessage());
        LoginActivity.handleFailure(activity, t);
    }
}
