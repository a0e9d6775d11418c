/*
 * Sets an activity's status bar in one of two ways, with several aliases that lead to them. The
 * transparent style lets content draw behind the bar from Lollipop on, and uses the older
 * translucent flag before that. The colour style does nothing before Lollipop. From Marshmallow
 * on, the light-bar flag turns the icons dark.
 */
package com.welrovex.danke.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar styles. The default style lets the page draw under a transparent status bar with
 * dark icons; the other fills the bar with a colour.
 */
public class StatusBarUtils {

    /** The page draws under a transparent status bar, whose icons are dark. */
    public static void setTransparent(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag is cleared because setStatusBarColor has no effect while it is
            // set. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets the window paint the bar's
            // colour.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            // LAYOUT_FULLSCREEN lays the content out under the bar, so the page must leave room at
            // its top itself. LAYOUT_STABLE keeps the insets steady.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            window.getDecorView().setSystemUiVisibility(flags);
        } else {
            // Before Lollipop the bar can't be fully transparent; the translucent flag gives a
            // dimmed bar with content drawn under it.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /** Fills the status bar with the colour ("#RRGGBB"); icons are dark on a light colour. */
    public static void setColor(Activity activity, String color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        // parseColor throws IllegalArgumentException on a string it can't read, before the window
        // is touched.
        int value = Color.parseColor(color);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(value);
        // Starts from 0, so this replaces the flags setTransparent set, and content no longer
        // draws under the bar.
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isLight(value)) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    private static boolean isLight(int color) {
        // Weights 299, 587 and 114 add up to 1000, so the limit is 186 on a 0–255 scale. White
        // gives 255000 and counts as light. #FFAF0A gives 76245 + 102725 + 1140 = 180110, so its
        // icons stay light.
        return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 186000;
    }

    // The pages name the two styles in several ways.

    public static void setStatusBar(Activity activity) {
        setTransparent(activity);
    }

    public static void setLightStatusBar(Activity activity) {
        setTransparent(activity);
    }

    public static void initStatusBar(Activity activity) {
        setTransparent(activity);
    }

    public static void applyDefault(Activity activity) {
        setTransparent(activity);
    }

    public static void applyStatusBar(Activity activity) {
        setTransparent(activity);
    }

    public static void setupStatusBar(Activity activity) {
        setTransparent(activity);
    }

    public static void setStatusBar(Activity activity, String color) {
        setColor(activity, color);
    }

    public static void setStatusBarColor(Activity activity, String color) {
        setColor(activity, color);
    }
}
