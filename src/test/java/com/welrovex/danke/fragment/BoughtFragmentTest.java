/*
 * Tests the purchases root fragment and its course tab against the stub server. shown signs in,
 * starts a bare Host activity and adds the given root fragment. It then runs the main looper one
 * task at a time until the first /albums/bought/v2 request is out, and switches the server to an
 * end folder so later pages come back empty. Finally it finds the BoughtFragment among the root's
 * children or the host's fragments. The test checks the first page's request, its two rows and
 * their titles, and that tapping a row opens StudyActivity with album 42.
 */
package com.welrovex.danke.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.activity.StudyActivity;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.stub.server.ApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/** My purchases: the root's two tabs and the course tab's list from the server. */
@RunWith(RobolectricTestRunner.class)
public class BoughtFragmentTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/bought/page");
    }

    /** Tabs live in the app's own activities; any of them will do as the host. */
    public static class Host extends BaseActivity {
    }

    /**
     * Kept so the test can read the activity that a row's tap starts.
     */
    private Host host;

    private BoughtFragment shown(Fragment root) throws Exception {
        Served.signIn();
        Served.services();
        host = Robolectric.buildActivity(Host.class).setup().get();
        int from = server.received().size();
        // Resets the server to the first-page folder, since an earlier call leaves it on the end
        // folder.
        server.serve(new File("src/test/resources/bought/page"));
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, root).commitNow();
        // The server answers by path alone: once the first page is out, the next pages are empty.
        // (one task at a time, so the first answer can't lead to a second request before the switch)
        for (int i = 0; i < 2000 && !Served.since(server, from).toString().contains("/albums/bought/v2"); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // (the server picks a request's folder before it keeps the request, so no wait is needed here)
        server.serve(new File("src/test/resources/bought/end"));
        Served.settle(server);
        // Looks among the root's child fragments first, then among the host's, in case the root
        // passed in is the course tab itself.
        for (Fragment child : root.getChildFragmentManager().getFragments()) {
            if (child instanceof BoughtFragment) {
                return (BoughtFragment) child;
            }
        }
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof BoughtFragment) {
                return (BoughtFragment) f;
            }
        }
        throw new AssertionError("no course tab");
    }

    @After
    public void signOut() {
        Served.signOut();
    }

    @Test
    public void boughtCoursesComeFromTheServerAndOpenTheirStudyScreen() throws Exception {
        int from = server.received().size();
        BoughtFragment courses = shown(new BoughtRootFragment());
        assertTrue(Served.since(server, from).toString(),
                Served.since(server, from).contains("GET /albums/bought/v2?orderId=0&pageSize=10"));

        ListView list = courses.getView().findViewById(R.id.listview);
        // the answer is handled on Volley's threads: wait for its rows, not for quiet
        for (long end = System.currentTimeMillis() + 10000; list.getAdapter().getCount() - list.getHeaderViewsCount()
                - list.getFooterViewsCount() < 2 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // The first data row comes right after the headers.
        int first = list.getHeaderViewsCount();
        // Builds each row afresh with no recycled view, so the titles are read whether or not the
        // row is laid out.
        assertEquals("Reading Club", ((TextView) list.getAdapter().getView(first, null, list).findViewById(R.id.ibl_tv_title)).getText().toString());
        assertEquals("Songs at night", ((TextView) list.getAdapter().getView(first + 1, null, list).findViewById(R.id.ibl_tv_title)).getText().toString());

        // Taps the first data row by position and id, with no view.
        list.performItemClick(null, first, first);
        Intent study = shadowOf(host).getNextStartedActivity();
        assertEquals(StudyActivity.class.getName(), study.getComponent().getClassName());
        assertEquals(42L, study.getLongExtra("albumId", -1));
    }
}
