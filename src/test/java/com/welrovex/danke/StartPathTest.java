/*
 * Checks the whole start against the shipped documents. It first checks that the application
 * object is MyApplication with Tinker installed. It then checks that StartPath.start ends on
 * MainActivity, that the start asked for the column index, and that the first tab shows texts from
 * that index.
 */
package com.welrovex.danke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tencent.tinker.lib.tinker.Tinker;
import com.welrovex.danke.global.MyApplication;
import com.welrovex.danke.tinker.TinkerHelper;
import com.welrovex.stub.server.ApiServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The start path through the app's own classes: MyApplication through Tinker's loader, the
 * launcher's IndexActivity, the privacy dialog, the permission, MainActivity and its first tab,
 * filled from the shipped documents by way of the base setting and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = StartPath.serve(new File("start/documents"));
    }

    @Test
    public void launcherReachesMainActivityWhoseFirstTabShowsTheDocuments() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getInstance());
        assertNotNull(TinkerHelper.getApplicationLike());
        assertTrue(Tinker.with(MyApplication.getInstance()).isTinkerInstalled());

        // The count taken before the start lets the check look only at requests the start made,
        // since the shared server keeps earlier ones.
        int before = server.received().size();
        Activity shown = StartPath.start(server);
        assertEquals("com.welrovex.danke.activity.MainActivity", shown.getClass().getName());

        List<String> paths = new ArrayList<>();
        for (ApiServer.Received request : server.received().stream().skip(before).toArray(ApiServer.Received[]::new)) {
            paths.add(request.path);
        }
        // The list of paths is the failure message, so a missing index request shows what was
        // asked instead.
        assertTrue(paths.toString(), paths.contains("/columns/v3/index"));

        List<String> texts = StartPath.firstTabTexts(shown);
        // These texts are the tab's own label and titles served from start/documents; changing
        // those documents changes what this test expects.
        assertTrue(texts.toString(), texts.contains("推荐"));
        assertTrue(texts.toString(), texts.contains("Reading together"));
        assertTrue(texts.toString(), texts.contains("Phonics in ten minutes"));
    }
}
