/*
 * Checks CollectListActivity, the favourites list. It checks what a tap opens for each kind of
 * item, the cancel request a confirmed long press sends, and that a reload empties the list once
 * the server holds nothing. shown brings the screen up in steps, so the first page comes from the
 * page folder and any later request from the end folder. Removal goes through the list's
 * long-click listener and the dialog's confirm button, and its result is read from the requests
 * made after the long press.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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
import java.util.List;
import java.util.concurrent.Callable;

/** Favourites: a tap opens the course or recommendation, a long press takes it off the list. */
@RunWith(RobolectricTestRunner.class)
public class CollectListActivityTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/collect/page");
    }

    @After
    public void signOut() {
        Served.signOut();
    }

    /**
     * Kept in a field so a test can pause and resume the same screen after shown returns.
     */
    private ActivityController<CollectListActivity> controller;

    /**
     * The server answers by path alone: should the list show its end and ask for the next page,
     * that comes from a folder whose page is empty. The list asks only once laid out, when the
     * window shows, and the first page is in before that.
     */
    private CollectListActivity shown() throws Exception {
        Served.signIn();
        Served.services();
        server.serve(new File("src/test/resources/collect/page"));
        // visible is left out here, so the request for the next page, made once the list is laid
        // out, cannot happen before the first page is in.
        controller = Robolectric.buildActivity(CollectListActivity.class)
                .create().start().postCreate(null).resume();
        ListView list = controller.get().findViewById(R.id.listview);
        long end = System.currentTimeMillis() + 20000;
        // Idles the main looper every 10 ms for up to 20 seconds until rows appear.
        while (count(list) == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // From here on every path answers from the end folder, including a next-page request and
        // any later reload.
        server.serve(new File("src/test/resources/collect/end"));
        // Only now is the window shown, which is when the list asks for more.
        controller.visible().topActivityResumed(true);
        Served.settle(server);
        return controller.get();
    }

    private static int count(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static Intent tap(CollectListActivity favourites, int item) {
        ListView list = favourites.findViewById(R.id.listview);
        // The item index counts from the first row after the headers.
        int position = list.getHeaderViewsCount() + item;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(favourites).getNextStartedActivity();
    }

    /** Long-presses the item and confirms; returns what was sent once the condition holds. */
    private static List<String> remove(CollectListActivity favourites, int item, Callable<Boolean> done) throws Exception {
        ListView list = favourites.findViewById(R.id.listview);
        int position = list.getHeaderViewsCount() + item;
        // Calls the listener directly with a view built by the adapter, so the row need not be
        // laid out.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        // Counted after the long press and before confirming, so the returned list starts with the
        // cancel request.
        int from = server.received().size();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_confirm).performClick();
        // done decides when the removal's effect can be seen: a shorter list on success, or a
        // toast on failure.
        LoginActivityTest.waitUntil(done);
        Served.settle(server);
        return Served.since(server, from);
    }

    @Test
    public void opensWhatWasTappedAndALongPressRemovesIt() throws Exception {
        int from = server.received().size();
        CollectListActivity favourites = shown();
        List<String> sent = Served.since(server, from);
        // The first page is ten items, with pageNo 1.
        assertTrue(sent.toString(), sent.contains("GET /collect/mine?pageSize=10&pageNo=1"));
        ListView list = favourites.findViewById(R.id.listview);
        assertEquals(3, count(list));

        // Item 0 is a recommendation and opens by recId 31. Item 1 is a course in album 40 and
        // opens in BrowseActivity as AUDIO.
        Intent rec = tap(favourites, 0);
        assertEquals(RecommendActivity.class.getName(), rec.getComponent().getClassName());
        assertEquals(31L, rec.getLongExtra("recId", -1));
        Intent course = tap(favourites, 1);
        assertEquals(BrowseActivity.class.getName(), course.getComponent().getClassName());
        assertEquals(41L, course.getLongExtra("courseId", -1));
        assertEquals(40L, course.getLongExtra("albumId", -1));
        assertEquals("AUDIO", course.getStringExtra("albumType"));

        sent = remove(favourites, 0, () -> count(list) == 2);
        // A recommendation is cancelled by type REC and its recId. After that, the course moves up
        // to the first row.
        assertTrue(sent.toString(), sent.contains("POST /collect/cancel {\"type\":\"REC\",\"recId\":31}"));
        assertEquals(2, count(list));
        assertEquals("Lesson one", ((TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list)
                .findViewById(R.id.cli_course_title)).getText().toString());
    }

    @Test
    public void aBookOpensAsABookACourseIsRemovedByItsIdAndAFailedRemovalKeepsTheRow() throws Exception {
        CollectListActivity favourites = shown();
        ListView list = favourites.findViewById(R.id.listview);
        // Item 2 is a book. It opens with the BOOK type and the freeBook page type, by course id
        // 51.
        Intent book = tap(favourites, 2);
        assertEquals(51L, book.getLongExtra("courseId", -1));
        assertEquals("BOOK", book.getStringExtra("albumType"));
        assertEquals("freeBook", book.getStringExtra("pageType"));

        server.serve(new File("src/test/resources/collect")); // no documents: removal fails
        List<String> sent = remove(favourites, 1,
                () -> "no document for /collect/cancel".equals(ShadowToast.getTextOfLatestToast()));
        // The course is cancelled by its courseId 41, not by its album id.
        assertTrue(sent.toString(), sent.contains("POST /collect/cancel {\"type\":\"COURSE\",\"courseId\":41}"));
        assertEquals("no document for /collect/cancel", ShadowToast.getTextOfLatestToast());
        // A failed removal keeps all three rows.
        assertEquals(3, count(list));
    }

    @Test
    public void aReloadAfterAllWereTakenOffElsewhereEmptiesTheList() throws Exception {
        CollectListActivity favourites = shown();
        ListView list = favourites.findViewById(R.id.listview);
        assertEquals(3, count(list));

        // the server now holds none of them
        int from = server.received().size();
        // Marks the favourites as changed before the pause and resume below, which then ask for
        // page 1 again.
        CollectListActivity.onCollectChanged();
        controller.pause().resume();
        Served.settle(server);
        assertTrue(Served.since(server, from).toString(), Served.since(server, from).contains("GET /collect/mine?pageSize=10&pageNo=1"));
        // The reload reads from the end folder that shown switched to, so the list empties.
        assertEquals(0, count(list));
    }
}
