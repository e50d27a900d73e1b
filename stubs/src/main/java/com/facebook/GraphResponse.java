// Stand-in for the Facebook SDK's com.facebook.GraphResponse: the reply of a Graph request.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    @Override
    public String toString() {
        return "{Response: " + object + "}";
    }
}
