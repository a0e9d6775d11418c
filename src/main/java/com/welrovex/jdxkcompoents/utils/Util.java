/*
 * Static helpers shared by the components: unit and time conversion, screen and bar sizes, finding
 * the Activity behind a context, showing or hiding bars, network state, touch interception, string
 * checks, MD5 and stream reading. Several methods build on getActivity, so they do nothing when no
 * Activity lies behind the context.
 */
package com.welrovex.jdxkcompoents.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import com.welrovex.jdxkcompoents.listener.ReadStreamListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

public class Util {

    /** dp to px with the display's density. */
    public static int dip2px(float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // which gives 5.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int sp2px(Context context, float sp) {
        // Unlike dip2px, this truncates and uses the given context's metrics, which follow the
        // user's font scale.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    /** {width, height} of the screen in px. */
    public static int[] getScreenWidthAndSizeInPx() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Looked up by name in the system resources; the result is 0 when the device has no such
        // dimension.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The Activity a (possibly wrapped) context belongs to, or null. */
    public static Activity getActivity(Context context) {
        // Unwraps ContextWrapper layers until an Activity appears; an application context ends the
        // loop and gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static AppCompatActivity getAppCompActivity(Context context) {
        Activity activity = getActivity(context);
        // Null when the Activity is not an AppCompatActivity, and then the show and hide methods
        // skip their action bar part.
        return activity instanceof AppCompatActivity ? (AppCompatActivity) activity : null;
    }

    public static void showSupportActionBar(Context context, boolean actionBar, boolean statusBar) {
        AppCompatActivity activity = getAppCompActivity(context);
        if (actionBar && activity != null) {
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                // The animation is turned off so the bar shows at once rather than sliding in.
                ab.setShowHideAnimationEnabled(false);
                ab.show();
            }
        }
        // Clearing FLAG_FULLSCREEN brings the status bar back; hideSupportActionBar sets the flag
        // again.
        if (statusBar && getActivity(context) != null) {
            getActivity(context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void hideSupportActionBar(Context context, boolean actionBar, boolean statusBar) {
        AppCompatActivity activity = getAppCompActivity(context);
        if (actionBar && activity != null) {
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setShowHideAnimationEnabled(false);
                ab.hide();
            }
        }
        if (statusBar && getActivity(context) != null) {
            getActivity(context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** Shows the navigation keys again (leaving full screen). */
    public static void hideNavKey(Context context) {
        Activity activity = getActivity(context);
        if (activity != null) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    public static boolean getCurrentScreenLand(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Milliseconds as mm:ss, or h:mm:ss from one hour on. */
    public static String stringForTime(long timeMs) {
        // Zero, negative values and 24 hours or more all give "00:00". Example: 3725000 ms is 3725
        // s, shown as "01:02:05".
        if (timeMs <= 0 || timeMs >= 24L * 60 * 60 * 1000) {
            return "00:00";
        }
        return getSecondFormat(timeMs / 1000, false);
    }

    /** Seconds as mm:ss; with hours when there are any or when showHour is set. */
    public static String getSecondFormat(long seconds, boolean showHour) {
        // Negative input is treated as 0, which gives "00:00".
        if (seconds < 0) {
            seconds = 0;
        }
        long h = seconds / 3600;
        long m = seconds / 60 % 60;
        long s = seconds % 60;
        // Example: 125 s without showHour gives "02:05", and with showHour "00:02:05".
        if (h > 0 || showHour) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", m, s);
    }

    /** ConnectivityManager.TYPE_* of the active network, or -1 when there is none. */
    public static int getCurrentNetType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Only a connected network counts: one that exists but is still connecting also gives -1.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        // A null context or a missing service counts as no network.
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static void requestParentDisInterceptTE(View v) {
        ViewParent parent = v.getParent();
        if (parent != null) {
            // Stops every ancestor from intercepting the rest of this gesture, so the view keeps
            // the touches; requestParentInterceptTE undoes it.
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    public static void requestParentInterceptTE(View v) {
        ViewParent parent = v.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNetImg(String path) {
        return path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }

    public static int getBitTo10(boolean bit) {
        return bit ? 1 : 0;
    }

    public static String getMD5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Each byte becomes two lowercase hex digits, giving a 32-character string.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // On failure the decimal hashCode is returned instead, which is shorter and not hex.
            return String.valueOf(s.hashCode());
        }
    }

    public static byte[] readInputStream(InputStream in) {
        // No length and no listener are passed, so no progress is reported.
        return readInputStream(in, -1, null);
    }

    /** Reads the stream to its end, reporting progress (0 to 100) against length when it is known. */
    public static byte[] readInputStream(InputStream in, int length, ReadStreamListener l) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 4096-byte chunks. The stream is not closed here, so the caller must close it.
        byte[] buf = new byte[4096];
        int read;
        int total = 0;
        try {
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
                total += read;
                if (l != null && length > 0) {
                    // Example: with length 10000, progress is 40.96 after the first 4096 bytes.
                    l.onReadStream(100f * total / length);
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            // Any read error drops what was read so far and returns null.
            return null;
        }
    }
}
