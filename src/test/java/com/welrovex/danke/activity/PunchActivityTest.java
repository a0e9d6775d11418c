/*
 * Tests the comment list page in course mode and in recommendation mode, against documents served
 * by the shared stub server, and lends its waiting helpers to other tests. until drives the main
 * looper in 20 ms steps, because list layout and request replies reach the UI only while the
 * looper runs. sent builds on until to wait for a request logged after a given index. Every test
 * opens the page through open, which stores the controller in a static field so close can settle
 * requests and destroy the page before signing out. Rows are reached through row, which scrolls
 * because the list keeps appending pages.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** A course's comments: like, unlike, post, and delete through the confirmation dialog. */
@RunWith(RobolectricTestRunner.class)
public class PunchActivityTest {

    /**
     * Shared by all tests; each one chooses its document folder through course() or serve.
     */
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/comments/course");
    }

    /**
     * Set by open and read by close, so each test opens exactly one page through open.
     */
    private static ActivityController<PunchActivity> opened;

    /** Lets the page's requests end and closes it, so nothing of it runs into the next test. */
    @After
    public void close() throws Exception {
        Served.settle(server);
        opened.pause().stop().destroy();
        Served.signOut();
    }

    /** Runs the main looper (layout frames included) until the condition holds, at most 15 s. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // The limit is 15 s of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // Fails the test instead of hanging when the condition never holds.
                throw new AssertionError("condition not met in time");
            }
            // Each round advances the looper by 20 ms and also sleeps 20 ms of real time, so
            // threads delivering replies can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Waits for the first request to the path since the index from and returns it. */
    public static ApiServer.Received sent(ApiServer server, int from, String path) throws Exception {
        // A one-element array lets the lambda hand the match back, since a captured local must be
        // effectively final.
        final ApiServer.Received[] found = new ApiServer.Received[1];
        until(() -> {
            List<ApiServer.Received> all = server.received();
            // Rescans from from on every round, so an already-logged request counts. The earliest
            // match wins: with from 4 and matches at 5 and 7, it returns 5.
            for (int i = from; i < all.size(); i++) {
                if (all.get(i).path.equals(path)) {
                    found[0] = all.get(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static PunchActivity course() throws Exception {
        // Re-serves the course documents, because another test switches the server to the check-in
        // set.
        server.serve(new File("src/test/resources/comments/course"));
        // Type 1 with a courseId is course mode; type 2, used in the last test, is recommendation
        // mode.
        return open(new Intent(RuntimeEnvironment.getApplication(), PunchActivity.class)
                .putExtra("type", 1).putExtra("courseId", 11L).putExtra("albumId", 5L)
                .putExtra("albumName", "Album").putExtra("courseName", "Lesson"));
    }

    /** Opens the page and waits for its first rows. */
    private static PunchActivity open(Intent intent) throws Exception {
        Served.services();
        opened = Robolectric.buildActivity(PunchActivity.class, intent).setup();
        PunchActivity screen = opened.get();
        ListView list = screen.findViewById(R.id.listview);
        TextView title = screen.findViewById(R.id.title_text);
        // the label and the first page come by two requests: both shown, a row laid out
        until(() -> title.length() > 0 && items(list) > 0 && list.getChildCount() > list.getHeaderViewsCount());
        return screen;
    }

    private static int items(ListView list) {
        // Counts data rows only: 12 adapter items with 1 header and 1 footer give 10.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * The row on screen; the person scrolls to it first when the list has moved on (the server
     * stand-in answers every page alike, so the list keeps loading more as its end shows).
     */
    private static View row(PunchActivity screen, int position) throws Exception {
        ListView list = screen.findViewById(R.id.listview);
        // position is a data position, so the header count is added to get the adapter position.
        int at = list.getHeaderViewsCount() + position;
        until(() -> {
            if (at >= list.getFirstVisiblePosition() && at <= list.getLastVisiblePosition()) {
                return true;
            }
            // setSelection asks for a scroll; the next looper round lays it out, and the check
            // then passes.
            list.setSelection(at);
            return false;
        });
        // Children are indexed from the first visible row, so subtracting that position gives the
        // child index.
        return list.getChildAt(at - list.getFirstVisiblePosition());
    }

    private static String likes(PunchActivity screen, int position) throws Exception {
        return ((TextView) row(screen, position).findViewById(R.id.pi_tv_like_text)).getText().toString();
    }

    @Test
    public void likesUnlikesPostsAndDeletesOnlyThroughTheDeleteButton() throws Exception {
        Served.signIn();
        int before = server.received().size();
        PunchActivity screen = course();
        assertEquals("全部留言", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Nice lesson", ((TextView) row(screen, 0).findViewById(R.id.pi_tv_content)).getText().toString());
        assertEquals("3赞", likes(screen, 0));

        // Counted here so that sent finds this click's request and not an earlier one.
        int from = server.received().size();
        row(screen, 0).findViewById(R.id.pi_iv_like_icon).performClick();
        // The first row, id 301, is not yet liked, so the click likes it and the count goes from
        // 3赞 to 4赞.
        assertEquals("{\"commentId\":301}", sent(server, from, "/courses/comment/like").body);
        until(() -> "4赞".equals(likes(screen, 0)));

        from = server.received().size();
        row(screen, 1).findViewById(R.id.pi_iv_like_icon).performClick();
        // The second row, id 302, is already liked, so its click unlikes and takes it from 5赞 to
        // 4赞.
        assertEquals("{\"commentId\":302}", sent(server, from, "/courses/comment/unlike").body);
        until(() -> "4赞".equals(likes(screen, 1)));

        // a comment is posted, then the list reloads with the comment label
        from = server.received().size();
        screen.findViewById(R.id.write_liuyan_root).performClick();
        Dialog write = ShadowDialog.getLatestDialog();
        ((EditText) write.findViewById(R.id.clock_content)).setText("My note");
        write.findViewById(R.id.dsbc_submit_icon).performClick();
        // courseId 11 comes from the intent; recId is 0 in course mode.
        assertEquals("{\"content\":{\"text\":\"My note\"},\"courseId\":11,\"recId\":0}",
                sent(server, from, "/courses/comment").body);
        until(() -> ShadowToast.getLatestToast() != null);
        // The success toast uses a custom view, so its text is read from loading_text.
        assertEquals("留言提交成功", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.loading_text)).getText().toString());
        // The reload refetches the served page, so the second row reads 5赞 again in place of the
        // unlike's 4赞.
        until(() -> row(screen, 1) != null && "5赞".equals(likes(screen, 1)));

        // 取消 closes the dialog and keeps the comment (the server's later pages only append)
        ListView list = screen.findViewById(R.id.listview);
        // Kept to compare by identity: the same object at the first data position means no row was
        // removed.
        Object first = list.getItemAtPosition(list.getHeaderViewsCount());
        row(screen, 0).findViewById(R.id.pi_tv_remove).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("留言删除后不可恢复， 是否删除留言？", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        // The button ids run against their wording: sure shows 取消, and cancle is the delete
        // button.
        assertEquals("取消", ((TextView) confirm.findViewById(R.id.sure)).getText().toString());
        // Requests between this count and confirmed must contain no delete.
        int cancelled = server.received().size();
        confirm.findViewById(R.id.sure).performClick();
        assertFalse(confirm.isShowing());
        assertSame(first, list.getItemAtPosition(list.getHeaderViewsCount()));

        // 删除留言 removes the row and posts the delete
        row(screen, 0).findViewById(R.id.pi_tv_remove).performClick();
        confirm = ShadowDialog.getLatestDialog();
        TextView delete = confirm.findViewById(R.id.cancle);
        assertEquals("删除留言", delete.getText().toString());
        int confirmed = server.received().size();
        delete.performClick();
        assertFalse(confirm.isShowing());
        // A different first item shows the row was removed before the delete request is checked.
        assertNotSame(first, list.getItemAtPosition(list.getHeaderViewsCount()));
        assertEquals("{\"commentId\":301}", sent(server, confirmed, "/courses/comment/delete").body);
        // Takes the requests from cancelled up to confirmed; 12 and 15, for example, give the
        // three requests sent between the cancel and the delete.
        for (String request : Served.since(server, cancelled).subList(0, confirmed - cancelled)) {
            assertFalse(request, request.contains("/comment/delete"));
        }
    }

    @Test
    public void signedOutTheLikeAndTheWriteBarOpenTheLoginAndSendNothing() throws Exception {
        // There is no signIn, so the page runs signed out.
        PunchActivity screen = course();
        int from = server.received().size();
        row(screen, 0).findViewById(R.id.pi_iv_like_icon).performClick();
        assertEquals(LoginFirstActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.write_liuyan_root).performClick();
        assertEquals(LoginFirstActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Neither click opened the write dialog.
        assertNull(ShadowDialog.getLatestDialog());
        Served.settle(server);
        assertEquals("3赞", likes(screen, 0));
        // Only reads happened: every request since from is a GET.
        for (String request : Served.since(server, from)) {
            assertTrue(request, request.startsWith("GET "));
        }
    }

    @Test
    public void aRecommendationsCheckInsUseTheRecommendationPathsAndCheckInWording() throws Exception {
        Served.signIn();
        // Switches the shared server to the check-in documents; course() switches it back.
        server.serve(new File("src/test/resources/comments/checkin"));
        int from = server.received().size();
        PunchActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), PunchActivity.class)
                .putExtra("type", 2).putExtra("albumId", 77L).putExtra("albumName", "Rec").putExtra("courseName", "Rec"));
        // substring(4) drops the method prefix from the request's string form, leaving the path
        // and query.
        assertEquals("/rec/comment/label?recId=77", sent(server, from, "/rec/comment/label").toString().substring(4));
        assertTrue(sent(server, from, "/rec/comments").query.contains("recId=77"));
        assertEquals("全部打卡", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
        assertEquals("已打卡", ((TextView) screen.findViewById(R.id.daka_text_desc)).getText().toString());
        // In recommendation mode the check-in bar shows and the write bar is hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.daka_root_shadow).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.write_liuyan_root).getVisibility());

        row(screen, 0).findViewById(R.id.pi_iv_like_icon).performClick();
        assertEquals("{\"commentId\":401}", sent(server, from, "/rec/comment/like").body);
        until(() -> "1赞".equals(likes(screen, 0)));

        row(screen, 0).findViewById(R.id.pi_tv_remove).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Every label of the dialog switches from 留言 to 打卡 in this mode.
        assertEquals("打卡删除后不可恢复， 是否删除打卡？", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        TextView delete = confirm.findViewById(R.id.cancle);
        assertEquals("删除打卡", delete.getText().toString());
        delete.performClick();
        assertEquals("{\"commentId\":401}", sent(server, from, "/rec/comment/delete").body);
    }
}
