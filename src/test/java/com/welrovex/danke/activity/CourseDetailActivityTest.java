/*
 * Opens album 42's detail page, signed in, against the stub server loaded from the detail
 * documents. It checks what an unbought album shows: its title, its price with the 元 suffix, and a
 * lesson list that leaves out the empty catalog. Clicking a started lesson only shows a toast and
 * starts nothing, and the @After sign-out resets the sign-in made at the start.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.stub.server.ApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CourseDetailActivityTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/detail");
    }

    @After
    public void signOut() {
        Served.signOut();
    }

    @Test
    public void albumDetailShowsTitlePriceAndLessonsLockedUntilBought() throws Exception {
        Served.signIn();
        Served.services();
        // Index of the first request this test can cause, read by Served.since below.
        int from = server.received().size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseDetailActivity.class).putExtra("albumId", 42L);
        CourseDetailActivity activity = Robolectric.buildActivity(CourseDetailActivity.class, intent).setup().get();
        Served.settle(server);
        // the answer is handled on Volley's threads: wait for the lessons it brings, not for quiet
        ListView lessonList = activity.findViewById(R.id.list_course_detail);
        LoginActivityTest.waitUntil(() -> Served.since(server, from).contains("GET /albums?albumId=42")
                && lessonList.getAdapter() != null && lessonList.getAdapter().getCount() > 0);
        // Checked again with the request list as the message, so a failure shows what was asked.
        assertTrue(Served.since(server, from).toString(), Served.since(server, from).contains("GET /albums?albumId=42"));

        assertEquals("Reading Club", ((TextView) activity.findViewById(R.id.tv_title_name)).getText().toString());
        assertEquals("19.90元", ((TextView) activity.findViewById(R.id.tv_common_price)).getText().toString());
        // the catalog with no entries is left out; a started lesson of an unbought album is locked
        ListView lessons = activity.findViewById(R.id.list_course_detail);
        assertEquals(2, lessons.getAdapter().getCount());
        // getView with no recycled view builds the second row directly, without a layout pass.
        View second = lessons.getAdapter().getView(1, null, lessons);
        assertEquals("Lesson two", ((TextView) second.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("已开课", ((TextView) second.findViewById(R.id.tv_learn_state)).getText().toString());
        // The built row is clicked at position 1 with id 1; the locked lesson answers with a toast
        // instead of starting an activity.
        lessons.performItemClick(second, 1, 1);
        assertEquals("请报名后查看课程", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
