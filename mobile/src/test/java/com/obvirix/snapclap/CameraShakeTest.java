/*
 * Checks how the camera screen's states follow shakes, claps and cancels. A strong shake blocks
 * the screen, and calm then leads through auto-shoot to a saved photo; a logo tap shoots at once.
 * A clap starts a countdown, which a tap on the countdown or back cancels, so no photo is taken
 * and the screen stays open.
 */
package com.obvirix.snapclap;

import static com.obvirix.snapclap.CameraScreenActivity.AWAITING_CLAP;
import static com.obvirix.snapclap.CameraScreenActivity.BLOCKED_BY_SHAKE;
import static com.obvirix.snapclap.CameraScreenActivity.IN_COUNTDOWN;
import static com.obvirix.snapclap.CameraScreenActivity.IN_FOTO;
import static com.obvirix.snapclap.CameraScreenActivity.IS_AUTO_SHOOT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraShakeTest extends CameraTestBase {
    @Test
    public void shakeBlocksThenCalmTakesThePhotoAndLogoTapTakesOneAtOnce() throws Exception {
        start();
        shake(0, 14, 15f);
        assertTrue(state(BLOCKED_BY_SHAKE));
        shake(300, 1, 0f);
        assertTrue(state(AWAITING_CLAP));
        // One second after calm the screen starts auto-shooting, and 1.3 s later it is taking the
        // photo.
        idleFor(1000);
        assertTrue(state(IS_AUTO_SHOOT));
        idleFor(1300);
        assertTrue(state(IN_FOTO));
        focus();
        await(new File(ImageFileFilter.getAlbumDir(), "SnapClap1.jpg")::exists);
        // After a photo, the screen needs about 2.1 s to await claps again.
        idleFor(2100);

        assertTrue(state(AWAITING_CLAP));
        activity.findViewById(R.id.logoFrame).performClick();
        idle();
        // A logo tap goes straight to IN_FOTO, with no countdown.
        assertTrue(state(IN_FOTO));
        focus();
        await(new File(ImageFileFilter.getAlbumDir(), "SnapClap2.jpg")::exists);
    }

    @Test
    public void tappingTheCountdownOrBackCancelsIt() throws Exception {
        start();
        // Round 0 cancels by tapping the countdown, and round 1 cancels with back.
        for (int way = 0; way < 2; way++) {
            activity.onClap(true);
            idleFor(1100);
            assertTrue(state(IN_COUNTDOWN));
            if (way == 0) {
                activity.findViewById(R.id.countdownText).performClick();
            } else {
                activity.onBackPressed();
            }
            assertEquals(activity.getString(R.string.actionCancel), text(R.id.msgTxtView));
            assertEquals("", text(R.id.countdownText));
            // Six seconds is longer than the default 4 s timer, so a countdown left running would
            // have fired.
            idleFor(6000);
            assertFalse(state(IN_FOTO));
            assertTrue(state(AWAITING_CLAP));
            // Back during a countdown cancels it instead of closing the screen.
            assertFalse(activity.isFinishing());
        }
    }
}
