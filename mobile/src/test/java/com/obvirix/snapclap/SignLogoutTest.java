package com.obvirix.snapclap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignLogoutTest extends AccountBase
{
	@Test
	public void userPanelShowsLoginAndLogoutClearsIt() throws Exception
	{
		shadowOf((Application) app()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		SignActivity.completeSignIn(app(), "email", "", "Cy Dee", null, true);
		Activity camera = launch();
		((CompoundButton) camera.findViewById(R.id.userBtn)).setChecked(true);
		assertEquals("Cy Dee", ((TextView) camera.findViewById(R.id.userName)).getText().toString());
		assertEquals("CD", ((TextView) camera.findViewById(R.id.userAvatarText)).getText().toString());

		camera.findViewById(R.id.logout).performClick();
		SignActivity sign = next(camera, SignActivity.class);
		assertEquals("com.example.snapclap.LOGOUT", sign.getIntent().getAction());
		assertNull(pref("authMethod"));
		next(launch(), TabbedActivity.class);
	}
}
