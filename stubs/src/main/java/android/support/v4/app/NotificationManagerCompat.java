// Stand-in for the Android support library's NotificationManagerCompat over the platform NotificationManager.
package android.support.v4.app;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerCompat {
    private final NotificationManager mNotificationManager;

    private NotificationManagerCompat(Context context) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    public void notify(int id, android.app.Notification notification) {
        mNotificationManager.notify(id, notification);
    }

    public void cancelAll() {
        mNotificationManager.cancelAll();
    }
}
