/*
 * Handles a failed Google API client connection for the application. While no attempt is already
 * in progress, a failure that has a resolution is handed to the camera activity with request code
 * 1000. Any other failure clears the wear state, removes the message listener and shows "Block".
 */
package com.obvirix.snapclap;

import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

final class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
    final AcraApplication app;

    ConnectionFailedListener(AcraApplication app) {
        this.app = app;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        AcraApplication.logVerbose("onConnectionFailed: " + connectionResult);
        AcraApplication.logVerbose("onConnectionFailedBool: " + connectionResult.isSuccess());
        // The connecting flag is set before a resolution starts. Every later failure is then
        // ignored until something clears the flag.
        if (!app.connecting) {
            if (connectionResult.hasResolution() && app.cameraActivity != null) {
                try {
                    app.connecting = true;
                    connectionResult.startResolutionForResult(app.cameraActivity, 1000);
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution intent cannot be sent, the flag is cleared first so that
                    // the failure from the fresh connect attempt is handled again.
                    app.connecting = false;
                    app.connectGoogleApi();
                }
            } else {
                AcraApplication.logVerbose("Connection to Google API client has failed");
                app.connecting = false;
                AcraApplication.clearWearState(app);
                Wearable.MessageApi.removeListener(app.apiClient, app.messageListener);
                app.showMessage("Block");
            }
        }
    }
}
