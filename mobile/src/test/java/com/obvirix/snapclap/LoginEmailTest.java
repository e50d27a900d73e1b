/*
 * Registers an account straight through the API, then drives the e-mail login screen from the sign
 * screen. The submit button must stay off for a bad e-mail or a short password. A wrong password
 * and an unreachable server must each hand the button back with the screen still open. The right
 * password must finish the screen, start the "Tutorial" action and save the e-mail as the name
 * pref.
 */
package com.obvirix.snapclap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obvirix.snapclap.data.RegistrationRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginEmailTest extends AccountBase {
    @Test
    public void loginRefusesWrongPasswordAndNoHostThenOpensTutorial() throws Exception {
        SignActivity sign = openSign(R.id.btnLogIn);
        sign.findViewById(R.id.btnEmail).performClick();
        LoginActivity login = next(sign, LoginActivity.class);
        // The nanoTime suffix gives an address that no earlier run has registered.
        String email = "bo" + System.nanoTime() + "@example.com";
        AcraApplication.getSnapClapApi().register(new RegistrationRequest(email, "secret1", "secret1", "bo", "GB")).execute();

        login.inputFields[0].setText("bo");
        login.inputFields[1].setText("secret1");
        assertFalse(login.submitButton.isEnabled());
        login.inputFields[0].setText(email);
        // With a valid e-mail, five password characters keep the button off, while the six of
        // "wrong1" turn it on.
        login.inputFields[1].setText("secre");
        assertFalse(login.submitButton.isEnabled());
        login.inputFields[1].setText("wrong1");
        assertTrue(login.submitButton.isEnabled());

        login.submitButton.performClick();
        // A click disables the button until the answer comes back, so its return to enabled marks
        // the end of the request.
        assertFalse(login.submitButton.isEnabled());
        await(login.submitButton::isEnabled);
        assertFalse(login.isFinishing());

        login.findViewById(R.id.btnResetPassword).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.reactivationEmailSent), ShadowToast.getTextOfLatestToast());

        // .invalid is a reserved top-level domain that never resolves, so this click must end in
        // the network-error toast.
        useServer("http://nohost.invalid");
        login.submitButton.performClick();
        await(login.submitButton::isEnabled);
        assertEquals(login.getString(R.string.networkError), ShadowToast.getTextOfLatestToast());

        useServer(serverUrl);
        login.inputFields[1].setText("secret1");
        login.submitButton.performClick();
        await(login::isFinishing);
        assertEquals("Tutorial", shadowOf(login).getNextStartedActivity().getAction());
        assertEquals(email, pref("name"));
    }
}
