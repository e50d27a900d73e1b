package com.obvirix.snapclap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.obvirix.stubs.account.AccountServer;
import com.obvirix.stubs.media.MediaStoreProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the account server replacement on loopback and walks the app from its launcher intent. */
abstract class AccountBase {
    /**
     * Shared by every test in the JVM, so only the first call to serve() starts a server.
     */
    static AccountServer server;
    static String serverUrl;

    @Before
    public void device() throws Exception {
        serve();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), CameraScreenActivity.class);
        // The app's own task is running with the camera screen on top, as on a device.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    /** Starts the server once and points the app (a device with an Android id) at it. */
    static void serve() throws Exception {
        if (server == null) {
            // The URL takes whatever port the server reports, so no fixed port is assumed.
            server = new AccountServer(0);
            serverUrl = "http://127.0.0.1:" + server.getPort();
        }
        // Runs on every call, not only the first, so each test starts with the cached API dropped.
        useServer(serverUrl);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Points the account API at url (the API is built once, so the cached one is dropped). */
    static void useServer(String url) throws Exception {
        System.setProperty("snapclap.account.url", url);
        // Reflection on a private static field: renaming snapClapApi fails here at run time, not
        // at compile time.
        Field api = AcraApplication.class.getDeclaredField("snapClapApi");
        api.setAccessible(true);
        // The target is null because the field is static.
        api.set(null, null);
    }

    static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app()).getString(key, null);
    }

    static Activity launch() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        // The launcher activity comes from the manifest, so these tests follow whichever activity
        // it names.
        String name = app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    /** Builds the activity that from started, checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // This also consumes the started intent, so a second call sees the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** From the app's start through the intro to the sign screen with the button's action. */
    static SignActivity openSign(int introButton) throws Exception {
        Activity intro = next(launch(), TabbedActivity.class);
        intro.findViewById(introButton).performClick();
        return next(intro, SignActivity.class);
    }

    /** Runs the main looper until done holds (network replies come from other threads). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms sleep give about 10 s, plus the time the looper takes.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
