/*
 * Calls the static handleFailure of both account screens on a bare activity. An
 * UnknownHostException must toast the networkError string, and any other IOException must toast
 * its own message.
 */
package com.obvirix.snapclap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.UnknownHostException;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    @Test
    public void failureShowsNetworkErrorForUnknownHostElseItsMessage() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        LoginActivity.handleFailure(activity, new UnknownHostException("nohost"));
        assertEquals(activity.getString(R.string.networkError), ShadowToast.getTextOfLatestToast());
        // RegisterActivity is used here so both screens' handlers are covered.
        RegisterActivity.handleFailure(activity, new IOException("timeout"));
        assertEquals("timeout", ShadowToast.getTextOfLatestToast());
    }
}
