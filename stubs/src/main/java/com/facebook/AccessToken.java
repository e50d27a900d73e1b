// Stand-in for the Facebook SDK's com.facebook.AccessToken: holds the account the run signed in
// with (handed in through LoginManager.setAccount), which the "me" Graph request reads.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    final JSONObject account;

    public AccessToken(JSONObject account) {
        this.account = account;
    }
}
