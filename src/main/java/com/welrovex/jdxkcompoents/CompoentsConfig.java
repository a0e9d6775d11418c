/*
 * Holds the app-wide server address constants and the application Context that the other
 * components read. The static initializer picks one of three address sets by the private mode
 * field. Nothing in the class assigns that field, so it keeps Java's default 0 and the first set
 * is used. REQUEST_URL can then be replaced by a JVM system property. getInstance(Context) must
 * run before getContext() is used, because only the private constructor stores the Context.
 */
package com.welrovex.jdxkcompoents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 工具产品配置
 */
public class CompoentsConfig {
    public static final String HAS_NEW_VERSION = "com.welrovex.jdxk.hasnewversion";

    /**
     * Fixed, whichever branch the static block takes.
     */
    public static final String UPLOAD_AUDIO_URL = "http://audio.appserver.example/";

    /**
     * Non-final, so the static block below fills these in, and any class can also overwrite them.
     */
    public static String REQUEST_URL;
    public static String ACTION_URL;
    public static String SHARE_URL;
    public static String SHARE_GROUP_URL;
    public static String SHARE_CONTNET_URL;
    public static String SHARE_REPORT_URL;
    public static String SHARE_LIVE_URL;
    public static String SHARE_PACKAGE_URL;
    public static String SHARE_PUNCH_URL;
    public static String SHARE_GIFT_URL;
    public static String REWARD_PROFIT_DESC_URL;
    public static String CLOCK_WEB_URL;

    //修改该标记位来实现正式环境与测试环境的切换
    private static int mode;

    static {
        if (mode == 0) {
            REQUEST_URL = "https://student.appserver.example";
            ACTION_URL = "https://stat.appserver.example";
            SHARE_URL = "https://touch.appserver.example/share/";
            SHARE_GROUP_URL = "https://touch.appserver.example/static/touch/index.html#!/groups/";
            SHARE_CONTNET_URL = "https://touch.appserver.example/static/touch/index.html#!/share/content";
            SHARE_REPORT_URL = "https://touch.appserver.example/static/touch/index.html#!/share/report";
            SHARE_LIVE_URL = "https://touch.appserver.example/static/touch/index.html#!/lives/";
            SHARE_PACKAGE_URL = "https://touch.appserver.example/static/touch/index.html#!/packages/";
            SHARE_PUNCH_URL = "https://touch.appserver.example/static/touch/index.html#!/share/checkes/";
            SHARE_GIFT_URL = "https://touch.appserver.example/static/touch/index.html#!/gifts/";
            // REWARD_PROFIT_DESC_URL gets the same value in each of the three branches.
            REWARD_PROFIT_DESC_URL = "https://touch.appserver.example/static/profit";
            CLOCK_WEB_URL = "https://touch.appserver.example/static/touch/index.html#!/groups/";
        } else if (mode == 1) {
            REQUEST_URL = "http://test.student.appserver.example";
            ACTION_URL = "http://test.stat.appserver.example";
            SHARE_URL = "http://test.touch.appserver.example/share/";
            SHARE_GROUP_URL = "http://test.touch.appserver.example/static/touch/index.html#!/groups/";
            SHARE_CONTNET_URL = "http://test.touch.appserver.example/static/touch/index.html#!/share/content";
            SHARE_REPORT_URL = "http://test.touch.appserver.example/static/touch/index.html#!/share/report";
            SHARE_LIVE_URL = "http://test.touch.appserver.example/static/touch/index.html#!/lives/";
            SHARE_PACKAGE_URL = "http://test.touch.appserver.example/static/touch/index.html#!/packages/";
            SHARE_PUNCH_URL = "http://test.touch.appserver.example/static/touch/index.html#!/share/checkes/";
            SHARE_GIFT_URL = "http://test.touch.appserver.example/static/touch/index.html#!/gifts/";
            REWARD_PROFIT_DESC_URL = "https://touch.appserver.example/static/profit";
            CLOCK_WEB_URL = "http://test.touch.appserver.example/static/touch/index.html#!/groups/";
        } else if (mode == 2) {
            REQUEST_URL = "http://dev.student.appserver.example";
            ACTION_URL = "http://test.stat.appserver.example";
            SHARE_URL = "http://test.touch.appserver.example/share/";
            SHARE_GROUP_URL = "http://test.touch.appserver.example/static/touch/index.html#!/groups/";
            SHARE_CONTNET_URL = "http://test.touch.appserver.example/static/touch/index.html#!/share/content";
            SHARE_REPORT_URL = "http://test.touch.appserver.example/static/touch/index.html#!/share/report";
            SHARE_LIVE_URL = "http://test.touch.appserver.example/static/touch/index.html#!/lives/";
            REWARD_PROFIT_DESC_URL = "https://touch.appserver.example/static/profit";
            CLOCK_WEB_URL = "http://test.touch.appserver.example/static/touch/index.html#!/groups/";
        }
        // The API base is a setting, as for the app (UserSessionManager.referrer).
        REQUEST_URL = System.getProperty("danke.api.base", REQUEST_URL);
    }

    private static Context context;
    private static CompoentsConfig instance;

    private CompoentsConfig(Context context) {
        CompoentsConfig.context = context;

    }

    /**
     * Only the first call stores its Context; later calls return the same instance and ignore
     * their argument.
     */
    public static synchronized CompoentsConfig getInstance(Context context) {
        if (instance == null) {
            instance = new CompoentsConfig(context);
        }
        return instance;
    }

    /**
     * Opens the fixed download page in whatever app handles ACTION_VIEW, launched from the given
     * Activity; startActivity throws ActivityNotFoundException if no app can handle it.
     */
    public void update(Activity context) {
        Uri uri = Uri.parse("https://touch.appserver.example/download/origin");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    /**
     * Returns null until getInstance has been called; the media and video cache managers use it
     * for system services and for building the cache server.
     */
    public static Context getContext() {
        return context;
    }

}
