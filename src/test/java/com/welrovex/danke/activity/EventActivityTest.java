/*
 * Opens the events page against the canned share/ok answers, waits for its list, and checks the
 * rows built from the /columns/event answer. It also checks what a block tap starts for a
 * signed-out user and then for a signed-in one. Rows are read through RecyclerView view holders,
 * so a position must be laid out before title() or a click can reach it. close() settles the
 * server, tears the activity down and signs out after each test.
 */
package com.welrovex.danke.activity;

import static com.welrovex.danke.activity.PunchActivityTest.sent;
import static com.welrovex.danke.activity.PunchActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The events page: each module with blocks under its title, and a block opening its target. */
@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {

    private static ApiServer server;
    private ActivityController<EventActivity> opened;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/share/ok");
    }

    @After
    public void close() throws Exception {
        Served.settle(server);
        opened.pause().stop().destroy();
        Served.signOut();
    }

    /**
     * findViewHolderForAdapterPosition returns null for positions not laid out, which is why the
     * wait below checks position 3 first.
     */
    private static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.h1_tv_title)).getText().toString();
    }

    @Test
    public void modulesShowUnderTheirTitlesAndABlockOpensItsTargetForASignedInUser() throws Exception {
        // Points the shared server at the ok answers again before the page asks for them.
        server.serve(new File("src/test/resources/share/ok"));
        Served.services();
        int from = server.received().size();
        opened = Robolectric.buildActivity(EventActivity.class).setup();
        EventActivity page = opened.get();
        // Looks up the page's /columns/event request made after from.
        sent(server, from, "/columns/event");
        RecyclerView list = page.findViewById(R.id.recyclerView);
        until(() -> list.getAdapter().getItemCount() > 0 && list.findViewHolderForAdapterPosition(3) != null);

        // two blocks under the first title; the module with no blocks is left out; then the footer
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Reading week", title(list, 0));
        assertEquals("Big one", title(list, 3));

        // Position 1 is the first block; signed out, its tap starts LoginFirstActivity.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.hpi_fl_raito).performClick();
        assertEquals(LoginFirstActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // Signing in without rebuilding the page changes the next tap's outcome, so the sign-in
        // state is read when the tap happens.
        Served.signIn();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.hpi_fl_raito).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), next.getComponent().getClassName());
        // The block's target is album 3, passed as the albumId long extra.
        assertEquals(3L, next.getLongExtra("albumId", 0));
    }
}
