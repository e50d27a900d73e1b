/*
 * Runs the sign-in screen: Google sign-in through a GoogleApiClient, Facebook through
 * LoginManager, and a button that opens the email form. A Google or Facebook tap disables all
 * three buttons and starts that provider's flow. Both results arrive in onActivityResult: Google's
 * by request code, Facebook's through the CallbackManager to FacebookLoginListener. Each is then
 * sent to the account server's social login. completeSignIn stores the user for the camera screen
 * and finishSignIn moves on to its tutorial. showNetworkError, cancelLogin and finishGoogleSignOut
 * turn the buttons back on.
 */
package com.obvirix.snapclap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;

/**
 * The sign screen: Google and Facebook sign-in, and the email form its action asks for ("Register":
 * RegisterActivity, else LoginActivity). The LOGOUT action drops the stored login first.
 */
public class SignActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * This request code is how onActivityResult tells the Google result apart from Facebook's.
     */
    private static final int GOOGLE_SIGN_IN = 9001;
    GoogleApiClient googleApiClient;
    private CallbackManager callbackManager;
    /**
     * Holds the Google, Facebook and email buttons, in the order of the ids array in onCreate;
     * setButtonsEnabled toggles all three together.
     */
    private final View[] buttons = new View[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        // Set before the ping below, so SnapClapAuthInterceptor already adds the X-Device-Id
        // header to it and to every later request.
        SnapClapAuthInterceptor.deviceId = AcraApplication.getAndroidId(this);
        final int[] ids = {R.id.btnGoogle, R.id.btnFacebook, R.id.btnEmail};
        for (int i = 0; i < ids.length; i++) {
            buttons[i] = findViewById(ids[i]);
            buttons[i].setOnClickListener(this);
        }
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        googleApiClient = new GoogleApiClient.Builder(this).addApi(Auth.GOOGLE_SIGN_IN_API, options).build();
        googleApiClient.connect();
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginListener(this));
        // On logout, the logged-in flag is set to false and the stored user details are removed
        // before both providers sign out. The buttons stay disabled while the Google sign-out runs
        // and SignResultCallback gets its result.
        if ("com.example.snapclap.LOGOUT".equals(getIntent().getAction())) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(CameraScreenActivity.prefKeys[12], false)
                    .remove("authMethod").remove("id").remove("name").remove("initials").remove("photoUrl").apply();
            LoginManager.getInstance().logOut();
            setButtonsEnabled(false);
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new SignResultCallback(this));
        }
        AcraApplication.getSnapClapApi().ping().enqueue(new NetworkErrorCallback(this));
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // The email button only opens a form and starts no request, so it leaves the buttons
        // enabled. A "Register" action opens the registration form; any other action opens the
        // login form.
        if (id == R.id.btnEmail) {
            startActivity(new Intent(this, "Register".equals(getIntent().getAction()) ? RegisterActivity.class : LoginActivity.class));
            return;
        }
        // The buttons stay disabled until a result comes back, so a second provider flow cannot
        // start alongside the first.
        setButtonsEnabled(false);
        if (id == R.id.btnGoogle) {
            startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), GOOGLE_SIGN_IN);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code other than Google's is passed to the Facebook CallbackManager, which
        // reports to the FacebookLoginListener registered in onCreate.
        if (requestCode != GOOGLE_SIGN_IN) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            return;
        }
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        GoogleSignInAccount account = result == null ? null : result.getSignInAccount();
        // A null result, a failed sign-in or a missing account all count as a cancelled login,
        // which only re-enables the buttons.
        if (result == null || !result.isSuccess() || account == null) {
            cancelLogin();
            return;
        }
        // An account may have no photo. The URL then reaches GoogleLoginCallback as null, and it
        // is never sent to the server.
        Uri photo = account.getPhotoUrl();
        AcraApplication.getSnapClapApi().socialLogin("google", account.getId(), account.getDisplayName(), account.getEmail())
                .enqueue(new GoogleLoginCallback(this, account.getId(), account.getDisplayName(), photo == null ? null : photo.toString()));
    }

    private void setButtonsEnabled(boolean enabled) {
        for (View button : buttons) {
            button.setEnabled(enabled);
        }
    }

    final void showNetworkError() {
        setButtonsEnabled(true);
        Toast.makeText(this, R.string.networkError, Toast.LENGTH_LONG).show();
    }

    final void cancelLogin() {
        setButtonsEnabled(true);
    }

    final void finishGoogleSignOut() {
        logMessage("Google signed out");
        setButtonsEnabled(true);
    }

    /**
     * Stores the login the camera screen reads: the logged-in flag, the method and the user's
     * details, with the initials of the name's first two words.
     */
    static void completeSignIn(Context context, String authMethod, String id, String name, String photoUrl, boolean tutorialDone) {
        StringBuilder initials = new StringBuilder();
        // Example: the name "  ada lovelace byron " trims and splits into three words, giving
        // "AL", because at most two letters are kept. A null or blank name leaves only an empty
        // word, so the stored initials are empty.
        for (String word : (name == null ? "" : name).trim().split("\\s+")) {
            if (!word.isEmpty() && initials.length() < 2) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(CameraScreenActivity.prefKeys[12], true)
                .putBoolean(CameraScreenActivity.prefKeys[13], tutorialDone).putString("authMethod", authMethod)
                .putString("id", id).putString("name", name).putString("initials", initials.toString())
                .putString("photoUrl", photoUrl).apply();
    }

    /**
     * The tutorial intent is started before this screen finishes, so Back from the camera screen
     * does not return to signing in.
     */
    static void finishSignIn(Activity activity) {
        activity.startActivity(CameraScreenActivity.tutorialIntent(activity));
        activity.finish();
    }

    /**
     * Sends the Facebook account to the server's social login. FacebookSocialCallback gets the
     * email, name and id for handling the reply.
     */
    static void loginWithFacebook(SignActivity activity, String id, String name, String email) {
        AcraApplication.getSnapClapApi().socialLogin("facebook", id, name, email)
                .enqueue(new FacebookSocialCallback(activity, email, name, id));
    }

    static void logMessage(String msg) {
        Log.v("SignActivity", msg);
    }

    static void logException(String msg, Exception e) {
        Log.e("SignActivity", msg, e);
    }
}
