// Stand-in for the Facebook SDK's com.facebook.CallbackManager: hands the login activity's result
// to the callback registered with LoginManager.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public class CallbackManager {
    public FacebookCallback callback;

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || callback == null) {
            return false;
        }
        LoginManager.getInstance().onResult(callback, resultCode);
        return true;
    }

    public static final class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
