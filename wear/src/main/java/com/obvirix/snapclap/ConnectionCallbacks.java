package com.obvirix.snapclap;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

/**
 * On connect the message listener is added and the connected nodes are asked for; the first node
 * is the phone: as in onStart, the preview runs and the phone is sent "start" and "R".
 */
final class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks, ResultCallback {
    final MainWearActivity activity;

    ConnectionCallbacks(MainWearActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConnected(Bundle bundle) {
        MainWearActivity.log("onConnected: " + bundle);
        // The retry count is reset on success, so a later failure gets its full three retries
        // again.
        activity.connecting = false;
        activity.retryCount = 0;
        Wearable.MessageApi.addListener(activity.apiClient, activity.messageListener);
        Wearable.NodeApi.getConnectedNodes(activity.apiClient).setResultCallback(this);
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        MainWearActivity.log("onConnectionSuspended: " + cause);
    }

    @Override
    public final void onResult(Result result) {
        // The cast holds only because this object is registered solely for getConnectedNodes
        // results.
        final List<Node> nodes = ((NodeApi.GetConnectedNodesResult) result).getNodes();
        MainWearActivity.log("phone nodes: " + nodes.size());
        // With no node, phoneNode keeps its old value and sendToPhone keeps only logging until a
        // later connect finds one.
        if (!nodes.isEmpty()) {
            activity.phoneNode = nodes.get(0);
            MainWearActivity.previewRunning = true;
            activity.sendToPhone("start");
            activity.sendToPhone("R");
        }
    }
}
