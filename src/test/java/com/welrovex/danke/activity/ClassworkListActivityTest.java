/*
 * Opens ClassworkListActivity for album 5 against documents served from the homework folder,
 * checks the list request, and then checks what a tap on each of the two homework items leads to.
 * The list fills after setup returns, so the test idles the main looper in a loop until the items
 * arrive. A tap on the unstarted item opens nothing. A tap on the started item goes to
 * StudentInfoActivity until a result reports the details complete, and after that it opens
 * ClassworkDetailActivity.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.welrovex.danke.Served;
import com.welrovex.danke.R;
import com.welrovex.stub.server.ApiServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The homework list of an album from the server, and where a homework leads. */
@RunWith(RobolectricTestRunner.class)
public class ClassworkListActivityTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = ApiServer.shared().serve(new File("src/test/resources/homework/documents"));
        System.setProperty("danke.api.base", server.base());
    }

    /**
     * The adapter's items without headers or footers, which is the count the screen's own data
     * gives.
     */
    private static int items(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void listShowsTheHomeworkAndAStartedOneAsksForStudentInfoFirst() throws Exception {
        Served.services();
        int before = server.received().size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClassworkListActivity.class).putExtra("albumId", 5L);
        Activity screen = Robolectric.buildActivity(ClassworkListActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.listview);
        // Idles the main looper every 50 ms for up to 10 seconds until both items are in; if they
        // never arrive, the check for 2 below reports it.
        long end = System.currentTimeMillis() + 10000;
        while (items(list) < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The first request after before is the list query. The album id and the ALBUM type are
        // checked with contains, so the order of the parameters does not matter.
        ApiServer.Received asked = server.received().get(before);
        assertEquals("/homework/list", asked.path);
        assertTrue(asked.query, asked.query.contains("itemId=5") && asked.query.contains("itemType=ALBUM"));
        assertEquals(2, items(list));

        // ShadowListView's performItemClick takes the adapter position with headers included, so
        // header is the first homework item.
        int header = list.getHeaderViewsCount();
        // not started yet: nothing opens
        shadowOf(list).performItemClick(header + 1);
        assertNull(shadowOf(screen).getNextStartedActivity());
        // started, but the student's details are missing: the student info screen comes first
        shadowOf(list).performItemClick(header);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(StudentInfoActivity.class.getName(), next.getComponent().getClassName());
        // once the details are given, the homework itself opens
        shadowOf(screen).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra("userCompleted", true));
        shadowOf(list).performItemClick(header);
        assertEquals(ClassworkDetailActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
