/*
 * Handles a failed connection of the watch's API client by clearing the activity's connecting flag
 * and, while retryCount is below 3, counting one more try and calling connectApiClient again.
 */
package com.obvirix.snapclap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * A failed connection is retried a few times, counted in the activity's retryCount.
 */
final class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
    final MainWearActivity activity;

    ConnectionFailedListener(MainWearActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        MainWearActivity.log("onConnectionFailed: " + connectionResult);
        activity.connecting = false;
        // Counts 0, 1 and 2 pass, so three retries follow a run of failures;
        // ConnectionCallbacks.onConnected sets the count back to 0.
        if (activity.retryCount < 3) {
            activity.retryCount++;
            activity.connectApiClient();
        }
    }
}
