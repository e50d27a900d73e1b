// Stand-in for Google Play services' Wearable NodeApi: the connected nodes are the peers a run
// added to the in-process hub (WearableHub.addPeer).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class NodeApi {
    public static final class GetConnectedNodesResult implements Result {
        private final List<Node> nodes;

        GetConnectedNodesResult(List<Node> nodes) {
            this.nodes = nodes;
        }

        @Override
        public Status getStatus() {
            return new Status(Status.SUCCESS);
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }

    NodeApi() {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<>(new GetConnectedNodesResult(WearableHub.peers()));
    }
}
