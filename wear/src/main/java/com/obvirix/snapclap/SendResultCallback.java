package com.obvirix.snapclap;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

/**
 * Only logs the status of a message sent to the phone.
 */
final class SendResultCallback implements ResultCallback {
    final MainWearActivity activity;

    SendResultCallback(MainWearActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(Result result) {
        // Success and failure are logged the same way. Nothing is retried.
        MainWearActivity.log("sendMessage status: " + result.getStatus());
    }
}
