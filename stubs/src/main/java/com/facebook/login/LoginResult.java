// Stand-in for the Facebook SDK's com.facebook.login.LoginResult; keeps the one-letter field a
// (the access token) the app reads.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {
    public final AccessToken a;

    LoginResult(AccessToken a) {
        this.a = a;
    }
}
