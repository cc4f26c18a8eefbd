// Stand-in for the support library's NotificationManagerCompat, built on the framework NotificationManager.
package android.support.v4.app;

import android.app.NotificationManager;
import android.content.Context;

/** Cancels notifications through the framework NotificationManager. */
public final class NotificationManagerCompat {
    private final NotificationManager manager;

    private NotificationManagerCompat(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    public void cancel(int id) {
        manager.cancel(id);
    }
}
