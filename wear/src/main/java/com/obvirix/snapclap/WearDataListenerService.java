/*
 * Background listener service for Wearable data-layer traffic. A "/dismiss" message cancels all of
 * the app's notifications. A changed data item at "/count" posts a notification titled with the
 * item's photos_count string, with an action that launches MainWearActivity. Its own
 * GoogleApiClient is connected in onCreate and disconnected in onDestroy, and onDataChanged waits
 * for that connection when needed.
 */
package com.obvirix.snapclap;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.Freezable;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class WearDataListenerService extends WearableListenerService {
    private GoogleApiClient apiClient;
    private BitmapFactory.Options decodeOptions;

    @Override
    public void onCreate() {
        Log.v("WearDataListenerService", "onCreate");
        super.onCreate();
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        apiClient.connect();

        decodeOptions = new BitmapFactory.Options();
        // Lets the system reclaim the decoded background's pixels, and gives decoding a 16 KB
        // scratch buffer shared by every decode that uses these options.
        decodeOptions.inPurgeable = true;
        decodeOptions.inTempStorage=new byte[16*1024];
    }

    @Override
    public void onDestroy() {
        Log.v("WearDataListenerService", "onDestroy");
        if (apiClient.isConnected() || apiClient.isConnecting()) {
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onPeerConnected(Node peer) {
        Log.v("WearDataListenerService", "onPeerConnected");
        super.onPeerConnected(peer);
        Log.v("WearDataListenerService", "Connected: name=" + peer.getDisplayName() + ", id=" + peer.getId());
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        final String path = messageEvent.getPath();
        if ("/dismiss".equals(path)){
            Log.v("WearDataListenerService", "DISMISSING NOTIFICATION");
            // Cancel all notifications
            NotificationManagerCompat.from(this).cancelAll();
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.v("WearDataListenerService", "onDataChanged ");
        final ArrayList events = new ArrayList();
        Iterator iterator = dataEvents.iterator();
        while (iterator.hasNext()) {
            // Each event is frozen into a standalone copy because the buffer is closed next, after
            // which its entries must not be used.
            events.add(((Freezable) iterator.next()).freeze());
        }
        dataEvents.close();
        // Uses the existing connection or blocks up to 10 seconds for one. If that fails, every
        // event in this batch is dropped with an error log. Blocking here relies on listener
        // callbacks running on a background thread.
        if (apiClient.isConnected() || apiClient.blockingConnect(10, TimeUnit.SECONDS).isSuccess()) {
            iterator = events.iterator();
            while (iterator.hasNext()) {
                final DataEvent event = (DataEvent) iterator.next();
                // Deleted items are ignored; only changed items are handled.
                if (event.getType() == DataEvent.TYPE_CHANGED) {
                    final Uri uri = event.getDataItem().getUri();
                    final String path = uri.getPath();
                    if ("/count".equals(path)) {
                        final NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

                        final String countKey = "photos_count";
                        Intent activityIntent = new Intent(this, MainWearActivity.class);
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for
                        // every count notification.
                        PendingIntent callActivity = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        final Notification.WearableExtender wearableExtender =
                                new Notification.WearableExtender()
                                .setBackground(BitmapFactory.decodeResource(getResources(), R.drawable.ic_snapclap_wear_bg, decodeOptions))
                                .addAction(new Notification.Action(R.drawable.ic_center, getString(R.string.launch), callActivity));
                        final Notification countNotification = new Notification.Builder(this)
                                .setSmallIcon(R.drawable.ic_snapclap)
                                .setContentTitle(DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getString(countKey))
                                .setLocalOnly(true)
                                .extend(wearableExtender)
                                .build();
                        // A fixed id means each new count replaces the previous notification
                        // instead of stacking.
                        final int countNotificationId = 100;
                        notificationManager.notify(countNotificationId, countNotification);
                        Log.v("WearDataListenerService", "Count NOTIFICATION END");
                    } else {
                        Log.d("WearDataListenerService", "Unrecognized path: " + path);
                    }
                }
            }
        }
        else
        {
            Log.e("WearDataListenerService", "DataLayerListenerService failed to connect to GoogleApiClient.");
        }

    }
}
