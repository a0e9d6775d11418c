/*
 * Exercises the messages screen against a server serving messages/documents: the first-page query,
 * which parts of a row are shown or hidden, the intent a tap starts, and a long-press delete that
 * either succeeds or fails, plus paging from the last message's id. The controller is kept in a
 * static field so that @After can let outstanding requests finish, tear the activity down and sign
 * out, which keeps one test's late responses out of the next. The until and sent helpers come from
 * PunchActivityTest.
 */
package com.welrovex.danke.activity;

import static com.welrovex.danke.activity.PunchActivityTest.sent;
import static com.welrovex.danke.activity.PunchActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** My messages: the list, a tap opening the comments it names, a long press deleting it. */
@RunWith(RobolectricTestRunner.class)
public class MyMessageActivityTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        // Served.serve hands back the shared server, already serving that directory, for this
        // class's tests.
        server = Served.serve("src/test/resources/messages/documents");
    }

    /**
     * Static so that close() can reach whichever test built it. Each test must assign it before
     * close() runs.
     */
    private static ActivityController<MyMessageActivity> opened;

    /** Lets the page's requests end and closes it, so nothing of it runs into the next test. */
    @After
    public void close() throws Exception {
        // Settling before destroy means no response arrives for an activity that is already gone.
        Served.settle(server);
        opened.pause().stop().destroy();
        Served.signOut();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsMessagesATapOpensTheCommentsAndALongPressDeletes() throws Exception {
        Served.signIn();
        Served.services();
        int from = server.received().size();
        opened = Robolectric.buildActivity(MyMessageActivity.class).setup();
        MyMessageActivity screen = opened.get();
        ListView list = screen.findViewById(R.id.listview);
        // Header views come before the data rows, so row i sits at child header + i. That holds
        // only while the first visible position is 0.
        int header = list.getHeaderViewsCount();
        // the stand-in answers every page alike, so the list may load more and move on: back to the top
        until(() -> {
            if (list.getFirstVisiblePosition() != 0) {
                list.setSelection(0);
            }
            // Needs at least two message rows laid out, with the list at the top, so that child
            // indexes match message order.
            return list.getChildCount() >= header + 2 && list.getFirstVisiblePosition() == 0;
        });
        // The first page asks with orderId=0. Later pages pass the id of the last message shown,
        // as the second test checks.
        assertEquals("pageSize=10&orderId=0", sent(server, from, "/messages/list").query);
        View first = list.getChildAt(header);
        assertEquals("Teacher Li", text(first, R.id.name));
        assertEquals("Well done", text(first, R.id.tv_content));
        // The first message has a reply and a detail section, which are shown. The second has
        // neither, so both are GONE.
        assertEquals("My note", text(first, R.id.tv_replay_content));
        assertEquals(View.VISIBLE, first.findViewById(R.id.imml_ll_detail_root).getVisibility());
        View second = list.getChildAt(header + 1);
        assertEquals("Welcome", text(second, R.id.tv_content));
        assertEquals(View.GONE, second.findViewById(R.id.imml_ll_replay_root).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.imml_ll_detail_root).getVisibility());

        // a tap opens the course's comments that the message names
        shadowOf(list).performItemClick(header);
        Intent comments = shadowOf(screen).getNextStartedActivity();
        assertEquals(PunchActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(0, comments.getIntExtra("type", -1));
        assertEquals(11L, comments.getLongExtra("courseId", -1));
        assertEquals(5L, comments.getLongExtra("albumId", -1));
        assertEquals(2, comments.getIntExtra("index", -1));

        // a long press asks, and 删除消息 deletes on the server and from the list
        Object message = list.getItemAtPosition(header);
        // The listener is called directly. It returns true when it consumes the long press and
        // opens the confirm dialog.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, first, header, header));
        Dialog confirm = ShadowDialog.getLatestDialog();
        TextView delete = confirm.findViewById(R.id.delete_confirm);
        assertEquals("删除消息", delete.getText().toString());
        int asked = server.received().size();
        delete.performClick();
        // The first message's id, 50, is sent as the only field of the remove body.
        assertEquals("{\"messageId\":50}", sent(server, asked, "/messages/remove").body);
        until(() -> !confirm.isShowing());
        // The first data position now holds a different object, which means the deleted message
        // was removed from the adapter.
        assertNotSame(message, list.getItemAtPosition(header));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theNextPageStartsAfterTheLastMessageAndAFailedDeleteKeepsTheRow() throws Exception {
        // No sign-in here. The list still loads, and this test only looks at paging and a failed
        // delete.
        Served.services();
        opened = Robolectric.buildActivity(MyMessageActivity.class).setup();
        MyMessageActivity screen = opened.get();
        ListView list = screen.findViewById(R.id.listview);
        int header = list.getHeaderViewsCount();
        until(() -> list.getChildCount() >= header + 2);
        int from = server.received().size();
        // scrolled to the end, the list asks for the messages after the last one shown (id 31)
        until(() -> {
            // The list is selected to its last row on every poll, because each loaded page makes
            // it longer. The wait ends once a request asks for messages after id 31.
            list.setSelection(list.getCount() - 1);
            return Served.since(server, from).toString().contains("/messages/list?pageSize=10&orderId=31");
        });

        // no answer for the delete here: the server's message shows and the row stays
        server.serve(new File("src/test/resources/messages"));
        try {
            Object message = list.getItemAtPosition(header);
            // A null row view is passed, since the listener here works from the position alone.
            list.getOnItemLongClickListener().onItemLongClick(list, null, header, header);
            Dialog confirm = ShadowDialog.getLatestDialog();
            confirm.findViewById(R.id.delete_confirm).performClick();
            until(() -> !confirm.isShowing());
            assertEquals("no document for /messages/remove", ShadowToast.getTextOfLatestToast());
            // The very same object is still at that position, so a failed delete leaves the row in
            // place.
            assertSame(message, list.getItemAtPosition(header));
        } finally {
            server.serve(new File("src/test/resources/messages/documents"));
        }
    }
}
