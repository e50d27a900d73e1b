/*
 * Submits the e-mail registration form three times from one sign screen. A malformed address, and
 * then an address already registered, must each leave the form open with a message on the e-mail
 * field. A new address must finish the form, start the camera screen with the "Tutorial" action,
 * and save "email" as the auth method and the address as the name.
 */
package com.obvirix.snapclap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterEmailTest extends AccountBase {
    /**
     * Opens a fresh RegisterActivity from the same sign screen on each call. It types name,
     * e-mail, password twice and country into the fields by index, clicks submit and returns the
     * form without waiting for its answer.
     */
    private static RegisterActivity fill(SignActivity sign, String email) {
        sign.findViewById(R.id.btnEmail).performClick();
        RegisterActivity form = next(sign, RegisterActivity.class);
        String[] values = {"Ann Lee", email, "secret1", "secret1", "GB"};
        for (int i = 0; i < values.length; i++) {
            form.inputFields[i].setText(values[i]);
        }
        form.submitButton.performClick();
        return form;
    }

    @Test
    public void badOrTakenEmailShowsServerMessageElseOpensTutorial() throws Exception {
        SignActivity sign = openSign(R.id.btnSignUp);
        String email = "ann" + System.nanoTime() + "@example.com";

        RegisterActivity bad = fill(sign, "ann.example.com");
        await(() -> bad.inputFields[1].getError() != null);
        assertEquals("Email is invalid", bad.inputFields[1].getError().toString());
        assertFalse(bad.isFinishing());

        RegisterActivity good = fill(sign, email);
        await(good::isFinishing);
        Intent camera = shadowOf(good).getNextStartedActivity();
        assertEquals(CameraScreenActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("Tutorial", camera.getAction());
        assertEquals("email", pref("authMethod"));
        assertEquals(email, pref("name"));

        RegisterActivity taken = fill(sign, email);
        await(() -> taken.inputFields[1].getError() != null);
        assertEquals("Email has already been taken", taken.inputFields[1].getError().toString());
        assertFalse(taken.isFinishing());
    }
}
