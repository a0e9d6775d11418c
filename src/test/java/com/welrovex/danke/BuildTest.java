package com.welrovex.danke;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.welrovex.danke.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void launcherIsIndexActivityFromTheAppsOwnManifestAndResources() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        assertEquals("com.welrovex.danke.activity.IndexActivity", found.get(0).activityInfo.name);
        assertEquals(app.getString(R.string.app_name), app.getApplicationInfo().loadLabel(app.getPackageManager()));
    }

    @Test
    public void publishTimeCountsWholeDaysThenMonthsAndRejectsBadInput() {
        long now = System.currentTimeMillis();
        assertEquals("今天", DateUtils.formatPublishTime(String.valueOf(now - DAY / 2)));
        assertEquals("3天前", DateUtils.formatPublishTime(String.valueOf(now - 3 * DAY - 1000)));
        assertEquals("1月前", DateUtils.formatPublishTime(String.valueOf(now - 45 * DAY)));
        assertEquals("暂无", DateUtils.formatPublishTime(String.valueOf(now + 2 * DAY)));
        assertEquals("暂无", DateUtils.formatPublishTime("not a time"));
    }
}
