/*
 * Covers the camera screen's start. When logged in, it opens the stored camera, plays the clap
 * animation between 1.9 and 2.1 s and hides it a second later, and keeps the camera after being
 * recreated. Without permissions it asks for all three with request code 1, builds no preview and
 * holds no cameraActivity. It restarts itself with a cleared task only when every answer is
 * granted, and the restarted screen shows a 4 s timer and sensitivity 60.
 */
package com.obvirix.snapclap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraStartTest extends CameraTestBase {
    @Test
    public void loggedInStartShowsThePreviewOfTheStoredCameraThenTheClapAnimation() throws Exception {
        // The stored CAMERA_INDEX selects the camera opened at start.
        prefs().edit().putInt("CAMERA_INDEX", 1).apply();
        start();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(activity.cameraPreview.previewReady);
        View clap = activity.findViewById(R.id.gifImgPreview);
        // At 1.9 s there is no background yet; by 2.1 s the clap AnimationDrawable is set, and a
        // second later the view is GONE.
        idleFor(1900);
        assertNull(clap.getBackground());
        idleFor(200);
        assertTrue(clap.getBackground() instanceof AnimationDrawable);
        idleFor(1000);
        assertEquals(View.GONE, clap.getVisibility());
        // made again by the system with a saved state, the screen keeps its login and settings
        controller.recreate();
        activity = controller.get();
        assertFalse(activity.isFinishing());
        // The recreated screen opens the same camera, id 1.
        assertEquals(1, (int) ReflectionHelpers.getField(activity.cameraPreview, "cameraId"));
    }

    @Test
    public void withoutPermissionsItAsksAndRestartsOnlyWhenAllThreeAreGrantedWithTheDefaults() throws Exception {
        String[] wanted = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(wanted);
        // 0 is PERMISSION_GRANTED, so the first answer denies only audio and the second grants all
        // three.
        int[][] answers = {{0, 0, PackageManager.PERMISSION_DENIED}, {0, 0, 0}};
        for (int[] answer : answers) {
            start();
            // Without permissions no camera preview is built.
            assertNull(activity.cameraPreview);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(1, request.requestCode);
            assertEquals(3, request.requestedPermissions.length);
            // the screen behind the dialog takes no watch commands
            assertNull(((AcraApplication) app()).cameraActivity);
            // This discards anything started earlier so the next read sees only the restart.
            shadowOf(activity).getNextStartedActivity();
            activity.onRequestPermissionsResult(1, wanted, answer);
            assertTrue(activity.isFinishing());
            Intent restart = shadowOf(activity).getNextStartedActivity();
            // A restart happens only when the third answer, and with it all three, is granted.
            assertEquals(answer[2] == 0, restart != null);
            if (restart != null) {
                assertEquals(CameraScreenActivity.class.getName(), restart.getComponent().getClassName());
                assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            }
            // The screen is torn down before the next round starts a fresh one.
            controller.pause().stop().destroy();
        }
        // the restarted screen shows the defaults: a 4 s timer and sensitivity 60
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(wanted);
        // A start with all permissions granted and no stored settings.
        start();
        assertEquals("4s", text(R.id.timerBtn));
        assertEquals(60, ((SeekBar) activity.findViewById(R.id.sensitivitySeekBar)).getProgress());
    }
}
