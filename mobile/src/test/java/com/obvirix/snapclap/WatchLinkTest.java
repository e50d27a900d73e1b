/*
 * Exercises the phone side of the watch link against one "watch" peer in WearableHub. Commands
 * reach the phone through Peer.send, all that the phone sent back is read from texts(), and data
 * items are read from WearableHub.dataItem. Most tests first call connect, which starts the camera
 * screen and waits for the app's wearNode and the first timer label. The since helper slices
 * texts() at a count taken before an action, so the checks see only the answers to that action.
 */
package com.obvirix.snapclap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.wearable.WearableHub;
import com.obvirix.snapclap.camera.CameraPreview;
import com.obvirix.snapclap.gallery.PhotoGallery;
import com.obvirix.snapclap.thumbnails.ThumbnailsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The phone side of the watch link, from the app's start with a watch node in the data layer. */
@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest extends CameraTestBase {
    WearableHub.Peer watch;

    @Before
    public void watch() {
        WearableHub.reset();
        watch = WearableHub.addPeer("watch");
        // Makes ActivityManager report one running task whose top activity is the camera screen.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app(), CameraScreenActivity.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
    }

    static AcraApplication acra() {
        return (AcraApplication) app();
    }

    /** The app starts, its client connects and finds the watch; "A" sends it the timer label. */
    void connect() throws Exception {
        start();
        await(() -> acra().wearNode != null && watch.texts().contains("4s"));
    }

    void send(String command) {
        // Commands travel on the "/action" path as the string's bytes in the platform default
        // charset.
        watch.send("/action", command.getBytes());
    }

    void awaitText(String text) throws Exception {
        await(() -> watch.texts().contains(text));
    }

    @Test
    public void resumeConnectsAndFindsTheWatch() throws Exception {
        connect();
        assertEquals("watch", acra().wearNode.getId());
        assertEquals("0 photos", WearableHub.dataItem("/count").getString("photos_count"));
        // "Ready" checks the watch button, which tells the watch "start"
        assertTrue(activity.toggleButtons[4].isChecked());
        awaitText("start");
    }

    @Test
    public void watchCommandsDriveTheCameraScreen() throws Exception {
        connect();
        // Each one-letter command is checked by its effect. "W" raises the timer label from "4s"
        // to "6s", "T" starts a countdown that reaches the watch as "6", and "I" sends "0" and
        // ends the countdown within 300 ms.
        send("W");
        awaitText("6s");
        send("T");
        idleFor(100);
        assertTrue(state(CameraScreenActivity.IN_COUNTDOWN));
        awaitText("6");
        send("I");
        awaitText("0");
        idleFor(300);
        assertFalse(state(CameraScreenActivity.IN_COUNTDOWN));
        // After "C", destroying and recreating the preview surface must open camera 1.
        send("C");
        activity.cameraPreview.surfaceDestroyed(activity.cameraPreview.getHolder());
        surface();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        send("start");
        // The watch's "start" and "stop" set and clear the app's ready flag, and "start" also
        // starts the camera screen.
        assertTrue(acra().ready);
        assertEquals(CameraScreenActivity.class.getName(), shadowOf(acra()).getNextStartedActivity().getComponent().getClassName());
        send("stop");
        assertFalse(acra().ready);
        PhotoGallery.setPhotoCount(app(), 3);
        send("F");
        assertEquals("3 photos", WearableHub.dataItem("/count").getString("photos_count"));
    }

    /** The messages that reached the watch since the first from. */
    List<String> since(int from) {
        List<String> texts = watch.texts();
        // from must not exceed the current number of texts, or subList throws
        // IndexOutOfBoundsException.
        return texts.subList(from, texts.size());
    }

    @Test
    public void previewFramesAndNewPhotosGoToTheWatch() throws Exception {
        connect();
        // the ready camera marked the watch busy no more ("B"); the watch's "R" marks it again
        await(() -> ShadowLog.getLogsForTag("AcraApplication").stream().anyMatch(l -> l.msg.equals("PROCESSING MSG: B")));
        send("R");
        Camera.Size size = camera().getParameters().getPreviewSize();
        int sent = watch.texts().size();
        // with Cloud Vision on as well, the frame is labelled and no task fails on its thread
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        activity.cameraPreview.cloudVisionEnabled = true;
        // The frame is width × height × 3 / 2 bytes, the size of a YUV 4:2:0 frame such as NV21;
        // for 640×480 that is 460800 bytes.
        shadowOf(camera()).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        // The frame reaches the watch as Base64 JPEG text, which begins with "/9j/".
        await(() -> since(sent).stream().anyMatch(t -> t.startsWith("/9j/")));
        // the frame is cut to its centred square
        int side = Math.min(size.width, size.height);
        // For a 640×480 preview, side is 480 and the rect is (80, 0, 560, 480).
        assertEquals(new Rect((size.width - side) / 2, (size.height - side) / 2, (size.width + side) / 2, (size.height + side) / 2), CameraPreview.cropRect);

        int before = watch.texts().size();
        // A one-byte picture is enough: the watch must then get "Foto", a non-empty message right
        // after it, and "Ready".
        ReflectionHelpers.<Camera.PictureCallback>getField(activity.cameraPreview, "pictureCallback").onPictureTaken(new byte[] {1}, camera());
        await(() -> since(before).contains("Foto") && since(before).contains("Ready"));
        List<String> after = since(before);
        assertTrue(after.get(after.indexOf("Foto") + 1).length() > 0);
        // Idling the main looper and then queueing a latch on AsyncTask's serial executor waits
        // for every task queued there before it. The short sleep gives other threads time to
        // report a failure before the handler is put back.
        idle();
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(5, TimeUnit.SECONDS);
        Thread.sleep(100);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(List.of(), crashes);
    }

    @Test
    public void watchButtonPauseAndAFailedConnectionTellTheWatch() throws Exception {
        connect();
        int sent = watch.texts().size();
        // connect left the watch button checked, so two clicks send "stop" and then "start".
        // Pausing the screen must then send a later "stop".
        activity.findViewById(R.id.watchBtn).performClick();
        activity.findViewById(R.id.watchBtn).performClick();
        await(() -> since(sent).containsAll(List.of("stop", "start")));
        controller.pause();
        await(() -> since(sent).lastIndexOf("stop") > since(sent).indexOf("start"));

        // The next connect is made to fail, and the client is disconnected and resumed so that it
        // connects again; the test then waits for two connects of the client.
        WearableHub.setConnectionFailure(new ConnectionResult(8));
        acra().apiClient.disconnect();
        controller.resume();
        WearableHub.awaitConnects(acra().apiClient, 2, 5000);
        idle();
        // After the failed connect no watch node is kept, the link counts as down, and "start" no
        // longer sets ready.
        assertNull(acra().wearNode);
        assertFalse(acra().wearConnected);
        send("start");
        assertFalse(acra().ready);
    }

    @Test
    public void withoutACameraScreenOnlyGalleryAndCountAreRun() throws Exception {
        connect();
        // a shutter that comes in on the watch's thread as the screen pauses is dropped
        Thread shutter = new Thread(() -> send("T"));
        shutter.start();
        shutter.join();
        controller.pause();
        PhotoGallery.setPhotoCount(app(), 2);
        int sent = watch.texts().size();
        // With the screen paused, only "F" must be answered with the new count. "W" must not send
        // "6s" and "T" must not start a countdown within 500 ms.
        send("W");
        send("T");
        send("F");
        assertEquals("2 photos", WearableHub.dataItem("/count").getString("photos_count"));
        idleFor(500);
        assertFalse(state(CameraScreenActivity.IN_COUNTDOWN) || since(sent).contains("6s"));
    }

    @Test
    public void galleryRequestAnswersWithTheCountAndThumbnails() throws Exception {
        GalleryGridActivityTest.takePhoto(1, 64, 48);
        GalleryGridActivityTest.takePhoto(2, 64, 48);
        connect();
        // the screen, its permissions granted, loads the gallery; then the watch asks for its first page
        await(() -> ReflectionHelpers.getField(acra(), "galleryPaths") != null);
        int sent = watch.texts().size();
        send("Gallery0");
        await(() -> since(sent).size() >= 3);
        // The reply to "Gallery0" is the count as "Gallery2", followed by one JPEG thumbnail text
        // per photo.
        assertEquals("Gallery2", since(sent).get(0));
        assertTrue(since(sent).get(1).startsWith("/9j/") && since(sent).get(2).startsWith("/9j/"));
    }

    @Test
    public void galleryBurstsArePagesOfTen() {
        String[] paths = new String[25];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = "p" + i;
        }
        // Page n holds paths 10n to 10n + 9: of 25 paths, page 1 starts at "p10", page 2 has the
        // last 5 and page 3 has none.
        String[] page = PhotoGallery.loadBurst("Gallery1", paths);
        assertEquals(10, page.length);
        assertEquals("p10", page[0]);
        assertEquals(5, PhotoGallery.loadBurst("Gallery2", paths).length);
        assertEquals(0, PhotoGallery.loadBurst("Gallery3", paths).length);
        // A negative page, null paths or a name without a page number each give an empty array.
        assertEquals(0, PhotoGallery.loadBurst("Gallery-1", paths).length);
        assertEquals(0, PhotoGallery.loadBurst("Gallery0", null).length);
        assertEquals(0, PhotoGallery.loadBurst("Gallery", paths).length);
        assertEquals(0, ThumbnailsProvider.getThumbnailsBurst("Gallery", new int[] {1, 2}).length);
    }

    @Test
    public void longMessagesAreLoggedByLength() throws Exception {
        connect();
        // Builds 150 'x' characters, long enough to be logged by length, while "short" and "tiny"
        // are logged as text.
        String frame = new String(new char[150]).replace('\0', 'x');
        watch.send("/frame", frame.getBytes());
        watch.send("/frame", "short".getBytes());
        acra().showStatus(2, frame);
        acra().showStatus(2, "tiny");
        List<String> logs = new java.util.ArrayList<>();
        ShadowLog.getLogsForTag("AcraApplication").forEach(l -> logs.add(l.msg));
        assertTrue(logs.containsAll(List.of("onMessageReceived /frame 150", "onMessageReceived /frame short", "SEND tiny")));
        // The long status is not logged as text, yet it still reaches the watch in full.
        assertFalse(logs.contains("SEND " + frame));
        assertTrue(watch.texts().contains(frame));
    }
}
