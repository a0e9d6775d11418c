/*
 * Checks that the downloads screen, opened from MainActivity's last tab after a signed-in start,
 * shows the storage figures that StartPath.device registers for the app's folders. The server is
 * started once for the class, and each test signs out afterwards so the signed-in state does not
 * carry over.
 */
package com.welrovex.danke;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.danke.activity.DownLoadedManagerActivity;
import com.welrovex.stub.server.ApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A screen reached from the start runs on the device the start gives: the downloads screen reads its storage. */
@RunWith(RobolectricTestRunner.class)
public class StartDownloadsTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = StartPath.serve(new File("start/documents"));
    }

    @After
    public void signOut() {
        Served.signOut();
    }

    @Test
    public void theDownloadsScreenReachedFromTheStartShowsTheDevicesStorage() throws Exception {
        Served.signIn();
        Activity main = StartPath.start(server);
        // the last tab, then its downloads row
        ((ViewGroup) main.findViewById(R.id.bottom_bar)).getChildAt(3).performClick();
        // Child 3 of bottom_bar is clicked as the last tab, and the settle lets that tab's work
        // finish before its downloads row is clicked.
        StartPath.settle(server);
        main.findViewById(R.id.layout_download).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DownLoadedManagerActivity.class.getName(), next.getComponent().getClassName());

        DownLoadedManagerActivity downloads = Robolectric.buildActivity(DownLoadedManagerActivity.class, next).setup().get();
        StartPath.settle(server);
        // Of 2097152 blocks, 524288 are free, so 75 percent of the bar is used; total and free
        // sizes keep the same 4 to 1 ratio, 8.59 to 2.15 GB.
        assertEquals(75, ((ProgressBar) downloads.findViewById(R.id.ad_progress_storage)).getProgress());
        assertEquals("总空间8.59 GB/剩余2.15 GB", ((TextView) downloads.findViewById(R.id.ad_tv_storage)).getText().toString());
    }
}
