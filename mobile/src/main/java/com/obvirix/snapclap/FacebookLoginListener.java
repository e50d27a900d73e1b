/*
 * Receives the outcome of a Facebook login for the sign activity. A success starts an asynchronous
 * profile request, and its reply goes to FacebookGraphCallback. A cancel calls the activity's
 * cancelLogin. An error is logged, and shows the network error only when its message starts with
 * CONNECTION_FAILURE.
 */
package com.obvirix.snapclap;

import android.os.Bundle;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;

final class FacebookLoginListener implements FacebookCallback<LoginResult> {
    final SignActivity activity;

    FacebookLoginListener(SignActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(LoginResult loginResult) {
        try {
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                    new FacebookGraphCallback(this));
            Bundle parameters = new Bundle();
            // The fields asked for are exactly the three that FacebookGraphCallback reads. Asking
            // for fewer would make its getString calls throw.
            parameters.putString("fields", "id,name,email");
            request.setParameters(parameters);
            request.executeAsync();
        } catch (FacebookException e) {
            SignActivity.logException("FB graph request fail", e);
        }
    }

    @Override
    public final void onCancel() {
        SignActivity.logMessage("FB Cancel");
        activity.cancelLogin();
    }

    @Override
    public final void onError(FacebookException exception) {
        SignActivity.logException("FB login fail", exception);
        // A null exception, or one without a message, is only logged.
        String exceptionMessage = exception == null ? null : exception.getMessage();
        if (exceptionMessage != null && exceptionMessage.startsWith("CONNECTION_FAILURE")) {
            activity.showNetworkError();
        }
    }
}
