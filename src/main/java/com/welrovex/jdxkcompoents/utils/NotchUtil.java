/*
 * Detects a display cutout from the window insets of the context's Activity; isNotchScreen runs
 * the same test.
 */
package com.welrovex.jdxkcompoents.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Whether the screen has a notch (display cutout).
 */
public class NotchUtil {

    public static boolean isNotch(Context context) {
        Activity activity = Util.getActivity(context);
        // Display cutouts exist only from API 28 (P), and a context without an Activity has no
        // window to ask.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        View decor = activity.getWindow().getDecorView();
        WindowInsets insets = decor.getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    public static boolean isNotchScreen(Context context) {
        return isNotch(context);
    }
}
