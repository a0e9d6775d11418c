/*
 * Checks WXEntryActivity's onResp handling against the local ApiServer. A login reply whose state
 * is login_ plus the current session id posts its code to /users/wechat/oauth2, stores the
 * returned token and profile in "last_login", and finishes the screen. A share reply shows a
 * toast, broadcasts the share-success action and finishes. A reply for another session sends
 * nothing, and an error answer leaves the user signed out with the server's message shown. open()
 * clears the login before each activity is built; close() settles the server, tears the activity
 * down and clears the login again.
 */
package com.welrovex.danke.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.welrovex.danke.Served;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.stub.server.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.welrovex.danke.activity.PunchActivityTest.sent;
import static com.welrovex.danke.activity.PunchActivityTest.until;

/** WeChat's replies: a login reply signs in through the app's server, a share reply is told. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /**
     * Shared by all the tests; each test may point it at a different document folder, so a test
     * that needs the ok folder sets it again.
     */
    private static ApiServer server;
    private ActivityController<WXEntryActivity> opened;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/share/ok");
    }

    @After
    public void close() throws Exception {
        Served.settle(server);
        // opened is set by open(), which every test calls, so the teardown always has an activity
        // to destroy.
        opened.pause().stop().destroy();
        UserSessionManager.getInstance().clearLoginData();
    }

    private WXEntryActivity open() throws Exception {
        Served.services();
        // Cleared before the build, so the activity starts signed out and isLoggedIn afterwards
        // reflects only this test's reply.
        UserSessionManager.getInstance().clearLoginData();
        opened = Robolectric.buildActivity(WXEntryActivity.class).setup();
        return opened.get();
    }

    private static SendAuth.Resp auth(String state) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // This is the code the login test later expects to find in the posted request body.
        resp.code = "wx-code-1";
        resp.state = state;
        return resp;
    }

    @Test
    public void aLoginReplySignsInThroughTheServerAndCloses() throws Exception {
        // The folder is set again because the refused-login test points the shared server at the
        // parent folder.
        server.serve(new File("src/test/resources/share/ok"));
        WXEntryActivity entry = open();
        // Counting the requests first lets sent look only at what this reply caused.
        int from = server.received().size();
        // The state must equal login_ plus this session's id for the reply to be acted on; the
        // stale case below shows that any other state is ignored.
        entry.onResp(auth("login_" + UserSessionManager.getInstance().getSessionId()));

        assertEquals("wx-code-1", new JSONObject(sent(server, from, "/users/wechat/oauth2").body).getString("code"));
        // Sign-in completes only after the server answers on another thread, so the test polls
        // until the screen is finishing before it checks the stored token and profile.
        until(entry::isFinishing);
        assertTrue(UserSessionManager.isLoggedIn());
        assertEquals("wx-tok", SharedPrefsStore.getInstance().getString("last_login", "token", ""));
        assertEquals("WxReader", new JSONObject(SharedPrefsStore.getInstance()
                .getString("last_login", "login_last_status", "")).getString("nickName"));
    }

    @Test
    public void aShareReplySaysSharedAndTellsTheListeningScreens() throws Exception {
        WXEntryActivity entry = open();
        final List<String> heard = new ArrayList<>();
        entry.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("com.welrovex.danke.sharesuccess"));
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        entry.onResp(resp);
        // The broadcast arrives asynchronously, so the test waits until it has been heard before
        // checking the toast and finishing.
        until(() -> !heard.isEmpty());
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void aRefusedOrStaleLoginLeavesTheUserSignedOut() throws Exception {
        // This folder holds no document for the oauth path, so the server answers with the error
        // whose message the app later shows in a toast.
        server.serve(new File("src/test/resources/share"));
        WXEntryActivity entry = open();
        int from = server.received().size();
        // a reply for another session's request is not acted on
        entry.onResp(auth("login_other"));
        // Settling lets any request the reply might have started reach the server, so an unchanged
        // count proves that none was sent.
        Served.settle(server);
        assertEquals(from, server.received().size());

        // the server refuses: its message is shown, and the screen closes signed out
        entry.onResp(auth("login_" + UserSessionManager.getInstance().getSessionId()));
        // Waits until the request has been made; its body is not checked in this case.
        sent(server, from, "/users/wechat/oauth2");
        until(() -> ShadowToast.shownToastCount() > 0 && entry.isFinishing());
        assertEquals("no document for /users/wechat/oauth2", ShadowToast.getTextOfLatestToast());
        assertFalse(UserSessionManager.isLoggedIn());
    }
}
