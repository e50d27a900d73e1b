/*
 * Each test resets the data layer hub and starts MainWearActivity through Robolectric, with or
 * without a "phone" peer. The phone sends texts on "/action" through say, and the tests check what
 * the activity sent back, read from phone.texts(), and how the views changed. Async tasks run
 * inline on the calling thread, so an image is decoded within the idle that follows its message.
 * start must come first, because every helper uses phone, activity or start.
 */
package com.obvirix.snapclap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.WearableHub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The watch app started through Robolectric, the phone played as a peer of the data layer hub.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchAppTest {
    WearableHub.Peer phone;
    ActivityController<MainWearActivity> start;
    MainWearActivity activity;

    @Before
    public void setUp() {
        // Clears the peers, any injected connection failure and the connect counts left by earlier
        // tests.
        WearableHub.reset();
        // Runs each task when it is submitted, so decoding is finished before idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    void start(boolean withPhone) {
        // Without a phone, phone stays null, and say or lastSent would throw.
        phone = withPhone ? WearableHub.addPeer("phone") : null;
        start = Robolectric.buildActivity(MainWearActivity.class).setup();
        activity = start.get();
        // Waits up to 5000 ms for the first connect of the activity's client.
        assertTrue(WearableHub.awaitConnects(activity.apiClient, 1, 5000));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * All texts are sent before one idle, so the main-looper work they post runs in send order.
     */
    void say(String... texts) {
        for (String text : texts) {
            phone.send("/action", text.getBytes());
        }
        idle();
    }

    /**
     * Throws if the phone has received nothing yet.
     */
    String lastSent() {
        List<String> texts = phone.texts();
        return texts.get(texts.size() - 1);
    }

    void click(View page, int id) {
        page.findViewById(id).performClick();
        idle();
    }

    /** A tap at the centre of view, dispatched from the page as the screen does. */
    void tap(View page, View view) {
        // getLeft and getTop are relative to the view's parent, so the point is the view's centre
        // only when page is that parent.
        float x = view.getLeft() + view.getWidth() / 2f, y = view.getTop() + view.getHeight() / 2f;
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The pager's photo page labelled with that column. */
    PageLayout photoPage(int col) {
        // Searches only the pages attached to the pager; a column whose page is not laid out
        // yields null.
        for (int i = 0; i < activity.pager.getChildCount(); i++) {
            View page = activity.pager.getChildAt(i);
            if (page instanceof PageLayout && ((TextView) page.findViewById(R.id.photoIndex)).getText().equals(Integer.toString(col))) {
                return (PageLayout) page;
            }
        }
        return null;
    }

    CameraPreview preview() {
        return activity.controller.cameraPreview;
    }

    static int width(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    /** A square JPEG of that size as Base64 text, as the phone sends images. */
    static String img(int size) {
        try {
            // The pixels keep their initial black, since only the size matters: the tests compare
            // widths.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void startShowsDefaultImageAndAsksPhone() {
        start(true);
        // A connected watch sends "start", then "R".
        assertEquals(Arrays.asList("start", "R"), phone.texts());
        assertTrue(preview().photoImage.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void previewFramesTriggerAndCountdown() {
        start(true);
        // A Base64 JPEG is far longer than 120 characters, so with no photo or thumbnails pending
        // it is decoded as a preview frame.
        say(img(8));
        assertEquals(8, width(preview().photoImage));
        say(img(16));
        assertEquals(16, width(preview().photoImage));
        click(preview(), R.id.snapClapTrigger);
        assertEquals("T", lastSent());
        // "Block" disables the trigger; "3" is short and all digits, so it shows the overlay with
        // that text.
        say("Block", "3");
        assertFalse(preview().triggerButton.isEnabled());
        assertEquals(View.VISIBLE, preview().overlayLayout.getVisibility());
        assertEquals("3", preview().statusText.getText().toString());
        click(preview(), R.id.countdownTxt);
        assertEquals("I", lastSent());
        assertTrue(preview().triggerButton.isEnabled());
        // The number lies over the enabled trigger: a tap on it interrupts, it does not snap.
        say("2");
        tap(preview(), preview().triggerButton);
        // The tap adds a second "I" and no "T".
        assertEquals(Arrays.asList("start", "R", "T", "I", "I"), phone.texts());
        say("0");
        assertEquals(View.GONE, preview().overlayLayout.getVisibility());
    }

    @Test
    public void photosAndGalleryBecomePages() {
        start(true);
        // "Foto" makes the next image a photo, added at column 1, so row 0 has the preview plus
        // one photo.
        say("Foto", img(8));
        assertEquals(2, activity.controller.getColumnCount(0));
        // Column 1 is now the last of two, so selecting it sends a gallery request.
        activity.pager.setCurrentItem(0, 1);
        assertEquals("Gallery0", lastSent());
        // An empty entry is a gallery row without a thumbnail; the next frame is the preview's.
        say("Gallery2", img(8), "", img(16));
        assertEquals(View.GONE, preview().overlayLayout.getVisibility());
        assertEquals(16, width(preview().photoImage));
        // Preview, photo and one thumbnail.
        assertEquals(3, activity.controller.getColumnCount(0));
        // Column 2 is now the last, so a new gallery request goes out.
        activity.pager.setCurrentItem(0, 2);
        assertEquals("Gallery1", lastSent());
        // Row 2 holds the exit page.
        activity.pager.setCurrentItem(2, 0);
        click(activity.controller.mExitPage, R.id.backToPreview);
        assertEquals(new Point(0, 0), activity.pager.getCurrentItem());
    }

    @Test
    public void menuOpensControls() {
        start(true);
        click(preview(), R.id.bottomMenuSelector);
        // The menu starts the controls for a result, with the timer label as the intent action;
        // "2s" is the first label.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("2s", intent.getAction());
        ControlsActivity controls = Robolectric.buildActivity(ControlsActivity.class, intent).setup().get();
        click(controls.getWindow().getDecorView(), R.id.flipCamera);
        // Flip camera returns 1, which the activity forwards as "C"; toggle timer returns 2,
        // forwarded as "W".
        assertEquals(1, shadowOf(controls).getResultCode());
        shadowOf(activity).receiveResult(intent, 1, null);
        assertEquals("C", lastSent());
        controls = Robolectric.buildActivity(ControlsActivity.class, intent).setup().get();
        click(controls.getWindow().getDecorView(), R.id.toggleTimer);
        assertEquals(2, shadowOf(controls).getResultCode());
        // The panel is hidden first, so the checks below can show that it stays hidden until the
        // new label arrives.
        preview().showBottomPanel(false);
        shadowOf(activity).receiveResult(intent, 2, null);
        assertEquals("W", lastSent());
        assertEquals(View.INVISIBLE, preview().bottomPanel.getVisibility());
        // The new label comes back and the controls open again with it.
        say("4s");
        // The label clears the toggle flag and opens the controls again, so a new start carrying
        // "4s" is queued.
        assertEquals("4s", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(activity).receiveResult(intent, 0, null);
        assertEquals(View.VISIBLE, preview().bottomPanel.getVisibility());
    }

    @Test
    public void exitPageClosesAndStopTellsPhone() {
        start(true);
        activity.pager.setCurrentItem(2, 0);
        click(activity.controller.mExitPage, R.id.closePreview);
        assertTrue(activity.isFinishing());
        // Pausing and stopping the activity sends "stop" to the phone.
        start.pause().stop();
        assertEquals("stop", lastSent());
    }

    @Test
    public void countNotificationAndDismiss() {
        start(true);
        // The service must exist for the "/count" data item to reach it; the notification is
        // posted with id 100.
        Robolectric.setupService(WearDataListenerService.class);
        DataMap map = new DataMap();
        map.putString("photos_count", "3 photos");
        phone.putDataItem("/count", map);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(100);
        assertEquals("3 photos", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Launch", new Notification.WearableExtender(notification).getActions().get(0).title);
        // An empty "/dismiss" message removes every notification.
        phone.send("/dismiss", new byte[0]);
        idle();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void photoListKeepsPreviewSlot() {
        start(true);
        say("Foto", img(8));
        activity.pager.setCurrentItem(0, 1);
        say("Foto", img(16));
        // The newest photo is column 1, next to the preview, and the pages show their own photos.
        assertEquals(16, width(photoPage(1).getPhotoImage()));
        assertEquals(8, width(photoPage(2).getPhotoImage()));
        // Stopping and restarting leaves only the preview column.
        start.stop().restart();
        assertEquals(1, activity.controller.getColumnCount(0));
        say("Foto", img(8));
        assertEquals(2, activity.controller.getColumnCount(0));
    }

    @Test
    public void olderFrameFinishingLateIsDropped() {
        start(true);
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are collected instead of run, so the test chooses the order in which the two
        // frames finish.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        say(img(8), img(16));
        // The newer frame finishes first; the older one, finishing later, must not replace it.
        tasks.get(1).run();
        tasks.get(0).run();
        idle();
        assertEquals(16, width(preview().photoImage));
        // Back at the preview the counter starts again and new frames show.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.scrollToPage(0);
        say(img(8));
        assertEquals(8, width(preview().photoImage));
    }

    @Test
    public void timerResultWithoutPhoneShowsPanel() {
        start(false);
        click(preview(), R.id.bottomMenuSelector);
        assertEquals(View.INVISIBLE, preview().bottomPanel.getVisibility());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 2, null);
        assertEquals(View.VISIBLE, preview().bottomPanel.getVisibility());
    }

    @Test
    public void failedConnectIsRetriedThreeTimes() {
        // Every connect attempt now fails with this result.
        WearableHub.setConnectionFailure(new ConnectionResult(7));
        start(false);
        // Connects 2 to 4 are the three retries after the failed first attempt.
        for (int i = 2; i <= 4; i++) {
            assertTrue(WearableHub.awaitConnects(activity.apiClient, i, 5000));
            idle();
        }
        // No fifth attempt comes within 300 ms.
        assertFalse(WearableHub.awaitConnects(activity.apiClient, 5, 300));
    }
}
