/*
 * Runs StudyRecordActivity against a local ApiServer and checks that the study records are listed
 * with a day header only on the first record of a day, and that tapping a record opens
 * RecommendActivity for it. The test first serves the page folder, which answers the first page.
 * It then serves the end folder, whose next page is empty, before making the list visible, so that
 * the later page request adds nothing. count() and row() work on the list's adapter, which also
 * holds the header and footer views, and skip them by offset. The @After settles the server, tears
 * the activity down and signs out.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The study record: the server's records under one header a day, and a tap opens the record. */
@RunWith(RobolectricTestRunner.class)
public class StudyRecordActivityTest {

    private static ApiServer server;
    private ActivityController<StudyRecordActivity> page;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/studyrecord/page");
    }

    @After
    public void close() throws Exception {
        // The server is settled before the activity is destroyed, so requests still pending from
        // the page don't reach a destroyed activity.
        Served.settle(server);
        page.pause().stop().destroy();
        Served.signOut();
    }

    private static int count(ListView list) {
        // With header or footer views the ListView's adapter also counts them. For example, one
        // header, two records and one footer give 4 − 1 − 1 = 2 records.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View row(ListView list, int item) {
        // Positions are offset past the header views, and a null convertView makes the adapter
        // build a fresh row that the assertions can read apart from the list's own rows.
        return list.getAdapter().getView(list.getHeaderViewsCount() + item, null, list);
    }

    @Test
    public void showsTheRecordsADayUnderOneHeaderAndATapOpensTheRecord() throws Exception {
        Served.signIn();
        Served.services();
        server.serve(new File("src/test/resources/studyrecord/page"));
        int from = server.received().size();
        // as the profile tab starts it; the list asks for the next page only once it is shown,
        // and that page, from the second folder, is empty
        page = Robolectric.buildActivity(StudyRecordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StudyRecordActivity.class)).create().start().postCreate(null).resume();
        ListView list = page.get().findViewById(R.id.listview);
        // Only once both first-page records are counted is the second folder served, so the first
        // page is not answered from the end folder.
        PunchActivityTest.until(() -> count(list) == 2);
        server.serve(new File("src/test/resources/studyrecord/end"));
        // Making the window visible is what lets the list ask for its next page; the activity was
        // built without visible() for that reason.
        page.visible().topActivityResumed(true);
        Served.settle(server);
        // The first page request must have gone out with pageSize 10 and pageNo 1. On failure the
        // message lists the requests since the activity was built.
        assertTrue(Served.since(server, from).toString(),
                Served.since(server, from).contains("GET /study/record/mine?pageSize=10&pageNo=1"));
        // Still two rows after the empty next page, so an empty page appends nothing.
        assertEquals(2, count(list));

        View first = row(list, 0);
        View second = row(list, 1);
        assertEquals("Pick one", ((TextView) first.findViewById(R.id.sri_course_title)).getText().toString());
        assertEquals("Lesson one", ((TextView) second.findViewById(R.id.sri_course_title)).getText().toString());
        // Both records fall on one day: only the first shows the time header, and the second hides
        // it with GONE, not INVISIBLE.
        assertEquals(View.VISIBLE, first.findViewById(R.id.sri_time_desc_root).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.sri_time_desc_root).getVisibility());

        first.findViewById(R.id.sri_content_root).performClick();
        Intent opened = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(RecommendActivity.class.getName(), opened.getComponent().getClassName());
        // The record's recId, 31, is passed on to the opened page as a long extra; -1 marks a
        // missing extra.
        assertEquals(31L, opened.getLongExtra("recId", -1));
    }
}
