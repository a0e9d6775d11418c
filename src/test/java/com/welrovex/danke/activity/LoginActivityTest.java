/*
 * Drives the login screens under Robolectric against a shared local API server, checking what a
 * login sends, what it stores and which toast it shows. The server's base URL goes into a system
 * property once per class, before any activity exists. Before each test, services are bound and
 * any stored login is cleared, so a session from one test cannot carry into the next. Requests
 * complete on Volley's threads, so a login click is followed by waitUntil, which pumps the main
 * looper until the server has logged a new request and a toast has appeared, or until the screen
 * is closing.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.welrovex.danke.R;
import com.welrovex.danke.StartPath;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.stub.server.ApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Phone login against the API server stand-in, its input rules and failures; WeChat sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Shared by every test. Its received() log keeps growing across the whole run, so tests
     * measure from a size taken beforehand, never from zero.
     */
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = ApiServer.shared();
        // Set here, before any activity is built, so every request the screens make reaches the
        // local server.
        System.setProperty("danke.api.base", server.base());
    }

    @Before
    public void connectServices() throws Exception {
        StartPath.bindableServices(RuntimeEnvironment.getApplication());
        // Resets the session singleton so that isLoggedIn() starts false in every test, whatever
        // an earlier test did.
        UserSessionManager.getInstance().clearLoginData();
    }

    /** Runs the main thread until the condition holds (the request runs on Volley's threads). */
    static void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Ten-second wall-clock limit. On timeout the loop simply stops, and the caller's
        // assertions report the failure.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            // The main looper is paused under Robolectric: idleFor advances it 50 ms so callbacks
            // posted from the network threads run, and the sleep gives those threads real time to
            // answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // One last idle runs anything posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void login(Activity activity) throws Exception {
        // Taking the count before the click means only a request made by this click can end the
        // wait.
        final int before = server.received().size();
        activity.findViewById(R.id.login).performClick();
        // && binds tighter than ||, so the wait ends on a new request plus any toast, or on a
        // closing screen even when no toast appears.
        waitUntil(() -> server.received().size() > before && ShadowToast.shownToastCount() > 0
                || activity.isFinishing());
    }

    @Test
    public void phoneAndPasswordSignInSavesTheSessionAndClosesTheScreen() throws Exception {
        server.serve(new File("src/test/resources/login/ok"));
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone, "13800000000");
        type(login, R.id.password, "secret1");
        int before = server.received().size();
        login(login);

        // Index before is the first request logged after the click, the login POST itself.
        ApiServer.Received sent = server.received().get(before);
        assertEquals("POST /users/login", sent.method + " " + sent.path);
        JSONObject body = new JSONObject(sent.body);
        assertEquals("13800000000", body.getString("phone"));
        assertEquals("secret1", body.getString("password"));
        assertTrue(login.isFinishing());
        assertTrue(UserSessionManager.isLoggedIn());
        // The token and nickname come from the response documents under login/ok, stored in the
        // "last_login" preferences.
        assertEquals("tok-42", SharedPrefsStore.getInstance().getString("last_login", "token", ""));
        assertEquals("Reader", new JSONObject(SharedPrefsStore.getInstance()
                .getString("last_login", "login_last_status", "")).getString("nickName"));
    }

    @Test
    public void emptyFieldsAndFailedRequestsShowTheirMessagesAndStaySignedOut() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        server.serve(new File("src/test/resources/login"));
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int before = server.received().size();

        // An empty phone number is rejected on the device with the need_email toast, before any
        // request is made.
        type(login, R.id.phone, "");
        login.findViewById(R.id.login).performClick();
        assertEquals(app.getString(R.string.need_email), ShadowToast.getTextOfLatestToast());
        type(login, R.id.phone, "13800000000");
        login.findViewById(R.id.login).performClick();
        assertEquals(app.getString(R.string.need_pass), ShadowToast.getTextOfLatestToast());
        // Neither failed check reached the server, because the log has not grown.
        assertEquals(before, server.received().size());

        // the server refuses (no document): its message is shown
        type(login, R.id.password, "secret1");
        // Reset so the wait in login() ends only on a toast raised by this attempt, not on the
        // validation toasts above.
        ShadowToast.reset();
        login(login);
        assertEquals("no document for /users/login", ShadowToast.getTextOfLatestToast());

        // offline, a failed request shows the network message
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the request fails, and the earlier server-error toast must not
        // satisfy the wait, so toasts are cleared again.
        ShadowToast.reset();
        login(login);
        assertEquals(app.getString(R.string.net_work_error), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(UserSessionManager.isLoggedIn());
    }

    @Test
    public void weChatSignInWithoutTheAppSaysSoAndStaysSignedOut() {
        Activity first = Robolectric.buildActivity(LoginFirstActivity.class).setup().get();
        first.findViewById(R.id.layout_wechat).performClick();
        // Runs whatever the click posted to the main thread before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先安装微信应用", ShadowToast.getTextOfLatestToast());
        assertFalse(first.isFinishing());
        assertFalse(UserSessionManager.isLoggedIn());
    }
}
