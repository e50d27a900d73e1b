/*
 * Drives the camera screen's controls through CameraTestBase's start, state, idle and preference
 * helpers. The first test checks that flash, camera flip, timer and sensitivity choices reach the
 * camera or labels and are stored. The second test opens the settings drawer: the user panel loads
 * its avatar from a loopback AccountServer, followed by the tutorial, share and logout, which
 * leads to SignActivity. The third test checks that back closes open layers one by one before
 * finishing. The last test covers the rating dialog, the store button, control rotation, the
 * double-tap version toast, taking a photo and flinging to it, and the photo-count notification.
 */
package com.obvirix.snapclap;

import static com.obvirix.snapclap.CameraScreenActivity.AWAITING_CLAP;
import static com.obvirix.snapclap.CameraScreenActivity.IN_MENU;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.obvirix.snapclap.fragment.CircleDrawable;
import com.obvirix.stubs.account.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest extends CameraTestBase {
    /**
     * Clicks a view found by id on the current activity.
     */
    void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void flashPickerFlipTimerAndSensitivityAreKept() throws Exception {
        start();
        click(R.id.abButtonFlashMode);
        // Opening the flash picker also moves the screen to IN_MENU.
        assertTrue(shown(R.id.flashModesContainer) && shown(R.id.flashModeAuto) && state(IN_MENU));
        // Left alone for 5 s, the picker hides and the screen returns to AWAITING_CLAP.
        idleFor(5000);
        assertFalse(shown(R.id.flashModesContainer));
        assertTrue(state(AWAITING_CLAP));
        click(R.id.flashModeTextOn);
        assertEquals("on", camera().getParameters().getFlashMode());

        click(R.id.abButtonFlipCamera);
        // Destroying the surface and then calling surface() reopens the camera, which is now id 1
        // after the flip.
        activity.cameraPreview.surfaceDestroyed(activity.cameraPreview.getHolder());
        surface();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        click(R.id.timerBtn);
        assertTrue(shown(R.id.timeToWaitButtons));
        click(R.id.timerButton6s);
        assertEquals("6s", text(R.id.timerBtn));

        click(R.id.sensitivityBtn);
        // The sensitivity frame replaces the timer buttons, so the two menus are never shown
        // together.
        assertTrue(shown(R.id.sensitivitySeekBarFrame) && !shown(R.id.timeToWaitButtons));
        SeekBar bar = activity.findViewById(R.id.sensitivitySeekBar);
        // a touch that moves nothing keeps the sensitivity
        activity.onStartTrackingTouch(bar);
        activity.onStopTrackingTouch(bar);
        // 60 is the starting value, the same default that CameraStartTest sees on a fresh start.
        assertEquals(60, (int) ReflectionHelpers.getField(activity, "sensitivity"));
        bar.setProgress(90);
        // A real change followed by the end of tracking takes 90, which is read back as
        // SENSITIVITY_MAN.
        activity.onStopTrackingTouch(bar);

        // The stored values are read only after pause; resume then brings the screen back.
        controller.pause();
        assertEquals(1, prefs().getInt("FLASH_MODE", -1));
        assertEquals(1, prefs().getInt("CAMERA_INDEX", -1));
        assertEquals(6, prefs().getInt("TIME_TO_WAIT", -1));
        assertEquals(90, prefs().getInt("SENSITIVITY_MAN", -1));
        controller.resume();
    }

    @Test
    public void settingsDrawerUserPanelTutorialShareAndLogOut() throws Exception {
        // The server listens on loopback, and useServer drops the cached API so the app talks to
        // this URL.
        AccountServer server = new AccountServer(0);
        String url = "http://127.0.0.1:" + server.getPort();
        AccountBase.useServer(url);
        // photoUrl points at the server, so loading the avatar makes a real request to it.
        prefs().edit().putString("name", "Ada Lovelace").putString("initials", "AL").putString("photoUrl", url + "/avatar/ada").apply();
        start();
        click(R.id.abButtonSettings);
        assertTrue(shown(R.id.settingsButtons) && state(IN_MENU));
        click(R.id.userBtnFrame);
        assertTrue(shown(R.id.userMgmtButtons));
        assertEquals("Ada Lovelace", text(R.id.userName));
        assertEquals("AL", text(R.id.userAvatarText));
        // The avatar arrives as a CircleDrawable only after the network load completes, so the
        // test waits rather than asserting at once.
        await(() -> ((ImageView) activity.findViewById(R.id.userAvatarImage)).getDrawable() instanceof CircleDrawable);
        // The server is stopped once the avatar is in.
        server.stop();

        click(R.id.howItWorks);
        assertTrue(shown(R.id.howItWorksFrame) && activity.tutorialMode);
        activity.onBackPressed();
        assertFalse(shown(R.id.howItWorksFrame));
        // Leaving the tutorial with back records TUTORIAL_DONE.
        assertTrue(prefs().getBoolean("TUTORIAL_DONE", false));

        click(R.id.shareTheApp);
        // Share is started for a result with request code 44.
        assertEquals(44, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        click(R.id.logout);
        // the closing screen saves its settings without the login
        controller.pause().stop().destroy();
        // Logout clears USER_LOGGED_IN and authMethod, and hands over to SignActivity with the
        // LOGOUT action.
        assertFalse(prefs().getBoolean("USER_LOGGED_IN", true));
        assertTrue(activity.isFinishing());
        SignActivity sign = AccountBase.next(activity, SignActivity.class);
        assertEquals("com.example.snapclap.LOGOUT", sign.getIntent().getAction());
        assertNull(AccountBase.pref("authMethod"));
    }

    @Test
    public void backClosesThePickerThenTheMenusThenTheApp() throws Exception {
        start();
        click(R.id.abButtonSettings);
        click(R.id.timerBtn);
        click(R.id.abButtonFlashMode);
        activity.onBackPressed();
        assertFalse(shown(R.id.flashModesContainer));
        assertTrue(shown(R.id.timeToWaitButtons));
        activity.onBackPressed();
        assertFalse(shown(R.id.timeToWaitButtons));
        assertTrue(shown(R.id.settingsButtons));
        activity.onBackPressed();
        assertFalse(shown(R.id.settingsButtons) || activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingMarketOrientationGesturesAndNotification() throws Exception {
        // With RatingPhotoIndex preset to 6, starting the screen shows the rating dialog.
        prefs().edit().putInt("RatingPhotoIndex", 6).apply();
        Intent store = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://merch.example/store/camera-app"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "example.store";
        storeApp.activityInfo.name = "example.store.Store";
        storeApp.activityInfo.applicationInfo = new ApplicationInfo();
        // A store activity is registered so the view intent resolves to a handler.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(store, storeApp);
        start();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rating.isShowing());
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean("hasRatingOpen", false));
        // Accepting the rating records that it was opened and which package was rated.
        assertEquals(app().getPackageName(), prefs().getString("ratedPackage", null));

        click(R.id.marketBtn);
        // The market button opens the same store URI.
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());

        ReflectionHelpers.<android.view.OrientationEventListener>getField(activity, "orientationListener").onOrientationChanged(90);
        // Turning the phone to 90 degrees rotates the controls by -90.
        assertEquals(-90f, activity.findViewById(R.id.timerBtn).getRotation(), 0f);
        assertEquals(-90f, activity.findViewById(R.id.abButtonGallery).getRotation(), 0f);
        // lying flat, the phone reports no orientation and the controls stay turned
        ReflectionHelpers.<android.view.OrientationEventListener>getField(activity, "orientationListener")
                .onOrientationChanged(android.view.OrientationEventListener.ORIENTATION_UNKNOWN);
        assertEquals(-90f, activity.findViewById(R.id.timerBtn).getRotation(), 0f);

        // Two 20 ms taps 80 ms apart fall within the double-tap timeout and toast the app's
        // versionName.
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 100);
        touch(t, t + 20, MotionEvent.ACTION_UP, 100);
        touch(t + 80, t + 80, MotionEvent.ACTION_DOWN, 100);
        touch(t + 80, t + 100, MotionEvent.ACTION_UP, 100);
        assertEquals(app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName, ShadowToast.getTextOfLatestToast());

        // a tap on the logo saves a photo; a fling opens it in the pager
        click(R.id.logoFrame);
        idle();
        focus();
        // The first photo saved is named SnapClap1.jpg in the album directory.
        File photo = new File(ImageFileFilter.getAlbumDir(), "SnapClap1.jpg");
        await(() -> ClapPhotoTest.inMediaStore(photo));
        // This is the same 2.1 s wait that CameraShakeTest uses before the screen awaits a clap
        // again.
        idleFor(2100);
        // A fast horizontal drag at y 400 from x 50 to x 700 counts as a fling that opens the
        // photo pager.
        touch(t + 5000, t + 5000, MotionEvent.ACTION_DOWN, 50);
        touch(t + 5000, t + 5010, MotionEvent.ACTION_MOVE, 300);
        touch(t + 5000, t + 5020, MotionEvent.ACTION_UP, 700);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(new String[] {"SnapClap1.jpg"}, detail.getStringArrayExtra(ImageFilesFilter.IMGS_ARRAY));
        // The detail screen built from that intent maps index 0 back to the saved file.
        assertEquals(photo, Robolectric.buildActivity(ImageDetailActivity.class, detail).setup().get().pagerAdapter.getImgFile(0));

        // back on the screen, the notification counts the saved photo
        controller.pause().stop().restart().resume();
        // Notification id 10 carries the photo count, here "1" plus the photos string.
        Notification count = shadowOf((NotificationManager) app().getSystemService(NotificationManager.class)).getNotification(10);
        assertEquals("1 " + activity.getString(R.string.photos), shadowOf(count).getContentText().toString());
        // The notification needs exactly one action and a content intent.
        assertEquals(1, count.actions.length);
        assertTrue(count.contentIntent != null);
    }

    /**
     * Sends a single-pointer event at y 400 through the activity, then recycles it.
     */
    private void touch(long down, long time, int action, float x) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, 400, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }
}
