package com.obvirix.snapclap;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;

import java.util.List;

/**
 * Handles the connected-nodes query. It resets and refreshes the photo count sent to the wearable,
 * stores the first connected node on the application (or null when there is none), and sends a
 * series of status messages once a node is found.
 */
final class WearableNodeCallback implements ResultCallback {

    final GoogleConnectionCallbacks owner;

    WearableNodeCallback(final GoogleConnectionCallbacks owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(final Result result) {
        final NodeApi.GetConnectedNodesResult nodesResult = (NodeApi.GetConnectedNodesResult) result;
        // A null result or node list is treated as zero nodes.
        final List<Node> nodes = (null == nodesResult) ? null : nodesResult.getNodes();

        final int count = (null == nodes) ? 0 : nodes.size();
        AcraApplication.logVerbose("findWearableNode COUNT = ".concat(Integer.toString(count)));

        // The count is sent as 0 and then refreshed whether or not a node was found.
        owner.app.sendPhotoCount(0);
        owner.app.refreshPhotoCount();

        // Save the first node in the application class
        owner.app.wearNode = (0 == count) ? null : nodes.get(0);

        // A device is connected
        if (null != owner.app.wearNode) {
            final Node node = owner.app.wearNode;
            AcraApplication.logVerbose(
                    "Found wearable: name=" + node.getDisplayName() +
                    ", id=" + node.getId());
            owner.app.showMessage("N");
            owner.app.showMessage("F");
            owner.app.showMessage("A");
            owner.app.showMessage("Ready");
            // The stored node reference stays valid after the result's list is cleared.
            nodes.clear();
        }
    }
}
