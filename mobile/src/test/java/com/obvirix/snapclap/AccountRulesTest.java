package com.obvirix.snapclap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.UnknownHostException;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest
{
	@Test
	public void completeSignInStoresWhatCameraScreenReads()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		SignActivity.completeSignIn(activity, "google", "g7", "ada  byron lovelace", "http://x/p.png", false);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(CameraScreenActivity.prefKeys[12], false));
		assertEquals("google", AccountBase.pref("authMethod"));
		assertEquals("AB", AccountBase.pref("initials"));
		assertEquals("http://x/p.png", AccountBase.pref("photoUrl"));
		SignActivity.completeSignIn(activity, "email", "", "cy@example.com", null, false);
		assertEquals("C", AccountBase.pref("initials"));
	}

	@Test
	public void failureShowsNetworkErrorForUnknownHostElseItsMessage()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		LoginActivity.handleFailure(activity, new UnknownHostException("nohost"));
		assertEquals(activity.getString(R.string.networkError), ShadowToast.getTextOfLatestToast());
		RegisterActivity.handleFailure(activity, new IOException("timeout"));
		assertEquals("timeout", ShadowToast.getTextOfLatestToast());
	}
}
