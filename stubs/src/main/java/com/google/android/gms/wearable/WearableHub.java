/*
 * Stand-in for the Wearable data layer of Google Play services: one in-process hub per process,
 * whose local node (id LOCAL_ID) is this device. Wearable.NodeApi, MessageApi and DataApi,
 * WearableListenerService and GoogleApiClient work through it.
 *
 * What the app gets:
 * - NodeApi.getConnectedNodes answers the peers a run added (a new list each time).
 * - MessageApi.addListener/removeListener keep message listeners per client; disconnect() drops
 *   the client's listeners. MessageApi.sendMessage to a peer records the message at that peer; to
 *   LOCAL_ID it is delivered like a message from a peer; with the client not connected or an unknown
 *   node, the result's status is TARGET_NODE_NOT_CONNECTED. await() returns the result at once.
 * - DataApi.putDataItem stores the item under its path (uri wear://<node id><path>) and tells the
 *   created WearableListenerServices, on the calling thread.
 * - A WearableListenerService is registered from onCreate to onDestroy (build it with Robolectric).
 * - GoogleApiClient.connect() connects at once and posts onConnected (or onConnectionFailed) to the
 *   main looper; ResultCallbacks are posted to the main looper too: run it to see them.
 *
 * Test/run API:
 * - addPeer(String id): adds a peer node with that id and display name (created services get
 *   onPeerConnected); returns its Peer:
 *   - Peer.received(): the MessageEvents sent to it so far; Peer.texts(): their data as UTF-8 text.
 *   - Peer.awaitCount(n, timeoutMs): waits until at least n messages reached it (senders may be
 *     background threads); false on timeout.
 *   - Peer.send(path, bytes): as that node, sends a message to this node: every message listener
 *     added and every created WearableListenerService gets it, on the calling thread.
 *   - Peer.putDataItem(path, DataMap): as that node, puts a data item (a copy of the map): stored,
 *     and the created services are told, on the calling thread.
 * - dataItem(String path): the DataMap of the item last put at that path by any node, or null.
 * - setConnectionFailure(ConnectionResult): while set (not null), connect attempts fail with it.
 * - awaitConnects(client, n, timeoutMs): waits until that client made at least n connect attempts
 *   (the app connects on threads of its own); then run the main looper for the callbacks.
 * - reset(): forgets peers, listeners, services, items, attempts and the failure. Statics outlive
 *   a Robolectric test: call it before each test.
 * connectionFailure(), connectAttempted() and forget() are for GoogleApiClient.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WearableHub {
    public static final String LOCAL_ID = "local";
    public static final int TARGET_NODE_NOT_CONNECTED = 4000;

    private static final List<Peer> peers = new ArrayList<>();
    private static final Map<GoogleApiClient, List<MessageApi.MessageListener>> messageListeners = new LinkedHashMap<>();
    private static final List<WearableListenerService> services = new ArrayList<>();
    private static final Map<String, DataItem> items = new HashMap<>();
    private static final Map<GoogleApiClient, Integer> attempts = new HashMap<>();
    private static ConnectionResult failure;

    private WearableHub() {
    }

    public static Peer addPeer(String id) {
        final Peer peer = new Peer(id);
        final List<WearableListenerService> told;
        synchronized (WearableHub.class) {
            peers.add(peer);
            told = new ArrayList<>(services);
        }
        for (WearableListenerService service : told) {
            service.onPeerConnected(peer);
        }
        return peer;
    }

    public static synchronized DataMap dataItem(String path) {
        final DataItem item = items.get(path);
        return item == null ? null : item.dataMap;
    }

    public static synchronized void setConnectionFailure(ConnectionResult result) {
        failure = result;
    }

    public static synchronized boolean awaitConnects(GoogleApiClient client, int count, long timeoutMs) {
        final long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (attempts.getOrDefault(client, 0) < count) {
                final long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                WearableHub.class.wait(left);
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static synchronized void reset() {
        peers.clear();
        messageListeners.clear();
        services.clear();
        items.clear();
        attempts.clear();
        failure = null;
    }

    public static synchronized ConnectionResult connectionFailure() {
        return failure;
    }

    public static synchronized void connectAttempted(GoogleApiClient client) {
        attempts.merge(client, 1, Integer::sum);
        WearableHub.class.notifyAll();
    }

    public static synchronized void forget(GoogleApiClient client) {
        messageListeners.remove(client);
    }

    static synchronized void addListener(GoogleApiClient client, MessageApi.MessageListener listener) {
        final List<MessageApi.MessageListener> list = messageListeners.computeIfAbsent(client, c -> new ArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    static synchronized void removeListener(GoogleApiClient client, MessageApi.MessageListener listener) {
        final List<MessageApi.MessageListener> list = messageListeners.get(client);
        if (list != null) {
            list.remove(listener);
        }
    }

    static synchronized void register(WearableListenerService service) {
        services.add(service);
    }

    static synchronized void unregister(WearableListenerService service) {
        services.remove(service);
    }

    static synchronized List<Node> peers() {
        return new ArrayList<>(peers);
    }

    static MessageApi.SendMessageResult send(GoogleApiClient client, String nodeId, String path, byte[] data) {
        Peer peer = null;
        synchronized (WearableHub.class) {
            for (Peer p : peers) {
                if (p.id.equals(nodeId)) {
                    peer = p;
                }
            }
        }
        final MessageEvent event = new MessageEvent(path, data);
        if (client.isConnected() && LOCAL_ID.equals(nodeId)) {
            deliver(event);
        } else if (client.isConnected() && peer != null) {
            peer.receive(event);
        } else {
            return new MessageApi.SendMessageResult(new Status(TARGET_NODE_NOT_CONNECTED));
        }
        return new MessageApi.SendMessageResult(new Status(Status.SUCCESS));
    }

    static void deliver(MessageEvent event) {
        final List<MessageApi.MessageListener> told = new ArrayList<>();
        synchronized (WearableHub.class) {
            for (List<MessageApi.MessageListener> list : messageListeners.values()) {
                told.addAll(list);
            }
            told.addAll(services);
        }
        // Listeners and services are called on the sender's thread here, unlike Play services,
        // which calls a WearableListenerService on a background thread.
        for (MessageApi.MessageListener listener : told) {
            listener.onMessageReceived(event);
        }
    }

    static void putData(String nodeId, String path, DataMap dataMap) {
        final DataItem item = new DataItem(Uri.parse("wear://" + nodeId + path), dataMap);
        final List<WearableListenerService> told;
        synchronized (WearableHub.class) {
            items.put(path, item);
            told = new ArrayList<>(services);
        }
        // Services hear of the change on the putting thread here; Play services calls them on a
        // background thread.
        for (WearableListenerService service : told) {
            service.onDataChanged(new DataEventBuffer(Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
        }
    }

    public static final class Peer implements Node {
        private final String id;
        private final List<MessageEvent> received = new ArrayList<>();

        Peer(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return id;
        }

        public List<MessageEvent> received() {
            synchronized (received) {
                return new ArrayList<>(received);
            }
        }

        public List<String> texts() {
            final List<String> texts = new ArrayList<>();
            for (MessageEvent event : received()) {
                texts.add(new String(event.getData(), StandardCharsets.UTF_8));
            }
            return texts;
        }

        public boolean awaitCount(int count, long timeoutMs) {
            final long end = System.currentTimeMillis() + timeoutMs;
            synchronized (received) {
                try {
                    while (received.size() < count) {
                        final long left = end - System.currentTimeMillis();
                        if (left <= 0) {
                            return false;
                        }
                        received.wait(left);
                    }
                    return true;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }

        public void send(String path, byte[] data) {
            deliver(new MessageEvent(path, data));
        }

        public void putDataItem(String path, DataMap dataMap) {
            putData(id, path, new DataMap(dataMap));
        }

        void receive(MessageEvent event) {
            synchronized (received) {
                received.add(event);
                received.notifyAll();
            }
        }
    }
}
