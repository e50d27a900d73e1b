package com.obvirix.snapclap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.wearable.WearableHub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

/** The phone side of the watch link, from the app's start with a watch node in the data layer. */
@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest extends CameraTestBase
{
	WearableHub.Peer watch;

	@Before
	public void watch()
	{
		org.robolectric.shadows.ShadowLog.stream = System.out;
		WearableHub.reset();
		watch = WearableHub.addPeer("watch");
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app(), CameraScreenActivity.class);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
	}

	static AcraApplication acra()
	{
		return (AcraApplication) app();
	}

	/** The app starts, its client connects and finds the watch; "A" sends it the timer label. */
	void connect() throws Exception
	{
		start();
		await(() -> acra().wearNode != null && watch.texts().contains("4s"));
	}

	void send(String command)
	{
		watch.send("/action", command.getBytes());
	}

	void awaitText(String text) throws Exception
	{
		await(() -> watch.texts().contains(text));
	}

	@Test
	public void resumeConnectsAndFindsTheWatch() throws Exception
	{
		connect();
		assertEquals("watch", acra().wearNode.getId());
		assertEquals("0 photos", WearableHub.dataItem("/count").getString("photos_count"));
		// "Ready" checks the watch button, which tells the watch "start"
		assertTrue(activity.toggleButtons[4].isChecked());
		awaitText("start");
	}

	@Test
	public void watchCommandsDriveTheCameraScreen() throws Exception
	{
		connect();
		send("W");
		awaitText("6s");
		send("T");
		idleFor(100);
		assertTrue(state(CameraScreenActivity.IN_COUNTDOWN));
		send("I");
		assertFalse(state(CameraScreenActivity.IN_COUNTDOWN));
		send("C");
		await(() -> ShadowCamera.getLastOpenedCameraId() == 1);
		send("start");
		assertTrue(acra().ready);
		assertEquals(CameraScreenActivity.class.getName(), shadowOf(acra()).getNextStartedActivity().getComponent().getClassName());
		send("stop");
		assertFalse(acra().ready);
		com.obvirix.snapclap.gallery.PhotoGallery.setPhotoCount(app(), 3);
		send("F");
		assertEquals("3 photos", WearableHub.dataItem("/count").getString("photos_count"));
	}
}
