/*
 * Calls the sign activity's finishGoogleSignOut when the awaited Google result arrives, without
 * looking at its status.
 */
package com.obvirix.snapclap;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

final class SignResultCallback implements ResultCallback {
    final SignActivity activity;

    SignResultCallback(SignActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(Result status) {
        activity.finishGoogleSignOut();
    }
}
