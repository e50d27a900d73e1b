// Stand-in for the Facebook SDK's com.facebook.login.LoginManager. Makes up no user: a run hands in
// the account to sign in with (setAccount); the login "activity" is an intent whose result the run
// delivers, and CallbackManager passes that result on here.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

public final class LoginManager {
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();
    private static JSONObject account;
    private AccessToken current;

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * The Facebook account ("id", "name", "email") the next login signs in with; null: none.
     */
    public static void setAccount(JSONObject account) {
        LoginManager.account = account;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        manager.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent("com.facebook.LOGIN")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }

    /**
     * Only drops this manager's token; the real one also clears the current AccessToken and
     * Profile.
     */
    public void logOut() {
        current = null;
    }

    @SuppressWarnings("unchecked")
    public void onResult(FacebookCallback callback, int resultCode) {
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
        } else if (account == null) {
            callback.onError(new FacebookException("No Facebook account"));
        } else {
            current = new AccessToken(account);
            callback.onSuccess(new LoginResult(current));
        }
    }
}
