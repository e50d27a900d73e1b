package com.obvirix.snapclap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignLogoutTest extends CameraTestBase
{
	@Test
	public void userPanelShowsLoginAndLogoutClearsIt() throws Exception
	{
		AccountBase.serve();
		SignActivity.completeSignIn(app(), "email", "", "Cy Dee", null, true);
		CameraScreenActivity camera = start();
		((CompoundButton) camera.findViewById(R.id.userBtn)).setChecked(true);
		assertEquals("Cy Dee", ((TextView) camera.findViewById(R.id.userName)).getText().toString());
		assertEquals("CD", ((TextView) camera.findViewById(R.id.userAvatarText)).getText().toString());

		camera.findViewById(R.id.logout).performClick();
		SignActivity sign = AccountBase.next(camera, SignActivity.class);
		assertEquals("com.example.snapclap.LOGOUT", sign.getIntent().getAction());
		assertNull(AccountBase.pref("authMethod"));
		controller.pause();
		AccountBase.next(AccountBase.launch(), TabbedActivity.class);
	}
}
