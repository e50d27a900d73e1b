// Stand-in for the Android support library's NotificationManagerCompat over the platform NotificationManager.
// The one-letter members are the names the callers use: a = the context, b = the platform manager,
// c = the lock guarding d, d = the side channel (created on first use), e.a(manager) = cancel all,
// class a = a cancel-all task for a package, class i = the side channel whose handler a runs such tasks
// (message 0) on the main thread.
package android.support.v4.app;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class NotificationManagerCompat {
    public static final Object c = new Object();
    public static i d;
    public final Context a;
    public final NotificationManager b;

    private NotificationManagerCompat(Context context) {
        a = context;
        b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    public void notify(int id, android.app.Notification notification) {
        b.notify(id, notification);
    }

    public void cancelAll() {
        e.a(b);
    }

    public static final class e {
        public static void a(NotificationManager manager) {
            manager.cancelAll();
        }
    }

    public static final class a {
        final String a;

        public a(String packageName) {
            a = packageName;
        }
    }

    public static final class i {
        public final Handler a;

        public i(final Context context) {
            a = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0 && ((a) msg.obj).a.equals(context.getPackageName())) {
                        e.a((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
                    }
                }
            };
        }
    }
}
