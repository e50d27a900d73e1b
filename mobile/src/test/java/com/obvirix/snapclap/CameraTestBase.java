package com.obvirix.snapclap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.obvirix.snapclap.camera.CameraPreview;
import com.obvirix.stubs.media.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The camera screen from the app's start, logged in and with its permissions, on a device with two
 * cameras (back 0, front 1), a microphone and an accelerometer.
 */
abstract class CameraTestBase {
    /**
     * The microphone belongs to one test. It becomes the audio source in device().
     */
    final Mic mic = new Mic();
    ActivityController<CameraScreenActivity> controller;
    CameraScreenActivity activity;
    Sensor accelerometer;

    @Before
    public void device() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // facing equals the id: 0 is CAMERA_FACING_BACK and 1 is CAMERA_FACING_FRONT.
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        ShadowAudioRecord.setSource(mic);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app(), CameraScreenActivity.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
        // The album is emptied, so photos in each test are numbered from SnapClap1.jpg.
        for (File old : ImageFileFilter.getAlbumDir().listFiles()) {
            old.delete();
        }
        // The state the camera screen starts from: logged in by email.
        prefs().edit().putBoolean("USER_LOGGED_IN", true).putString("authMethod", "email").apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void stop() {
        // controller is null when start() never ran. An activity a test already destroyed is not
        // torn down twice.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Starts the app from its launcher intent; the device then creates the preview's surface. */
    CameraScreenActivity start() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The launcher must name the camera screen itself, or these tests would start elsewhere.
        assertEquals(CameraScreenActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(CameraScreenActivity.class, intent).setup();
        activity = controller.get();
        // The preview is null when permissions are missing, and then no surface is made.
        if (activity.cameraPreview != null) {
            surface();
        }
        return activity;
    }

    /** The device creates the preview's surface; waits until its camera previews. */
    void surface() throws Exception {
        CameraPreview preview = activity.cameraPreview;
        preview.surfaceCreated(preview.getHolder());
        // The camera opens and previews on another thread, so this waits rather than idles.
        await(() -> camera() != null && shadowOf(camera()).isPreviewing());
        idle();
    }

    Camera camera() {
        return ReflectionHelpers.getField(activity.cameraPreview, "camera");
    }

    /** The camera finishes focusing; the picture the focus waited for is saved. */
    void focus() {
        // A successful focus releases the picture that was waiting on it.
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
    }

    void shake(long fromMs, int events, float acceleration) {
        for (int i = 0; i < events; i++) {
            // Timestamps are in ns, 20 ms apart. For example, fromMs 300 and i 0 give 300,000,000.
            // x carries the shake and z carries gravity.
            shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp((fromMs + i * 20L) * 1000000L)
                            .setValues(new float[] {acceleration, 0f, 9.8f}).build());
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean state(int value) {
        return CameraScreenActivity.isState(value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until done holds (the audio reader and the camera use threads). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 1500 rounds of 10 ms sleep give about 15 s, plus idle time.
        for (int i = 0; i < 1500; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * The microphone: quiet room noise, and from a set time on one block (512 samples, 64 ms) per
     * letter, L loud and Q quiet.
     */
    static final class Mic implements ShadowAudioRecord.AudioRecordSource {
        /**
         * A fixed seed makes the noise the same on every run.
         */
        private final Random random = new Random(7);
        /**
         * These fields are set from the test thread and read on the reader thread.
         */
        private volatile String blocks = "";
        private volatile long from = Long.MAX_VALUE;
        private int played;
        private volatile Thread reader;

        /**
         * Plays the blocks to the given reader thread (readers left by earlier tests hear quiet) once
         * the detector has listened for 4 s (3 s start-up, then a quiet window).
         */
        void play(Thread to, String pattern) {
            reader = to;
            played = 0;
            blocks = pattern;
            // Wall-clock time, not the looper's, because the reader thread runs in real time.
            from = System.currentTimeMillis() + 4000L;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            // played advances only when the earlier checks pass. Reads from other threads, before
            // from, or past the pattern take no letter and are quiet.
            fill(data, offset, size, Thread.currentThread() == reader && System.currentTimeMillis() >= from && played < blocks.length() && blocks.charAt(played++) == 'L');
            // Every read is reported as full, in blocking or non-blocking mode.
            return size;
        }

        /** A loud block is a full-scale-ish square wave, a quiet one noise of +-30. */
        void fill(short[] data, int offset, int size, boolean loud) {
            for (int i = 0; i < size; i++) {
                // Loud is a square wave of ±20000. Quiet is uniform noise from -30 to 30, since
                // nextInt(61) gives 0 to 60.
                data[offset + i] = (short) (loud ? (i % 2 == 0 ? 20000 : -20000) : random.nextInt(61) - 30);
            }
        }
    }
}
