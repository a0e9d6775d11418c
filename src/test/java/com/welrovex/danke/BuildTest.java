/*
 * Robolectric checks on the built app: the manifest's launcher activity and label, the AppCompat
 * theme, the window animations of the dialog styles, and DateUtils' publish-time and time-ago
 * text.
 */
package com.welrovex.danke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.view.animation.AnimationUtils;

import com.welrovex.danke.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    /**
     * One day in milliseconds, the unit the publish-time cases are built from.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void launcherIsIndexActivityFromTheAppsOwnManifestAndResources() {
        Application app = RuntimeEnvironment.getApplication();
        // Limited to the app's own package, so launchers from other packages on the device cannot
        // satisfy or break the count.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // Exactly one launcher entry is required, so a second launcher activity fails the test.
        assertEquals(1, found.size());
        assertEquals("com.welrovex.danke.activity.IndexActivity", found.get(0).activityInfo.name);
        // The application's label must resolve to the app_name string.
        assertEquals(app.getString(R.string.app_name), app.getApplicationInfo().loadLabel(app.getPackageManager()));
    }

    @Test
    public void themeIsAppCompatWithoutActionBarAndDialogStylesAnimateTheirWindows() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the AppCompat theme attributes as seen through AppTheme.
        TypedArray theme = new ContextThemeWrapper(app, R.style.AppTheme)
                .obtainStyledAttributes(android.support.v7.appcompat.R.styleable.AppCompatTheme);
        // hasValue is checked first so the default true passed to getBoolean cannot hide a theme
        // that never sets windowActionBar.
        assertTrue(theme.hasValue(android.support.v7.appcompat.R.styleable.AppCompatTheme_windowActionBar));
        assertFalse(theme.getBoolean(android.support.v7.appcompat.R.styleable.AppCompatTheme_windowActionBar, true));
        theme.recycle();
        int[] windowAnimations = {android.R.attr.windowEnterAnimation, android.R.attr.windowExitAnimation};
        // Each dialog style must name enter and exit animations that load; a missing attribute
        // gives resource id 0, which loadAnimation cannot load, so the test fails.
        for (int style : new int[]{R.style.dialogTran, R.style.dialogTranRight, R.style.dialogScale, R.style.dialogAlpha}) {
            TypedArray a = app.obtainStyledAttributes(style, windowAnimations);
            for (int i = 0; i < windowAnimations.length; i++) {
                assertNotNull(AnimationUtils.loadAnimation(app, a.getResourceId(i, 0)));
            }
            a.recycle();
        }
    }

    @Test
    public void publishTimeCountsWholeDaysThenMonthsAndRejectsBadInput() {
        long now = System.currentTimeMillis();
        // Half a day ago still reads as today.
        assertEquals("今天", DateUtils.formatPublishTime(String.valueOf(now - DAY / 2)));
        // Three days and one second ago shows whole days, so the extra second does not change the
        // count.
        assertEquals("3天前", DateUtils.formatPublishTime(String.valueOf(now - 3 * DAY - 1000)));
        // Forty-five days ago already reads as one month.
        assertEquals("1月前", DateUtils.formatPublishTime(String.valueOf(now - 45 * DAY)));
        // A time in the future and a string that is not a number both give the same fallback text.
        assertEquals("暂无", DateUtils.formatPublishTime(String.valueOf(now + 2 * DAY)));
        assertEquals("暂无", DateUtils.formatPublishTime("not a time"));
    }

    @Test
    public void timeAgoOfAMomentAgoIsJustNowInAnyZone() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched to UTC and restored in finally, so other tests in the same
        // JVM keep their zone even if the assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // One second ago must read as just now.
            assertEquals("刚刚", DateUtils.formatTimeAgo(System.currentTimeMillis() - 1000));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
