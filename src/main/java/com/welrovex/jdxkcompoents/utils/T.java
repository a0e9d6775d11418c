/*
 * Shows short toasts, doing nothing when the context or message is null, and asks whether the app
 * may post notifications.
 */
package com.welrovex.jdxkcompoents.utils;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

public class T {

    public static void showShort(Context context, CharSequence message) {
        if (context == null || message == null) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
