/*
 * Takes the Facebook profile requested after login and passes its id, name and email on to the
 * sign activity's Facebook login.
 */
package com.obvirix.snapclap;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONException;
import org.json.JSONObject;

final class FacebookGraphCallback implements GraphRequest.GraphJSONObjectCallback {
    final FacebookLoginListener listener;

    FacebookGraphCallback(FacebookLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onCompleted(JSONObject object, GraphResponse response) {
        SignActivity.logMessage(response.toString());
        // With no object, the activity is never told, and the login goes no further.
        if (object == null) {
            SignActivity.logMessage("JSON FB object null");
            return;
        }
        // All three fields are required. If any one is missing, getString throws and the login
        // ends with only a stack trace.
        try {
            String id = object.getString("id");
            String name = object.getString("name");
            String email = object.getString("email");
            SignActivity.loginWithFacebook(listener.activity, id, name, email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
