/*
 * Signs in through the Google and Facebook buttons of the sign screen, answering each provider's
 * sign-in activity through Robolectric's shadow of the sign screen. The account that comes back is
 * the one set beforehand on GoogleSignInApi or LoginManager. After a successful sign-in the screen
 * finishes, starts the "Tutorial" action and stores the auth method and name, plus the photo URL
 * for Google.
 */
package com.obvirix.snapclap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignSocialTest extends AccountBase {
    /** Presses the button, cancels the sign-in, then lets it through and waits for the camera screen. */
    private static void signIn(SignActivity sign, int button) throws Exception {
        View view = sign.findViewById(button);
        view.performClick();
        // The button stays disabled while the sign-in activity is open; a cancelled result must
        // enable it again and keep the screen open.
        assertFalse(view.isEnabled());
        Intent request = shadowOf(sign).getNextStartedActivityForResult().intent;
        shadowOf(sign).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(view.isEnabled());
        assertFalse(sign.isFinishing());

        view.performClick();
        shadowOf(sign).receiveResult(shadowOf(sign).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        await(sign::isFinishing);
        assertEquals("Tutorial", shadowOf(sign).getNextStartedActivity().getAction());
    }

    @Test
    public void googleSignInEndsInSocialLoginAndCameraScreen() throws Exception {
        // The photo URL sits under the test server's address and must be stored unchanged as
        // photoUrl.
        Uri photo = Uri.parse(serverUrl + "/avatar/g1.png");
        SignActivity sign = openSign(R.id.btnLogIn);
        // a sign-in the server refuses (it has no email) gives the button back
        GoogleSignInApi.setAccount(new GoogleSignInAccount("g1", "Ada Lovelace", null, photo));
        View google = sign.findViewById(R.id.btnGoogle);
        google.performClick();
        shadowOf(sign).receiveResult(shadowOf(sign).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        await(google::isEnabled);
        assertFalse(sign.isFinishing());

        GoogleSignInApi.setAccount(new GoogleSignInAccount("g1", "Ada Lovelace", "ada@example.com", photo));
        signIn(sign, R.id.btnGoogle);
        assertEquals("google", pref("authMethod"));
        assertEquals("Ada Lovelace", pref("name"));
        assertEquals(photo.toString(), pref("photoUrl"));
    }

    @Test
    public void facebookSignInEndsInSocialLoginAndCameraScreen() throws Exception {
        // The Facebook account is given as JSON with id, name and email; its auth method is saved
        // as "fb".
        LoginManager.setAccount(new JSONObject().put("id", "42").put("name", "Bo Ray").put("email", "bo@example.com"));
        signIn(openSign(R.id.btnSignUp), R.id.btnFacebook);
        assertEquals("fb", pref("authMethod"));
        assertEquals("Bo Ray", pref("name"));
    }
}
