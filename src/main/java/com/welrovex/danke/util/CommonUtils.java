/*
 * Static helpers shared across the app, with no state of their own. They cover device and app
 * info, dp and money formatting, view measurement, WebView setup and teardown, navigation by
 * content type or push payload, logout teardown, file I/O, and media queries. Most read the
 * application singleton, so they work without an Activity. handlePushJump parses a JSON target and
 * passes several types on to navigateByType. initWebSettings uses getVersionName and
 * isNetworkAvailable, and the Tencent destroyWebView calls clearCookies. logout guards its UI
 * calls with isActivityAlive and runs its whole teardown from the study-time upload callback.
 */
package com.welrovex.danke.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welrovex.danke.activity.BookDetailActivity;
import com.welrovex.danke.activity.BookIndexActivity;
import com.welrovex.danke.activity.BrowseActivity;
import com.welrovex.danke.activity.ClassworkDetailActivity;
import com.welrovex.danke.activity.CommonBrowseActivity;
import com.welrovex.danke.activity.CourseDetailActivity;
import com.welrovex.danke.activity.DanKeCommonColumnDetailActivity;
import com.welrovex.danke.activity.DankeReadingActivity;
import com.welrovex.danke.activity.EventActivity;
import com.welrovex.danke.activity.LiveDetailActivity;
import com.welrovex.danke.activity.MainActivity;
import com.welrovex.danke.activity.PlayerDetailActivity;
import com.welrovex.danke.activity.PunchActivity;
import com.welrovex.danke.activity.RecommendActivity;
import com.welrovex.danke.activity.SettingsActivity;
import com.welrovex.danke.activity.ShareStudyProgressActivity;
import com.welrovex.danke.activity.SpecialColumnDetailActivity;
import com.welrovex.danke.activity.StudentReviewActivity;
import com.welrovex.danke.activity.StudyActivity;
import com.welrovex.danke.activity.StudyAudioActivity;
import com.welrovex.danke.activity.StudyAudioVideoActivity;
import com.welrovex.danke.activity.VideoDetailV2Activity;
import com.welrovex.danke.activity.VideoIntroduceActivity;
import com.welrovex.danke.activity.VocabularySeriesActivity;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.BookVip;
import com.welrovex.danke.bean.VideoPlayerSettingBean;
import com.welrovex.danke.callback.PageLifecycleListener;
import com.welrovex.danke.global.MyApplication;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.jsbridge.impmodule.ServiceModule;
import com.welrovex.danke.manager.ActivityStackManager;
import com.welrovex.danke.manager.UploadManager;
import com.welrovex.danke.manager.VideoCacheManager;
import com.welrovex.danke.manager.VideoDownloadManager;
import com.welrovex.danke.widget.alivideo.AliDemandVideoPlayer;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.device.id.util.DeviceIdUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共方法类
 */

public class CommonUtils {
    /** 获取设备ID */
    public static String getDeviceId() {
        // Passes the application singleton to DeviceIdUtils, so it needs no Activity context; the
        // identifier is returned exactly as that library produces it.
        String ret;
        ret = DeviceIdUtils.getDeviceId(MyApplication.getInstance());
        return ret;
    }

    /**
     * 将dp转换成与之相等的px
     *
     * @param dpValue
     * @return
     */
    public static int dpToPx(float dpValue) {
        // Uses the system Resources density rather than a Context's, so it can be called from
        // anywhere. Adding 0.5f before the int cast truncates rounds to the nearest pixel.
        // Example: density 2.0 and 10.3 dp gives 20.6 + 0.5 = 21.1, returned as 21.
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 功能：获取版本名
     */
    public static String getVersionName() {
        String version = "";
        try {
            // Any exception during the lookup, not only a missing package, yields an empty string,
            // so callers such as the user-agent builder never see an exception.
            version = MyApplication.getInstance()
                                   .getPackageManager()
                                   .getPackageInfo(MyApplication.getInstance().getPackageName(),
                                                   0)
                                   .versionName;
        } catch (Exception e) {
            return "";
        }
        return version;
    }

    /**
     * Reads versionCode of this app's own package. It returns -1 only when the package manager
     * can't find the package, after logging the exception.
     */
    public static int getVersionCode() {
        try {
            return MyApplication.getInstance().getPackageManager()
                                .getPackageInfo(MyApplication.getInstance().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return -1;
    }

    /**
     * Hashes the string's bytes in the platform default charset. Each of the 16 digest bytes
     * becomes two hex digits, giving 32 characters. The & 0xFF turns a negative byte such as -1
     * into 255 ("ff") before formatting. Returns null only when MD5 is unavailable; a null input
     * throws.
     */
    public final static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest)
                hexString.append(String.format("%02x",aMessageDigest & 0xFF));
            return hexString.toString().toLowerCase(Locale.getDefault());
        } catch (NoSuchAlgorithmException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * Looks up the platform dimension named status_bar_height and returns it in pixels. If the
     * name isn't found, getIdentifier returns 0, and getDimensionPixelSize then throws
     * Resources.NotFoundException.
     */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        return res.getDimensionPixelSize(resourceId);
    }

    /**
     * Same lookup for the navigation_bar_height dimension, with the same not-found behavior. The
     * value is the configured dimension in pixels.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        int height = res.getDimensionPixelSize(resourceId);

        return height;
    }

    /**
     * 比较版本号
     *
     * @param version1
     * @param version2
     * @return 0:相等 大于0：version1>version2 小于0: version1<version2
     */
    public static int compareVersion(String version1, String version2) {
        // An empty or null version sorts before any non-empty one, and two empty versions are
        // equal.
        if (TextUtils.isEmpty(version1) && TextUtils.isEmpty(version2)) {
            return 0;
        } else if (TextUtils.isEmpty(version1)) {
            return -1;
        } else if (TextUtils.isEmpty(version2)) {
            return 1;
        }
        // split takes a regex, so the dot is escaped. Example: "1.2.3" becomes ["1", "2", "3"].
        String[] v1 = version1.split("\\.");
        String[] v2 = version2.split("\\.");
        int len = Math.min(v1.length, v2.length);
        int diff = 0;

        // Within each shared segment the longer string wins first, so numeric segments compare by
        // value without parsing. Example: "1.10" vs "1.9" gives 2 - 1 = 1 at index 1. Segments of
        // equal length fall back to String.compareTo, which orders equal-length digit strings
        // numerically.
        for (int i = 0; i < len; i++) {
            diff = v1[i].length() - v2[i].length();

            if (0 != diff) {
                break;
            }

            diff = v1[i].compareTo(v2[i]);

            if (0 != diff) {
                break;
            }
        }
        // When all shared segments match, the version with more segments is greater. Example:
        // "1.2" vs "1.2.0" gives 2 - 3 = -1. Only the sign of the result is meaningful, not its
        // magnitude.
        diff = (diff != 0) ? diff : v1.length - v2.length;
        return diff;
    }

    /**
     * Decides on the first process whose importance is FOREGROUND: it returns true only if that
     * process's name equals this package name. A null or empty list, or no foreground entry, gives
     * false.
     */
    public static boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) MyApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        if (infos == null || infos.size() == 0) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : infos) {
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return info.processName.equals(MyApplication.getInstance().getPackageName());
            }
        }
        return false;
    }

    /**
     * 判断应用是否已经安装
     *
     * @param context 上下文
     * @param mPackageName 包名
     * @return true：已安装， false：未安装
     */
    public static final boolean isPackageInstalled(Context context, final String mPackageName) {
        // GET_UNINSTALLED_PACKAGES also matches packages that were removed but kept their data, so
        // those count as installed. Only NameNotFoundException produces false.
        try {
            context.getPackageManager().getApplicationInfo(mPackageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * 判断是否有网络连接
     *
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null context or no active network returns false. Otherwise the result is the network's
        // isAvailable flag, which is a different check from isConnected.
        if (context != null) {
            // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // 获取网络连接管理的对象
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                // 判断当前网络是否已经连接
                if (info.isAvailable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 创建圆角drawable
     *
     * @param colorStr
     * @param radius
     * @return
     */
    public static GradientDrawable createCornerDrawable(String colorStr, float radius) {
        // The radius is taken in dp and converted with dpToPx. colorStr goes through
        // Color.parseColor, which throws IllegalArgumentException for an unrecognized string.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(radius));
        drawable.setColor(Color.parseColor(colorStr));
        return drawable;
    }

    /**
     * Unlike createCornerDrawable, the radii are used as raw pixels. GradientDrawable expects
     * eight values, an x and a y radius for each corner, starting top-left and going clockwise.
     */
    public static GradientDrawable createCornerRadiiDrawable(String colorStr, float[] radii) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadii(radii);
        drawable.setColor(Color.parseColor(colorStr));
        return drawable;
    }

    /**
     * 创建按钮点击的状态图
     *
     * @param pressedDrawable
     * @param normalDrawable
     * @return
     */
    public static StateListDrawable createPressedStateDrawable(Drawable pressedDrawable,
                                                               Drawable normalDrawable) {
        // StateListDrawable uses the first state set that matches, and an empty set matches every
        // state. The pressed entry must therefore be added first, or it would never be shown.
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
        bg.addState(new int[] {}, normalDrawable);
        return bg;
    }

    /**
     * 注销
     *
     * @param activity
     */
    public static void logout(BaseActivity activity) {
        // The loading popup is shown only while the activity is alive. All teardown waits for the
        // study-time upload callback.
        if (isActivityAlive(activity)) {
            activity.commonPopUp.showLoadingText("正在注销...");
        }
        // Both callbacks run the same teardown, so logout completes whichever of the two the
        // session manager reports.
        UserSessionManager.getInstance().uploadStudyTime(new PageLifecycleListener() {
            @Override
            public void onStart() {
                if (isActivityAlive(activity)) {
                    activity.commonPopUp.dismiss();
                }
                // Order of teardown: clear login data, refresh the JS service module's token and
                // uid, save the current audio state and the video cache, then finish
                // picture-in-picture activities.
                UserSessionManager.getInstance().clearLoginData();
                ServiceModule.updateTokenUid();
                AudioServiceClient.saveStateNow();
                VideoCacheManager.getInstance().saveCache(true);
                ActivityStackManager.getInstance().finishAllInPip();

                //清空音频播放队列
                if (AudioServiceClient.getQueueSize() != 0 &&
                    EmptyUtils.isNotEmpty(AudioServiceClient.getCurrentMusicInfo()) &&
                    EmptyUtils.isNotEmpty(MainActivity.getInstance())) {
                    AudioServiceClient.clearPlaylist();
                    MainActivity.getInstance().onCloseClick();
                }

                // The floating video window is closed only when the main activity instance exists.
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().closeVideoWindow();
                }

                // Switches the main screen back to its first page.
                MainActivity.translateToPage(0);

                // Cancels every notification this app has posted, then broadcasts the user-change
                // action so that registered receivers can reset their state.
                NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancelAll();
                activity.sendBroadcast(new Intent("com.welrovex.danke.changeuser"));
                // Clears pending downloads and resets uploads. The calling screen is finished only
                // when its simple class name matches the settings screen; other callers stay open.
                VideoDownloadManager.getInstance().clearAllDownloads();
                UploadManager.getInstance().reset();
                if (activity.getClass().getSimpleName().equalsIgnoreCase(SettingsActivity.class.getSimpleName())) {
                    activity.finish();
                }
            }

            @Override
            public void onStop() {
                // Runs exactly the same teardown as onStart.
                onStart();
            }
        });
    }

    /**
     * Whole-yuan amounts print with no decimals; others get two decimals using DecimalFormat's
     * default HALF_EVEN rounding. Examples: 1500 becomes "15", 1234 becomes "12.34" and 5 becomes
     * "0.05". The int cast limits the whole-number branch to values that fit in an int.
     */
    public static String formatCentsToYuan(double cent) {
        if (cent % 100 == 0) {
            return String.valueOf((int) (cent / 100));
        } else {
            DecimalFormat df = new DecimalFormat("######0.00");
            return df.format(cent / 100d);
        }
    }

    /**
     * Divides by ten with the same pattern. Examples: 30 becomes "3", 35 becomes "3.50" and 7
     * becomes "0.70".
     */
    public static String formatTenths(double number) {
        if (number % 10 == 0) {
            return String.valueOf((int) (number / 10));
        } else {
            DecimalFormat df = new DecimalFormat("######0.00");
            return df.format(number / 10d);
        }
    }

    /**
     * measure(0, 0) passes a spec of 0, which is UNSPECIFIED mode with size 0, so each row reports
     * the height it wants. Divider heights are not included here. A fresh view is built for every
     * row because convertView is null, so the cost grows with the item count.
     */
    public static int getListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return 0;
        }
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(0, 0);
            height += item.getMeasuredHeight();
        }
        return height;
    }

    /**
     * Sums the rows the same way, adds (count - 1) dividers, and writes the total into the list's
     * layout params so the list sizes to show every row. Example: three rows of 40 px with 1 px
     * dividers give 120 + 2 = 122. The list must already have layout params.
     */
    public static void fixListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(0, 0);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        height += (adapter.getCount() - 1) * listView.getDividerHeight();
        params.height = height;
        listView.setLayoutParams(params);
    }

    /**
     * 获取用户可用分辨率
     *
     * @return X:宽度 y:高度
     */
    public static int[] getScreenSize() {
        // Fills the metrics from the application's default display and returns {widthPixels,
        // heightPixels}, in pixels.
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager)MyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        return new int[] { dm.widthPixels,dm.heightPixels };
    }

    public static File createTempImageFile(Context context) {
        // Only builds a File path named by the current millisecond time; nothing is created on
        // disk. The path is in the external storage root when it is mounted, otherwise in the
        // app's cache dir.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return new File(Environment.getExternalStorageDirectory() + File.separator + new Date().getTime() + ".jpg");
        } else {
            return new File(context.getCacheDir(), String.valueOf(new Date().getTime()) + ".jpg");
        }
    }

    public static int getMediaDuration(String url) {
        // The duration metadata is in milliseconds and is rounded to the nearest whole second.
        // Examples: 61499 becomes 61 and 61500 becomes 62.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(url);
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            LogUtils.log("媒体时长=" + duration);
            return (Integer.parseInt(duration) + 500) / 1000;
        } catch (Exception ex) {
            // Any failure returns 0, including a missing duration that makes parseInt throw.
            return 0;
        } finally {
            // release is always attempted, and its own exceptions are swallowed so they can't
            // replace the value being returned.
            try {
                mmr.release();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Opens the screen for a content type, matched case-insensitively. What id means depends on
     * the type, and values carries extras that only the URL and content types read.
     */
    public static void navigateByType(Context context, long id, String targetType,
                                      HashMap<String, Object> values) {
        if (EmptyUtils.isEmpty(targetType)) {
            return;
        }
        if ("ALBUM".equalsIgnoreCase(targetType)) {
            CourseDetailActivity.startCourseDetailActivity(context, id);
        } else if ("PROJECT".equalsIgnoreCase(targetType)) {
            SpecialColumnDetailActivity.startSpecialColumnDetailActivity(context, id);
        } else if ("SERIES".equalsIgnoreCase(targetType)) {
            VocabularySeriesActivity.startVocabularySeriesAcitivity(context, id);
        } else if ("LIVE".equalsIgnoreCase(targetType)) {
            LiveDetailActivity.startLiveDetailActivity(context, id);
        } else if ("VIDEO".equalsIgnoreCase(targetType)) {
            VideoIntroduceActivity.startVideoIntroduceActivity(context, id);
        } else if ("URL".equalsIgnoreCase(targetType)) {
            // For URL, values holds the address under "targetName" together with the page title.
            // With no values, nothing opens.
            if (EmptyUtils.isNotEmpty(values)) {
                CommonBrowseActivity.startCommonBrowseActivity(context, (String)values.get("targetName"),
                                                               (String)values.get("title"));
            }
        } else if ("INDEX".equalsIgnoreCase(targetType)) {
            // Starts the main activity and switches it to its first page.
            MainActivity.startMainActivity(context);
            MainActivity.translateToPage(0);
        } else if ("BOOK".equalsIgnoreCase(targetType)) {
            // id 0 opens the book index and a positive id opens that book; a negative id opens
            // nothing.
            if (0 == id) {
                BookIndexActivity.startBookIndexActivity(context);
            } else if (id > 0) {
                BookDetailActivity.actionToBookDetailActivity(context, id);
            }
        } else if ("NONE".equalsIgnoreCase(targetType)) {
        } else if ("REC".equalsIgnoreCase(targetType)) {
            RecommendActivity.actionToRecommendActivity(context, id);
        } else if ("BOOK_CONTENT".equalsIgnoreCase(targetType)) {
            // A non-positive id falls back to the book index instead of opening content.
            if (id <= 0) {
                BookIndexActivity.startBookIndexActivity(context);
            } else {
                long courseId = -1;
                String albumName = "";
                String lessonName = "";
                if (EmptyUtils.isNotEmpty(values)) {
                    if (values.get("courseId") != null) {
                        try {
                            // The cast requires a Long. If the map stored another type, for
                            // example an Integer, the ClassCastException is logged and courseId
                            // stays -1.
                            courseId = (Long) values.get("courseId");
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                    albumName = values.get("albumName") != null ? (String) values.get("albumName") : "";
                    lessonName = values.get("lessonName") != null ? (String) values.get("lessonName") : "";
                    // With empty values nothing starts, even for a positive id. The last argument
                    // tags the browse as book content.
                    BrowseActivity.startBrowseActivityByType(context, courseId, id, albumName, lessonName,
                                                             (String) values.get("sensorsContent"),
                                                             (String) values.get("pageType"),
                                                             (String) values.get("type"), "BOOK");
                }
            }
        } else if ("COURSE_CONTENT".equalsIgnoreCase(targetType)) {
            // values is read without a null check here, so callers must pass a non-null map for
            // COURSE_CONTENT. It extracts the same keys as BOOK_CONTENT and tags the browse
            // "AUDIO".
            long courseId = -1;
            String albumName = "";
            String lessonName = "";
            if (values.get("courseId") != null) {
                try {
                    courseId = (Long) values.get("courseId");
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            albumName = values.get("albumName") != null ? (String) values.get("albumName") : "";
            lessonName = values.get("lessonName") != null ? (String) values.get("lessonName") : "";
            BrowseActivity.startBrowseActivityByType(context, courseId, id, albumName, lessonName,
                                                     (String) values.get("sensorsContent"),
                                                     (String) values.get("pageType"),
                                                     (String) values.get("type"), "AUDIO");
        } else if ("ADMINISTRATION".equalsIgnoreCase(targetType) ||
                   "TEACHING".equalsIgnoreCase(targetType)) {
            // Both column types open the same detail screen, with the lowercased type string as
            // its key.
            DanKeCommonColumnDetailActivity.actionToCommonCoumnDetailActivity(context,
                                                                              targetType.toLowerCase(),
                                                                              "");
        } else if ("EVENT".equalsIgnoreCase(targetType)) {
            EventActivity.startEventActivity(context);
        } else if ("STUDY_AUDIO".equalsIgnoreCase(targetType)) {//音频课程
            StudyAudioActivity.startStudyAudioActivity(context, id);
        } else if ("STUDY_VIDEO".equalsIgnoreCase(targetType)) {//视频课程
            VideoDetailV2Activity.startVideoDetailV2Activity(context, id);
        } else if ("STUDY_AUDIOVIDEO".equalsIgnoreCase(targetType)) {//音视频课程
            StudyAudioVideoActivity.startStudyAudioVideoActivity(context, id);
        } else if ("READING".equalsIgnoreCase(targetType)) {//精读
            DankeReadingActivity.actionToDankeReadingActivity(context);
        } else {
            // Any unrecognized type asks the session manager to show the old-version dialog.
            UserSessionManager.getInstance().requestOldVersionDialog();
        }
    }


    /**
     * Push type 1 or 3 with a non-empty target type and id routes by type, and targetId must be a
     * JSON object string whose keys vary by type. Push type 2 always opens the player. Other push
     * types, or type 1 or 3 with a missing field, do nothing, and so does an unmatched target
     * type.
     */
    public static void handlePushJump(final Context context, int pushType, String targetType, String targetId) {
        if ((1==pushType || 3 == pushType) && EmptyUtils.isNotEmpty(targetType) && EmptyUtils.isNotEmpty(targetId)) {
            if ("COURSE_HOMEWORK".equalsIgnoreCase(targetType)) {
                try {
                    // Missing keys take defaults: albumId and questionId become -1 and index
                    // becomes 0. Malformed JSON is logged and nothing opens.
                    JSONObject jsonObject = new JSONObject(targetId);
                    long albumId = jsonObject.optLong("albumId",-1);
                    int index = jsonObject.optInt("index", 0);
                    long questionId = jsonObject.optLong("questionId",-1);
                    StudentReviewActivity.startStudentReviewActivity(context,pushType,questionId,albumId
                            ,index,targetType);
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else if ("AUDIO_HOMEWORK".equalsIgnoreCase(targetType)) {
                try {
                    // Parsed the same way as COURSE_HOMEWORK, passing its own type string on to
                    // the review screen.
                    JSONObject jsonObject = new JSONObject(targetId);
                    long albumId = jsonObject.optLong("albumId",-1);
                    int index = jsonObject.optInt("index", 0);
                    long questionId = jsonObject.optLong("questionId",-1);
                    StudentReviewActivity.startStudentReviewActivity(context,pushType,questionId,albumId
                            ,index,targetType);
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else if ("COURSE_COMMENT".equalsIgnoreCase(targetType)) {
                try {
                    // Comment pushes pass courseId, albumId and index, each defaulting as above,
                    // to the punch screen with the push type.
                    JSONObject jsonObject = new JSONObject(targetId);
                    long courseId = jsonObject.optLong("courseId",-1);
                    long albumId = jsonObject.optLong("albumId",-1);
                    int  index   = jsonObject.optInt("index", 0);
                    PunchActivity.startPunchActivityPushUse(context,courseId,albumId,index,pushType,targetType);
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else if ("AUDIO_COMMENT".equalsIgnoreCase(targetType)) {
                try {
                    JSONObject jsonObject = new JSONObject(targetId);
                    long courseId = jsonObject.optLong("courseId",-1);
                    long albumId = jsonObject.optLong("albumId",-1);
                    int  index   = jsonObject.optInt("index", 0);
                    PunchActivity.startPunchActivityPushUse(context,courseId,albumId,index,pushType,targetType);
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else if ("REC_COMMENT".equalsIgnoreCase(targetType)) {
                try {
                    // Only recId is read. courseId -1 and index 0 are fixed, and recId is passed
                    // in the position used for the album id.
                    JSONObject jsonObject = new JSONObject(targetId);
                    long courseId = -1;
                    long commentId = jsonObject.optLong("recId",-1);
                    int index = 0;
                    PunchActivity.startPunchActivityPushUse(context,courseId,commentId,index,pushType,targetType);
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else if ("COURSE".equalsIgnoreCase(targetType)) {
                try {
                    // Opens the study screen at the given index of the album, with false as the
                    // final flag.
                    JSONObject jsonObject = new JSONObject(targetId);
                    long albumId = jsonObject.optLong("albumId",-1);
                    int index = jsonObject.optInt("index", 0);
                    StudyActivity.startStudyActivity(context,index,albumId,false);
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else if ("AUDIO".equalsIgnoreCase(targetType)) {
                try {
                    JSONObject jsonObject = new JSONObject(targetId);
                    long albumId = jsonObject.optLong("albumId",-1);
                    StudyAudioActivity.startStudyAudioActivity(context, albumId);
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else if ("ALBUM".equalsIgnoreCase(targetType)) {
                try {
                    JSONObject jsonObject = new JSONObject(targetId);
                    long albumId = jsonObject.optLong("albumId",-1);
                    // Passes null values to navigateByType, which works because its ALBUM, SERIES,
                    // PROJECT and LIVE branches never read values.
                    navigateByType(context,albumId,targetType,null);
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else if ("SERIES".equalsIgnoreCase(targetType)) {
                try {
                    JSONObject jsonObject = new JSONObject(targetId);
                    long seriesId = jsonObject.optLong("seriesId",-1);
                    navigateByType(context,seriesId,targetType,null);
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else if ("PROJECT".equalsIgnoreCase(targetType)) {
                try {
                    JSONObject jsonObject = new JSONObject(targetId);
                    // PROJECT reads its id from the "seriesId" key, the same key SERIES uses.
                    long seriesId = jsonObject.optLong("seriesId",-1);
                    navigateByType(context,seriesId,targetType,null);
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else if ("H5".equalsIgnoreCase(targetType)) {
                try {
                    JSONObject jsonObject = new JSONObject(targetId);
                    // A missing url key falls back to a fixed default address; the title passed on
                    // is null.
                    String url = jsonObject.optString("url", "https://www.lessons.example");
                    CommonBrowseActivity.startCommonBrowseActivity(context,url,null);
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else if ("LIVE".equalsIgnoreCase(targetType)) {
                try {
                    JSONObject jsonObject = new JSONObject(targetId);
                    long liveId = jsonObject.optLong("liveId",-1);
                    navigateByType(context,liveId,targetType,null);
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else if ("VIDEO".equalsIgnoreCase(targetType)) {
                try {
                    JSONObject jsonObject = new JSONObject(targetId);
                    long videoId = jsonObject.optLong("videoId",-1);
                    VideoIntroduceActivity.startVideoIntroduceActivity(context,videoId);
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else if ("BOOK".equalsIgnoreCase(targetType)) {
                try {
                    JSONObject jsonObject = new JSONObject(targetId);
                    long bookId = jsonObject.optLong("bookId", -1);
                    // bookId 0 opens the index and a positive id opens the book. A missing key
                    // gives -1, which opens nothing.
                    if ( 0 ==  bookId) {
                        BookIndexActivity.startBookIndexActivity(context);
                    }else if (bookId > 0) {
                        BookDetailActivity.actionToBookDetailActivity(context, bookId);
                    }
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else if ("REC".equalsIgnoreCase(targetType)) {
                try {
                    JSONObject jsonObject = new JSONObject(targetId);
                    long recId = jsonObject.optLong("recId", -1);
                    RecommendActivity.actionToRecommendActivity(context, recId);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }else if ("ALBUM_CERT".equalsIgnoreCase(targetType)) {
                try {
                    JSONObject jsonObject = new JSONObject(targetId);
                    long courseId = jsonObject.optLong("albumId", -1);
                    ShareStudyProgressActivity.startShareStudyProgressActivity(context,courseId);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }else if ("HOMEWORK".equalsIgnoreCase(targetType)) {
                try {
                    JSONObject jsonObject = new JSONObject(targetId);
                    // optLong without a fallback returns 0 for a missing key, unlike the -1
                    // default used in the other branches.
                    long answerId = jsonObject.optLong("answerId");
                    long homeworkId = jsonObject.optLong("homeworkId");
                    ClassworkDetailActivity.actionToClassworkDetailActivity(context,homeworkId,answerId);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else if ("ADMINISTRATION".equalsIgnoreCase(targetType) ||
                    "TEACHING".equalsIgnoreCase(targetType)) {
                // No JSON is parsed for these types; targetId only has to be non-empty to pass the
                // outer check.
                DanKeCommonColumnDetailActivity.actionToCommonCoumnDetailActivity(context,
                        targetType.toLowerCase(),
                        "");
            } else if ("EVENT".equalsIgnoreCase(targetType)) {
                EventActivity.startEventActivity(context);
            }
        } else if (2 == pushType) { // 全部都跳播放器
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one. The player opens 1000 ms later whatever targetType is.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlayerDetailActivity.startPlayerDetailActivity(context);
                }
            },1000);
        }
    }

    public static void destroyWebView(WebView webView) {
        // Null or empty input is ignored. The view is detached from its parent first, then loading
        // stops, JavaScript is disabled and the content and children are cleared. destroy comes
        // last, and any Throwable it raises is swallowed.
        if (EmptyUtils.isEmpty(webView)) {
            return;
        }
        ViewParent parent = webView.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(webView);
        }
        webView.stopLoading();
        webView.getSettings().setJavaScriptEnabled(false);
        webView.clearView();
        webView.removeAllViews();
        try {
            webView.destroy();
        } catch (Throwable t) {
        }
    }

    public static void destroyWebView(com.tencent.smtt.sdk.WebView webView) {
        // All cookies are cleared, not only session ones, before the null check, so they are wiped
        // even when no view is passed. The rest is the same teardown for the Tencent view.
        clearCookies(false);
        if (EmptyUtils.isEmpty(webView)) {
            return;
        }
        ViewParent parent = webView.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(webView);
        }
        webView.stopLoading();
        webView.getSettings().setJavaScriptEnabled(false);
        webView.clearView();
        webView.removeAllViews();
        try {
            webView.destroy();
        } catch (Throwable t) {
        }
    }

    public static WebSettings initWebSettings(WebView webView) {
        // Returns null when there is no view; otherwise it configures the view's own settings
        // object and returns it.
        if (EmptyUtils.isEmpty(webView)) {
            return null;
        }
        WebSettings webSettings =  webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置自适应屏幕
        webSettings.setSupportZoom(true);   //支持缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);  //支持自动加载图片
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content mode exists only from API 21.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setUseWideViewPort(true);    //设置此属性，可任意比例缩放
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // The cache mode is chosen once, at setup time, from the current connectivity: online uses
        // normal HTTP caching, and offline prefers cached content.
        if(isNetworkAvailable(webView.getContext())){//网络可用
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }else{//网络不可用
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webSettings.setSupportMultipleWindows(true);
        // Example: version name "2.1.0" appends " JDXK/2.1.0 PLATFORM/3"; an empty version name
        // gives " JDXK/ PLATFORM/3".
        webSettings.setUserAgentString(webSettings.getUserAgentString()+" JDXK/"+CommonUtils.getVersionName()+" PLATFORM/3");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Media may play without a user gesture, set only on API 17 and above.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        // When the flag is set, remote debugging is turned on for every WebView in the process,
        // and only from API 19.
        if (UserSessionManager.hasActiveRequests && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        return webSettings;
    }

    public static com.tencent.smtt.sdk.WebSettings initWebSettings(com.tencent.smtt.sdk.WebView webView) {
        // Same configuration for the Tencent WebView, through its own settings class.
        if (EmptyUtils.isEmpty(webView)) {
            return null;
        }
        com.tencent.smtt.sdk.WebSettings webSettings =  webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置自适应屏幕
        webSettings.setSupportZoom(true);   //支持缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);  //支持自动加载图片
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(0); // 允许混合内容
        }
        webSettings.setUseWideViewPort(true);    //设置此属性，可任意比例缩放
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        if(isNetworkAvailable(webView.getContext())){//网络可用
            webSettings.setCacheMode(com.tencent.smtt.sdk.WebSettings.LOAD_DEFAULT);
        }else{//网络不可用
            webSettings.setCacheMode(com.tencent.smtt.sdk.WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUserAgentString(webSettings.getUserAgentString()+" JDXK/"+CommonUtils.getVersionName()+" PLATFORM/3");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        // Unlike the platform version, this enables debugging without any API level check.
        if (UserSessionManager.hasActiveRequests) {
            com.tencent.smtt.sdk.WebView.setWebContentsDebuggingEnabled(true);
        }
        return webSettings;
    }

    public static void trackPurchase(String type, String name) {
        // Only "ALBUM", "LIVE" and "VIDEO", matched case-sensitively, record an event; other types
        // record nothing. Both branches track the same event name, "buyCourse".
        if ("ALBUM".equals(type)) {
            JSONObject properties = new JSONObject();
            try {
                Context context = MyApplication.getInstance().getApplicationContext();
                properties.put("packageName", context.getPackageName());
                properties.put("albumName", name);
                SensorsDataAPI.sharedInstance().track("buyCourse");
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        } else if ("LIVE".equals(type) || "VIDEO".equals(type)) {
            JSONObject properties = new JSONObject();
            try {
                Context context = MyApplication.getInstance().getApplicationContext();
                properties.put("packageName", context.getPackageName());
                properties.put("liveName", name);
                SensorsDataAPI.sharedInstance().track("buyCourse");
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * 下载图片到相册
     * @param bmp
     * @param context
     * @throws Exception
     */
    public static String saveBitmapToGallery(Bitmap bmp, Context context) throws Exception {
        // The file goes straight into the public DCIM directory, named by the current millisecond
        // time.
        File appDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String fileName = System.currentTimeMillis() + ".png";
        File file = new File(appDir,fileName);

        // Creates the directory when it is missing; the result of mkdirs is not checked.
        if (!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
        }
        FileOutputStream fos = new FileOutputStream(file);
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG,100,fos);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserts a MediaStore row pointing at the file path, then broadcasts a media-scan request
        // for the file. Any exception propagates to the caller; on success the absolute path is
        // returned.
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(scanIntent);
        return file.getAbsolutePath();
    }

    public static boolean isVipValid(BookVip vip) {
        // A null or empty vip counts as invalid; otherwise validity depends only on the hasExpired
        // flag.
        return EmptyUtils.isNotEmpty(vip) && !vip.hasExpired;
    }

    public static boolean isActivityAlive(Context context) {
        // A null context is not alive, and any non-Activity context counts as alive. For an
        // Activity, finishing means not alive, and from API 17 being destroyed does too.
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return !activity.isDestroyed() && !activity.isFinishing();
            } else {
                return !activity.isFinishing();
            }
        }
        return true;
    }

    /**
     * 去掉小数点后的0
     *
     * @return
     */
    public static String trimDecimalZeros(String origin) {
        // Splits at the first dot and keeps the fraction whole if its value is above zero, or
        // drops it if zero. Examples: "12.00" gives "12", "12.50" stays "12.50" with its trailing
        // zero, "12" is returned as is. "1.2.3" makes Float.valueOf(".2.3") throw, leaving the
        // builder empty, so "" is returned.
        StringBuilder sb = new StringBuilder();
        try {
            if (origin.indexOf(".") < 0) {
                return origin;
            }
            String newScale = origin.substring(0, origin.indexOf("."));
            String oldScale = origin.substring(origin.indexOf("."));
            if (Float.valueOf(oldScale) > 0) {
                sb.append(newScale);
                sb.append(oldScale);
            } else {
                sb.append(newScale);
            }
        } catch (NumberFormatException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return String.valueOf(sb);
    }

    /**
     * Reads three hidden InputMethodManager fields by reflection and nulls each one that holds a
     * View belonging to destContext, so the manager stops referencing it. A field holding another
     * context's view ends the loop, leaving the remaining fields untouched. Errors on one field,
     * such as a missing field, are logged and the loop moves on.
     */
    public static void fixInputMethodLeak(Context destContext){
        if (destContext == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) destContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        String[] arr = new String[]{"mCurRootView", "mServedView", "mNextServedView"};
        Field field;
        Object obj_get;
        for (int i = 0; i < arr.length; i++) {
            String param = arr[i];
            try {
                field = imm.getClass().getDeclaredField(param);
                if (field == null) {
                    continue;
                }
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                obj_get = field.get(imm);
                if (obj_get != null && obj_get instanceof View) {
                    View v_get = (View) obj_get;
                    if (v_get.getContext() == destContext) {
                        field.set(imm, null);
                    } else {
                        break;
                    }
                }
            } catch (Throwable e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Returns the first non-empty entry that ends in "mp3", matched case-sensitively with no dot
     * required. Every "https" in it becomes "http", so an address starting with https comes back
     * starting with http. Returns null when the list is empty or nothing matches.
     */
    public static String findMp3Url(ArrayList<String> source) {
        if (EmptyUtils.isNotEmpty(source)) {
            String temp;
            for (int i = 0; i < source.size(); i++) {
                temp = source.get(i);
                if (EmptyUtils.isNotEmpty(temp) && temp.endsWith("mp3")) {
                    return temp.replace("https", "http");
                }
            }
        }
        return null;
    }

    public static void applyPlayerSetting(AliDemandVideoPlayer player, VideoPlayerSettingBean settingBean) {
        // Two flags are fixed for every player and the rest are copied from the bean. Cover images
        // load last, after all flags are set.
        player.setNeedLockFull(true);
        player.setReleaseWhenLossAudio(false);
        player.setHaveAudioFile(settingBean.haveAudioFile);
        player.setShowShareIcon(settingBean.showShare);
        player.setIsTouchWiget(settingBean.isTouchWiget);
        player.setIsTouchWigetFull(settingBean.isTouchWigetFull);
        player.loadCoverImages(settingBean.url,settingBean.cover);
    }

    public static boolean isCurrentAudioPlaying(String audioId, long courseId) {
        // True only when the current path is non-empty, matches audioId case-insensitively, and
        // the current id equals courseId.
        return EmptyUtils.isNotEmpty(AudioServiceClient.getCurrentPath()) && AudioServiceClient.getCurrentPath()
                                                                                                  .equalsIgnoreCase(
                                                                                                          audioId) &&
               AudioServiceClient.getCurrentId() == courseId;
    }

    public static boolean isSameVideo(AliDemandVideoPlayer player, String videoId, long courseId) {
        // Needs a non-empty player and list bean, then matches videoId case-insensitively and
        // audioCourseId exactly.
        return EmptyUtils.isNotEmpty(player) && EmptyUtils.isNotEmpty(player.getListBean()) && player.getListBean()
                                                                                                     .videoId.equalsIgnoreCase(
                videoId) && player.getListBean().audioCourseId == courseId;
    }

    /**
     * 计算子view相对于父view的位置(适用于child是parent的直接或间接leaf，并且parent和child都有measure和layout后才有意义)
     */
    public static Rect getRelativeRect(View parent, View child) {
        // Both views are required; a null view is rejected with an exception rather than a null
        // result.
        if (child == null || parent == null) {
            throw new IllegalArgumentException("parent and child can not be null .");
        }

        // The child's Activity decor view bounds the upward walk. For a non-Activity context
        // decorView stays null, and the walk stops only at parent.
        Activity a = null;
        Context context = child.getContext();
        if (context instanceof Activity) {
            a = (Activity) context;
        }
        View decorView = null;
        if (a != null) {
            decorView = a.getWindow().getDecorView();
        }
        Rect currentRect = new Rect();
        Rect tmpRect = new Rect();
        // When child and parent are the same view, its hit rect is returned, in its own parent's
        // coordinates.
        if (child == parent) {
            child.getHitRect(currentRect);
            return currentRect;
        }

        // getHitRect gives each view's rect in its parent's coordinates, translation included, so
        // summing left and top up the chain yields the offset inside parent. Example: a child at
        // (10, 20) in a container at (5, 5) inside parent gives (15, 25).
        View view = child;
        while (view != decorView && view != parent) {
            view.getHitRect(tmpRect);
            currentRect.left += tmpRect.left;
            currentRect.top += tmpRect.top;
            view = (View) view.getParent();
        }
        // Width and height come from the measured size, not from the hit rect, so any scale on the
        // child isn't reflected.
        currentRect.right = currentRect.left + child.getMeasuredWidth();
        currentRect.bottom = currentRect.top + child.getMeasuredHeight();
        return currentRect;
    }

    /**
     * View的可见高度比例
     */
    public static float getVisibleRatio(View view) {
        if (view == null) {
            return 0;
        }
        // Example: a height of 200 with a visible rect from top 50 to bottom 200 gives 150 / 200 =
        // 0.75. A view with no visible part returns 0.
        float totalHeight = view.getHeight();
        Rect rect = new Rect();
        if (!view.getLocalVisibleRect(rect)) {
            return 0;
        }
        float visibleHeight = rect.bottom - rect.top;
        return visibleHeight / totalHeight;
    }

    public static void clearCookies(boolean sessionOnly) {
        // Uses the Tencent CookieManager. On API 21 and above, removal runs with no callback and
        // flush then persists the result. Older versions remove cookies synchronously and sync
        // through CookieSyncManager.
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (sessionOnly) {
                cookieManager.removeSessionCookies(null);
            } else {
                cookieManager.removeAllCookies(null);
            }
        } else {
            if (sessionOnly) {
                cookieManager.removeSessionCookie();
            } else {
                cookieManager.removeAllCookie();
            }
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            CookieManager.getInstance().flush();
        }else{
            CookieSyncManager.getInstance().sync();
        }
    }

    public static boolean writeStringToFile(File file, String arg, boolean append) {
        // A null file or text returns false without touching the disk. append chooses between
        // appending and overwriting, and closing in finally flushes the buffered text.
        if (file == null || arg == null) {
            return false;
        }

        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(file, append));
            bw.write(arg);
            return true;
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            return false;
        }
        finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    public static byte[] readFileBytes(File f) {
        // A missing file returns null. Otherwise the whole file is read into memory in 512 KiB
        // chunks; an I/O error returns null, and both streams are closed in finally.
        if (!f.exists()) {
            return null;
        }

        try {
            InputStream inputStream = new BufferedInputStream(new FileInputStream(f), 512 * 1024);
            ByteArrayOutputStream bais = null;
            try {
                bais = new ByteArrayOutputStream();
                byte[] bb = new byte[512 * 1024];
                int len;

                while ((len = inputStream.read(bb, 0, bb.length)) != -1) {
                    bais.write(bb, 0, len);
                }

                return bais.toByteArray();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
                return null;
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                if (bais != null) {
                    try {
                        bais.close();
                    } catch (IOException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    public static Drawable getTintedDrawable(Activity activity, @DrawableRes int res, @ColorRes int color) {
        // Copying through the constant state gives a separate instance, and mutate keeps the tint
        // from reaching other drawables that share that state. Bounds are set to the intrinsic
        // size so the drawable can be drawn without a view sizing it.
        Drawable drawable = ContextCompat.getDrawable(activity, res);
        int mColor = ContextCompat.getColor(activity, color);
        final Drawable wrappedDrawable;
        if (drawable.getConstantState() != null) {
            wrappedDrawable = DrawableCompat.wrap(drawable.getConstantState().newDrawable()).mutate();
        } else {
            wrappedDrawable = DrawableCompat.wrap(drawable).mutate();
        }

        wrappedDrawable.setBounds(0, 0, wrappedDrawable.getIntrinsicWidth(), wrappedDrawable.getIntrinsicHeight());
        DrawableCompat.setTint(wrappedDrawable, mColor);
        return wrappedDrawable;
    }

    public static boolean isIntentResolvable(Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which is how
        // startActivity resolves an implicit intent. Returns true when at least one activity
        // matches.
        PackageManager packageManager = MyApplication.getInstance().getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                                                                            PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    public static String toHalfWidth(String input) {
        // Null or empty input returns "". Characters 65281 to 65374 are shifted down by 0xfee0
        // (65248), landing in 33 to 126; for example, 65313 becomes 65. 12288 becomes an ordinary
        // space, and every other char is unchanged.
        if (input == null || input.length() == 0) {
            return "";
        }
        char[] chars = input.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            if (chars[i] == 12288) {
                chars[i] = ' ';
            } else if (65281 <= chars[i] && chars[i] <= 65374) {
                chars[i] -= 0xfee0;
            } else {
                chars[i] = chars[i];
            }
        }
        return new String(chars);
    }

    public static boolean isPictureInPictureSupported() {
        // True only when the device reports the picture-in-picture feature and runs API 26 or
        // later.
        PackageManager pm = MyApplication.getInstance().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) &&
               Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
