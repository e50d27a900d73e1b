package com.obvirix.snapclap;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvirix.stubs.media.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The phone app's start: the manifest's launcher intent starts its activity in Robolectric, the
 * main looper runs, each activity that the screen hands on to is started in turn, and the screen
 * shown last is printed (activity and visible texts).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(launcher);
        // As on a device, the app's own task is running, with the launcher activity on top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), launcher.activityInfo.name);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(task));
        Activity shown = null;
        // At most 5 hand-offs, so a screen that keeps starting another cannot loop forever.
        for (int hops = 0; intent != null && hops < 5; hops++) {
            try {
                // The first intent is the implicit launcher intent, so it has no component and the
                // resolved launcher name is used.
                Class<? extends Activity> type = Class.forName(intent.getComponent() != null ? intent.getComponent().getClassName()
                        : launcher.activityInfo.name).asSubclass(Activity.class);
                shown = Robolectric.buildActivity(type, intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Posted work runs first, so a hand-off started from a handler is seen below.
            idleMainLooper();
            intent = shadowOf(shown).getNextStartedActivity();
            // Implicit intents are resolved to a class here. If nothing handles one, the loop
            // stops and the current screen is printed.
            if (intent != null && intent.getComponent() == null) {
                ResolveInfo next = shown.getPackageManager().resolveActivity(intent, 0);
                intent = next == null ? null : intent.setClassName(shown, next.activityInfo.name);
            }
        }
        // shown is set, because the loop body runs at least once for the non-null launcher intent.
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        print(shown.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Only what is on the screen: pages kept beside the current one lie outside it.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        // Empty texts are skipped, so only readable lines are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
