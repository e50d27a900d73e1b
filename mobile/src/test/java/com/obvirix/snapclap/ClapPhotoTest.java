/*
 * Drives the camera screen end to end through a double clap. The base class's fake microphone
 * plays a loud and quiet pattern to the activity's own reader thread, and the test then steps the
 * main looper's clock through the countdown, the torch blink, the shot, its save to the album and
 * media store, and the return to listening. An existing SnapClap7.jpg sets the number the new
 * photo must take.
 */
package com.obvirix.snapclap;

import static com.obvirix.snapclap.CameraScreenActivity.AWAITING_CLAP;
import static com.obvirix.snapclap.CameraScreenActivity.BLOCKED_BY_SHAKE;
import static com.obvirix.snapclap.CameraScreenActivity.IN_COUNTDOWN;
import static com.obvirix.snapclap.CameraScreenActivity.IN_FOTO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ClapPhotoTest extends CameraTestBase {
    @Test
    public void doubleClapCountsDownThenSavesTheNextPhoto() throws Exception {
        // The album already holds number 7, so the photo this clap triggers is expected below as
        // SnapClap8.jpg.
        assertTrue(new File(ImageFileFilter.getAlbumDir(), "SnapClap7.jpg").createNewFile());
        start();
        // a camera with a torch; choosing "on" in the flash picker applies it and closes the picker
        shadowOf(camera().getParameters()).setSupportedFlashModes("auto", "on", "off", "torch");
        activity.findViewById(R.id.abButtonFlashMode).performClick();
        activity.findViewById(R.id.flashModeOn).performClick();
        assertTrue(state(AWAITING_CLAP));

        // Two loud 64 ms blocks with two quiet ones between them, heard only by the recorder's
        // reader thread; the Mic starts them 4 s of real time after this call, so await polls
        // until the countdown begins.
        mic.play(activity.soundMonitor.recorder.readerThread, "QLQQLQ");
        await(() -> state(IN_COUNTDOWN));
        assertEquals("4", text(R.id.countdownText));
        // During the countdown the flash is held at torch, and 300 ms later it goes back to the
        // "on" mode picked above.
        assertEquals("torch", camera().getParameters().getFlashMode());
        idleFor(300);
        assertEquals("on", camera().getParameters().getFlashMode());
        idleFor(1000);
        assertEquals("3", text(R.id.countdownText));

        // Another 4 s of looper time runs the countdown out; the screen then waits in the photo
        // state for the camera's focus.
        idleFor(4000);
        assertTrue(state(IN_FOTO));
        focus();
        File photo = new File(ImageFileFilter.getAlbumDir(), "SnapClap8.jpg");
        // The file and its media-store row appear off the main thread, so both are polled.
        await(() -> photo.exists() && inMediaStore(photo));
        // the shutter blocks for 1 s, then it listens again
        idleFor(1100);
        assertTrue(state(BLOCKED_BY_SHAKE));
        idleFor(1000);
        assertTrue(state(AWAITING_CLAP));
    }

    /**
     * True when exactly one media-store image row has this file's absolute path in its DATA
     * column.
     */
    static boolean inMediaStore(File photo) {
        try (Cursor c = app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.DATA + "=?", new String[] {photo.getAbsolutePath()}, null)) {
            return c.getCount() == 1;
        }
    }
}
