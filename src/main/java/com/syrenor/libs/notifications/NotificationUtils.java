package com.syrenor.libs.notifications;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Helpers shared by the notification classes.
 */
class NotificationUtils {

    /**
     * Whether the user lets this app post notifications (the app's notification toggle).
     */
    static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
