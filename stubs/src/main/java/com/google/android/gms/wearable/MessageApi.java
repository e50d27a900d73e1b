// Stand-in for Google Play services' Wearable MessageApi: listeners per client and messages to a
// node, through the in-process hub (WearableHub).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class MessageApi {
    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public static final class SendMessageResult implements Result {
        private final Status status;

        SendMessageResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    MessageApi() {
    }

    /**
     * Listeners added here run on the sender's thread; Play services calls them on the main
     * thread.
     */
    public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
        WearableHub.addListener(client, listener);
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
        WearableHub.removeListener(client, listener);
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        return new PendingResult<>(WearableHub.send(client, nodeId, path, data));
    }
}
