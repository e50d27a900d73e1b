/*
 * Runs when the Google API client connects. It registers the wear message listener, may start the
 * camera screen, asks for the connected wear nodes with the answer going to WearableNodeCallback,
 * and clears the stored wear state. A suspension is only logged.
 */
package com.obvirix.snapclap;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

final class GoogleConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
    final AcraApplication app;

    GoogleConnectionCallbacks(AcraApplication app) {
        this.app = app;
    }

    @Override
    public final void onConnected(Bundle bundle) {
        AcraApplication.logVerbose("onConnected: " + bundle);
        // The listener is added again on every connect. ConnectionFailedListener removes it on a
        // failure that cannot be resolved.
        Wearable.MessageApi.addListener(app.apiClient, app.messageListener);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        if (CameraScreenActivity.class.getName()
                .equals(am.getRunningTasks(1).get(0).topActivity.getPackageName())) {
            // NEW_TASK is required because the activity is started from the application context.
            app.startActivity(new Intent(app, CameraScreenActivity.class).setFlags(Intent
                    .FLAG_ACTIVITY_NEW_TASK));
        }
        Wearable.NodeApi.getConnectedNodes(app.apiClient).setResultCallback(new WearableNodeCallback
                (this));
        // The clearing runs as soon as the node request is sent, before its callback has delivered
        // a result.
        AcraApplication.clearWearState(app);
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        AcraApplication.logVerbose("onConnectionSuspended: " + cause);
    }
}
