// Stand-in for Google Play services' WearableListenerService: a Service that, while created, the
// in-process hub (WearableHub) tells of the messages to this node, data item changes and new peers.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service implements MessageApi.MessageListener, DataApi.DataListener {
    @Override
    public void onCreate() {
        super.onCreate();
        WearableHub.register(this);
    }

    @Override
    public void onDestroy() {
        WearableHub.unregister(this);
        super.onDestroy();
    }

    /**
     * Null here; Play services returns its listener binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onPeerConnected(Node peer) {
    }
}
