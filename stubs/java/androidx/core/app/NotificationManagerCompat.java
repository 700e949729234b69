package androidx.core.app;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Stand-in for NotificationManagerCompat of the AndroidX Core library (androidx.core:core), which
 * is served only as an AAR that the compile path does not take: the one call the SDK makes,
 * answered by the platform NotificationManager.
 */
public final class NotificationManagerCompat {

    private final NotificationManager notificationManager;

    private NotificationManagerCompat(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    /**
     * False when the user turned this app's notifications off (or, on Android 13 and later, did
     * not grant POST_NOTIFICATIONS).
     */
    public boolean areNotificationsEnabled() {
        return notificationManager.areNotificationsEnabled();
    }
}
