/*
 * Opens ShareReadBookActivity and ShareStudyProgressActivity with an albumId extra against the
 * stub server. It checks the request each page sends, the text shown from the response, the
 * invitee list, the rules dialog, a retry after a refused first load, and the toast shown when the
 * share target app is absent. The opened field holds the current page so close can tear it down
 * after requests settle. Each test chooses its documents with server.serve before opening, and
 * records the request count so sent looks only at its own requests.
 */
package com.welrovex.danke.activity;

import static com.welrovex.danke.activity.PunchActivityTest.sent;
import static com.welrovex.danke.activity.PunchActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The invitation page for books and the course certificate page: loaded, shown and shared. */
@RunWith(RobolectricTestRunner.class)
public class SharePagesTest {

    private static ApiServer server;
    /**
     * Set by open and torn down by close, so every test must call open.
     */
    private ActivityController<? extends Activity> opened;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/share/ok");
    }

    @After
    public void close() throws Exception {
        Served.settle(server);
        opened.pause().stop().destroy();
    }

    /**
     * Services are bound before the page is built; setup() drives the page to resumed, so its
     * first request is already on the way.
     */
    private <T extends Activity> T open(Class<T> page, long albumId) throws Exception {
        Served.services();
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<T> controller = Robolectric.buildActivity(page,
                new Intent(app, page).putExtra("albumId", albumId)).setup();
        opened = controller;
        return controller.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theInvitationShowsTheOfferTheInviteesAndTheRulesAndSharesTheCard() throws Exception {
        // Served again because the other test switches documents on the shared server.
        server.serve(new File("src/test/resources/share/ok"));
        int from = server.received().size();
        ShareReadBookActivity page = open(ShareReadBookActivity.class, 5L);
        assertEquals("albumId=5", sent(server, from, "/books/share").query);
        // The root turns visible only once the response has been shown.
        until(() -> page.findViewById(R.id.share_root).getVisibility() == View.VISIBLE);

        assertEquals("每邀请一位新用户下载并登录APP，你和TA均将免费获得7天听好书会员", text(page, R.id.tv_content_tip));
        assertEquals("已邀请 2 位好友，累计获得 14 天“听好书”会员资格", text(page, R.id.tv_bottom_tip));
        ListView list = page.findViewById(R.id.listview);
        // the invitees are listed below the card: the person scrolls down to them
        until(() -> {
            list.setSelection(1);
            return list.getFirstVisiblePosition() <= 1 && list.getLastVisiblePosition() >= 2;
        });
        // getChildAt counts from the first visible row, so adapter position 1 is at child 1 minus
        // the first visible position; with the first visible at 1, that is child 0.
        View ann = list.getChildAt(1 - list.getFirstVisiblePosition());
        assertEquals("Ann", ((TextView) ann.findViewById(R.id.srbi_name)).getText().toString());
        assertEquals("等待好友登录APP", ((TextView) ann.findViewById(R.id.srbi_status)).getText().toString());
        View bo = list.getChildAt(2 - list.getFirstVisiblePosition());
        assertEquals("已成功邀请", ((TextView) bo.findViewById(R.id.srbi_status)).getText().toString());

        // The title's right-hand text opens the rules dialog, read through ShadowDialog as the
        // latest one shown.
        page.findViewById(R.id.title_right_text).performClick();
        Dialog rules = ShadowDialog.getLatestDialog();
        assertEquals("Invite rules", ((TextView) rules.findViewById(R.id.rule_webview)).getText().toString());
        rules.dismiss();

        // the card goes to WeChat, which this phone lacks
        page.findViewById(R.id.wx_friend_layout).performClick();
        // The toast may come later than the click, so the check polls.
        until(() -> "微信客户端未安装".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theCertificateShowsTheLearnerAndAFailedLoadOffersARetry() throws Exception {
        // the server refuses first: the page offers to load again
        server.serve(new File("src/test/resources/share"));
        // Taken after switching to documents that refuse the certificate request.
        int from = server.received().size();
        ShareStudyProgressActivity page = open(ShareStudyProgressActivity.class, 9L);
        assertEquals("albumId=9", sent(server, from, "/albums/audio/cert").query);
        View retry = page.findViewById(R.id.empty_ll_refresh_layout);
        // The refresh layout appears after the load fails.
        until(() -> retry.isShown());

        server.serve(new File("src/test/resources/share/ok"));
        // Count taken again so the next check sees only the request the retry causes.
        int again = server.received().size();
        retry.performClick();
        // Fails unless tapping retry sent a new certificate request.
        sent(server, again, "/albums/audio/cert");
        until(() -> "Learner".equals(text(page, R.id.assp_avator_name)));
        // Once the learner's name shows, the retry layout is hidden again.
        assertFalse(retry.isShown());
        assertNotNull(((android.widget.ImageView) page.findViewById(R.id.iv_cover_image)).getDrawable());

        // the certificate goes to Weibo, which this phone lacks
        page.findViewById(R.id.weibo_layout).performClick();
        until(() -> "微博客户端未安装".equals(ShadowToast.getTextOfLatestToast()));
    }
}
