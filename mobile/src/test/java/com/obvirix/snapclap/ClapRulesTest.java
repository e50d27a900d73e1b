/*
 * Checks the rules behind claps, shakes, the countdown, the flash choice, the timer command and
 * photo numbering. The first two tests feed a SoundLevelMonitor directly: hear() pushes synthetic
 * 512-sample blocks through a fresh ClapDetector and returns the listener calls it saw, and the
 * shake test sends accelerometer events straight to the monitor. The other tests start the camera
 * screen through the base class and drive the activity, the camera shadow and the main looper's
 * clock.
 */
package com.obvirix.snapclap;

import static com.obvirix.snapclap.CameraScreenActivity.IN_COUNTDOWN;
import static com.obvirix.snapclap.CameraScreenActivity.IN_FOTO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.obvirix.snapclap.clap.ClapDetector;
import com.obvirix.snapclap.clap.SoundLevelMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClapRulesTest extends CameraTestBase {
    /** What a monitor reports: true/false per clap heard, S per shake, R per calm reading. */
    final List<Object> heard = new ArrayList<>();
    /**
     * One monitor serves every hear() call in a test, and its listener only appends to heard, so
     * each call must clear heard and reset the monitor before feeding blocks.
     */
    final SoundLevelMonitor monitor = new SoundLevelMonitor(new SoundLevelMonitor.ClapListener() {
        @Override
        public void onSteady() {
            heard.add("R");
        }

        @Override
        public void onShake() {
            heard.add("S");
        }

        @Override
        public void onClap(boolean doubleClap) {
            heard.add(doubleClap);
        }
    });

    /** 4 s of quiet room, then one 64 ms block per letter (L loud, Q quiet), then 1 s of quiet. */
    String hear(String blocks) {
        // Sensitivity is set through the class, so each run sets it to the same value rather than
        // depending on what ran before.
        SoundLevelMonitor.setSensitivity(60);
        heard.clear();
        monitor.reset();
        // With startTime 0 and buffers stamped from 1000 ms, the 63 quiet blocks end at 1000 + 63
        // * 64 = 5032 ms; in "LQQL" the first L is block 63 at 5032 ms and the second block 66 at
        // 5224 ms.
        monitor.startTime = 0;
        ClapDetector detector = new ClapDetector(monitor);
        // The 16 trailing quiet blocks add 1024 ms, so a detector that waits after a burst before
        // reporting still gets to report.
        String all = "Q".repeat(63) + blocks + "Q".repeat(16);
        for (int i = 0; i < all.length(); i++) {
            short[] block = new short[512];
            mic.fill(block, 0, 512, all.charAt(i) == 'L');
            detector.onBuffer(block, 1000 + i * 64L);
        }
        return heard.toString();
    }

    @Test
    public void aDoubleClapIsTwoShortLoudBurstsInQuiet() {
        // Bursts of one or two loud blocks with a short gap give a double clap and a lone burst a
        // single clap; long loud runs, such as 40 blocks (2560 ms), never count as a double clap,
        // and quiet alone reports nothing.
        assertEquals("[true]", hear("LQQL"));
        assertEquals("[true]", hear("LLQL"));
        assertEquals("[false]", hear("L"));
        assertEquals("[]", hear(""));
        assertFalse(hear("LLLLLLLQL").contains("true"));
        assertFalse(hear("L".repeat(40)).contains("true"));
        assertEquals("[]", hear("QQQ"));
    }

    @Test
    public void aShakeIsAQuarterSecondOfStrongAcceleration() {
        // Each row is {x acceleration, event count}, with events 20 ms apart: 14 events span 13 *
        // 20 = 260 ms of strong shaking and report one shake, 10 span only 180 ms and report none,
        // and 0 never does. Rows are stamped 10 s apart so one row's readings cannot join the
        // next.
        float[][] readings = {{15f, 14}, {15f, 10}, {0f, 20}};
        String[] expected = {"S", "", ""};
        for (int r = 0; r < readings.length; r++) {
            heard.clear();
            for (int i = 0; i < readings[r][1]; i++) {
                monitor.onSensorChanged(org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setTimestamp((r * 10000L + i * 20L) * 1000000L).setValues(new float[] {readings[r][0], 0f, 9.8f}).build());
            }
            // Calm readings ("R") are dropped so only shakes are compared.
            assertEquals(expected[r], String.join("", heard.stream().map(String::valueOf).filter(x -> !x.equals("R")).toList()));
        }
    }

    @Test
    public void countdownBlinksTheTorchEachSecondAndTwiceMoreThenTakesThePhoto() throws Exception {
        prefs().edit().putInt("TIME_TO_WAIT", 2).apply();
        start();
        shadowOf(camera().getParameters()).setSupportedFlashModes("auto", "on", "off", "torch");
        // With flash off picked, the torch blinks must end back at off.
        activity.findViewById(R.id.flashModeOff).performClick();
        activity.onClap(true);
        int blinks = 0;
        String last = "off";
        // Samples the flash mode every 50 ms of looper time and counts each switch into torch; the
        // screen must stay in countdown for all 2.7 s, and 200 ms more reaches the photo state.
        for (int ms = 0; ms < 2700; ms += 50) {
            idleFor(50);
            String mode = camera().getParameters().getFlashMode();
            blinks += mode.equals("torch") && !last.equals("torch") ? 1 : 0;
            last = mode;
            assertTrue(ms + " " + mode, state(IN_COUNTDOWN));
        }
        idleFor(200);
        assertTrue(state(IN_FOTO));
        assertEquals(5, blinks);
        assertEquals("off", last);
    }

    @Test
    public void flashFallsBackToAutoThenOffAndReturnsWhenTheCameraHasItAgain() throws Exception {
        prefs().edit().putInt("FLASH_MODE", 1).apply();
        start();
        // The three flags say which modes the camera has, read by these results as auto, on, off:
        // without "on" the stored choice falls back to auto, then to off, and it returns to "on"
        // once the camera offers it again.
        assertEquals("auto", activity.select(new boolean[] {true, false, true}));
        assertEquals("on", activity.select(new boolean[] {true, true, true}));
        assertEquals("off", activity.select(new boolean[] {false, false, true}));
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.flashModeAuto).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.flashModeOn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flashModeOff).getVisibility());
        // With only off available, the unavailable choices and the flash button are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.abFlashMode).getVisibility());
        assertEquals("on", activity.select(new boolean[] {true, true, true}));
    }

    @Test
    public void theWatchTimerCommandCyclesTwoFourSixSeconds() throws Exception {
        start();
        String labels = "";
        for (int i = 0; i < 4; i++) {
            // Each 'W' command moves the timer to the next of 2, 4, 6 s, wrapping after 6; the
            // button label and the stored preference change together.
            new CommandRunnable((AcraApplication) activity.getApplication(), 'W', "").run();
            labels += text(R.id.timerBtn) + prefs().getInt("TIME_TO_WAIT", 0) + " ";
        }
        assertEquals("6s6 2s2 4s4 6s6 ", labels);
    }

    @Test
    public void photosAreNumberedAfterTheHighestSnapClapNumber() throws Exception {
        // The highest plain SnapClapN.jpg is 12, while SnapClap40_x.jpg and Other77.jpg do not
        // count, so the next photos are 13 and then 14.
        for (String name : new String[] {"SnapClap3.jpg", "SnapClap12.jpg", "SnapClap40_x.jpg", "Other77.jpg"}) {
            assertTrue(new File(ImageFileFilter.getAlbumDir(), name).createNewFile());
        }
        start();
        for (String next : new String[] {"SnapClap13.jpg", "SnapClap14.jpg"}) {
            activity.findViewById(R.id.logoFrame).performClick();
            idle();
            focus();
            await(new File(ImageFileFilter.getAlbumDir(), next)::exists);
            // Waits out the two seconds the clap test shows before the screen listens again, so
            // the next tap takes a photo.
            idleFor(2100);
        }
    }
}
