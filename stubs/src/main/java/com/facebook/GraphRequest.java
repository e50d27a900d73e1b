// Stand-in for the Facebook SDK's com.facebook.GraphRequest. The "me" request answers with the
// requested fields of the account the token holds; executeAsync() answers at once, on the caller's thread.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    private Bundle parameters;
    final AccessToken token;
    final GraphJSONObjectCallback callback;

    GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        if (token == null) {
            throw new FacebookException("No access token");
        }
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        JSONObject me = new JSONObject();
        // Only the fields parameter is read; any other parameter set on the request is ignored,
        // unlike the SDK.
        String fields = parameters == null ? null : parameters.getString("fields");
        try {
            for (String field : fields == null ? new String[]{"id", "name"} : fields.split(",")) {
                if (token.account.has(field)) {
                    me.put(field, token.account.get(field));
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        callback.onCompleted(me, new GraphResponse(me));
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
