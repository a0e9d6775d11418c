/*
 * Tests the recommendation page, reusing PunchActivityTest's until and sent to wait on
 * looper-driven UI and on logged requests. open builds the page for recId 77 and waits until the
 * content and the comment count have both arrived. The controller is kept so close can settle
 * requests, destroy the page and sign out after each test. texts flattens the text of a view tree,
 * so assertions can look for words without knowing the layout. The tests cover a signed-in user
 * collecting, posting and deleting, a signed-out user sent to login, and a device without
 * Bluetooth.
 */
package com.welrovex.danke.activity;

import static com.welrovex.danke.activity.PunchActivityTest.sent;
import static com.welrovex.danke.activity.PunchActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** A recommendation's page: its content, collecting it, and its comments. */
@RunWith(RobolectricTestRunner.class)
public class RecommendActivityTest {

    /**
     * Shared by all tests in the class and pointed at the recommend documents once.
     */
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/recommend/documents");
    }

    /**
     * Set by open and read by close, so every test opens its page through open.
     */
    private static ActivityController<RecommendActivity> opened;

    /** Lets the page's requests end and closes it, so nothing of it runs into the next test. */
    @After
    public void close() throws Exception {
        Served.settle(server);
        opened.pause().stop().destroy();
        Served.signOut();
    }

    /**
     * Collects TextView texts depth-first in child order, so the list follows layout order; other
     * leaf views add nothing, and a null view yields an empty list.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private static RecommendActivity open() throws Exception {
        Served.services();
        // recId 77 is the id the served documents answer for and the id the requests are checked
        // against.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecommendActivity.class).putExtra("recId", 77L);
        opened = Robolectric.buildActivity(RecommendActivity.class, intent).setup();
        RecommendActivity screen = opened.get();
        TextView count = screen.findViewById(R.id.ar_liuyan_all_count);
        // the content, the comment bar and the comments come by three requests
        until(() -> texts(screen.findViewById(R.id.ll_content)).contains("Useful") && "2".equals(count.getText().toString()));
        return screen;
    }

    @Test
    public void showsTheContentCollectsAndPostsAndDeletesComments() throws Exception {
        Served.signIn();
        int from = server.received().size();
        RecommendActivity screen = open();
        // The content request carries only the recId as its query.
        assertEquals("recId=77", sent(server, from, "/rec").query);
        assertEquals("Reading tips", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
        List<String> content = texts(screen.findViewById(R.id.ll_content));
        assertTrue(content.toString(), content.get(0).startsWith("Readdaily"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ar_liuyan_bottom).getVisibility());

        // collect
        View collected = screen.findViewById(R.id.ar_liuyan_shoucang_inner);
        // The inner view's selected state shows whether the page is collected; it starts
        // unselected.
        assertFalse(collected.isSelected());
        int asked = server.received().size();
        screen.findViewById(R.id.ar_liuyan_shoucang).performClick();
        // Collecting sends type REC with the recId.
        assertEquals("{\"type\":\"REC\",\"recId\":77}", sent(server, asked, "/collect").body);
        // Waited for because the selection follows the request.
        until(collected::isSelected);

        // a comment is posted, and the page opens all comments
        asked = server.received().size();
        screen.findViewById(R.id.ar_write_liuyan_root).performClick();
        Dialog write = ShadowDialog.getLatestDialog();
        ((EditText) write.findViewById(R.id.clock_content)).setText("Good one");
        write.findViewById(R.id.dsbc_submit_icon).performClick();
        // The same body shape as a course comment, with courseId 0 and recId 77.
        assertEquals("{\"content\":{\"text\":\"Good one\"},\"courseId\":0,\"recId\":77}", sent(server, asked, "/rec/comment").body);
        // After the post, the page opens PunchActivity in type 2, passing the recId as albumId.
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent all = shadowOf(screen).getNextStartedActivity();
        assertEquals(PunchActivity.class.getName(), all.getComponent().getClassName());
        assertEquals(2, all.getIntExtra("type", -1));
        assertEquals(77L, all.getLongExtra("albumId", -1));

        // 取消 keeps the comment; 删除留言 deletes it
        ViewGroup comments = screen.findViewById(R.id.lrc_ll_comments);
        // The first comment, which reads Useful, is removed only through the delete button;
        // cancelling must keep it.
        comments.getChildAt(0).findViewById(R.id.pi_tv_remove).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        int cancelled = server.received().size();
        confirm.findViewById(R.id.sure).performClick();
        assertFalse(confirm.isShowing());
        // Lets any request caused by the cancel finish before checking that the comment is still
        // there.
        Served.settle(server);
        assertTrue(texts(screen.findViewById(R.id.ll_content)).contains("Useful"));
        comments = screen.findViewById(R.id.lrc_ll_comments);
        comments.getChildAt(0).findViewById(R.id.pi_tv_remove).performClick();
        confirm = ShadowDialog.getLatestDialog();
        assertEquals("删除留言", ((TextView) confirm.findViewById(R.id.cancle)).getText().toString());
        int confirmed = server.received().size();
        confirm.findViewById(R.id.cancle).performClick();
        // The first comment's id is 501.
        assertEquals("{\"commentId\":501}", sent(server, confirmed, "/rec/comment/delete").body);
        until(() -> !texts(screen.findViewById(R.id.ll_content)).contains("Useful"));
        // Deleting leaves the other comment, Agreed, in place.
        assertTrue(texts(screen.findViewById(R.id.ll_content)).contains("Agreed"));
        // Requests from the cancel up to the delete click must contain no delete.
        for (String request : Served.since(server, cancelled).subList(0, confirmed - cancelled)) {
            assertFalse(request, request.contains("/comment/delete"));
        }
    }

    @Test
    public void signedOutCollectingAndLikingOpenTheLoginAndChangeNothing() throws Exception {
        // Opened without signIn, so both clicks should lead to login.
        RecommendActivity screen = open();
        int from = server.received().size();
        screen.findViewById(R.id.ar_liuyan_shoucang).performClick();
        assertEquals(LoginFirstActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        ViewGroup comments = screen.findViewById(R.id.lrc_ll_comments);
        comments.getChildAt(0).findViewById(R.id.pi_iv_like_icon).performClick();
        assertEquals(LoginFirstActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        Served.settle(server);
        // Collecting was not applied, and the like count below stays at 2赞.
        assertFalse(screen.findViewById(R.id.ar_liuyan_shoucang_inner).isSelected());
        assertTrue(texts(comments).contains("2赞"));
        // Only reads happened: every request since from is a GET.
        for (String request : Served.since(server, from)) {
            assertTrue(request, request.startsWith("GET "));
        }
    }

    @Test
    public void aPhoneWithoutBluetoothStillLoadsThePage() throws Exception {
        // Set before open, so the page is built with Bluetooth unsupported; it must still load its
        // title.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        RecommendActivity screen = open();
        assertEquals("Reading tips", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
    }
}
