/*
 * Builds and starts a settings intent from the context kept in CompoentsConfig; with no context it
 * does nothing.
 */
package com.welrovex.jdxkcompoents.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.welrovex.jdxkcompoents.CompoentsConfig;

/**
 * Opens the system settings page where the app's notifications are allowed.
 */
public class SettingUtils {

    public static void gotoPermissionSetting() {
        Context context = CompoentsConfig.getContext();
        if (context == null) {
            return;
        }
        Intent intent;
        // From API 26 the app's notification page can be opened directly; older versions open the
        // app details page instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        // Needed because the context may not be an Activity, and starting an activity from such a
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
