/*
 * Drives the password-recovery screen under Robolectric against a shared local API server,
 * checking both what the screen shows and the JSON bodies it posts. Class setup points the app at
 * the server through a system property, and each test starts signed out with services bound. The
 * helpers type into fields, read the step title, open the screen through the login screen's
 * forgot-password link, and pick out the requests made after a given count. Each test records the
 * server's request count before acting, so its assertions see only requests caused by that action.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.StartPath;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.stub.server.ApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Recovering a password from the login screen: the code, the new password, the reset, then signed in. */
@RunWith(RobolectricTestRunner.class)
public class FindPassActivityTest {

    /**
     * Shared by every test in the class, so its received list keeps growing across tests; this is
     * why each test filters requests by a starting count.
     */
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = ApiServer.shared();
        // Set in the class setup so the API base is in place before any activity in this class is
        // built.
        System.setProperty("danke.api.base", server.base());
    }

    @Before
    public void signedOut() throws Exception {
        StartPath.bindableServices(RuntimeEnvironment.getApplication());
        // Each test must start signed out: the refusal test asserts isLoggedIn stays false, and
        // the success test asserts it becomes true.
        UserSessionManager.getInstance().clearLoginData();
    }

    /**
     * The cast fails with ClassCastException if the id does not name an EditText.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String title(Activity screen) {
        // Both steps run in the same activity, and this title tells them apart: "找回密码" for the
        // code step and "设置密码" for the password step.
        return ((TextView) screen.findViewById(R.id.title_text)).getText().toString();
    }

    /** The screen the login screen's "forgot password" opens, with the phone typed there. */
    private static Activity fromLogin(Activity login) {
        // The number typed here is expected to carry over into the recovery screen, as the first
        // test asserts.
        type(login, R.id.phone, "13900000000");
        login.findViewById(R.id.forget_pass).performClick();
        Intent opened = shadowOf(login).getNextStartedActivity();
        // The recovery screen is built from the exact intent the click started, so its extras
        // reach it unchanged.
        return Robolectric.buildActivity(FindPassActivity.class, opened).setup().get();
    }

    /**
     * Skips the first `before` requests and keeps those whose path equals `path` exactly, in
     * arrival order. For example, with before = 5 and 7 received requests, only the last 2 are
     * examined. An empty result makes a caller's get(0) throw, which fails the test.
     */
    private static List<ApiServer.Received> sent(int before, String path) {
        List<ApiServer.Received> found = new ArrayList<>();
        for (ApiServer.Received request : server.received().stream().skip(before).toArray(ApiServer.Received[]::new)) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    @Test
    public void codeThenNewPasswordResetsItAndSignsIn() throws Exception {
        server.serve(new File("src/test/resources/findpass/ok"));
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Activity screen = fromLogin(login);
        assertEquals("找回密码", title(screen));
        assertEquals("13900000000", ((EditText) screen.findViewById(R.id.phone)).getText().toString());
        // Counted after the screen is open, so requests made while opening it are excluded from
        // the checks below.
        int before = server.received().size();

        TextView send = screen.findViewById(R.id.send_msg);
        send.performClick();
        // A send button that is no longer clickable means the countdown has started, which happens
        // once the code request has been answered.
        LoginActivityTest.waitUntil(() -> !send.isClickable());
        // The actual text is the failure message. The pattern accepts any number of remaining
        // seconds inside the brackets.
        assertTrue(send.getText().toString(), send.getText().toString().matches("重新发送\\(\\d+\\)"));
        JSONObject captcha = new JSONObject(sent(before, "/users/captcha").get(0).body);
        assertEquals("13900000000", captcha.getString("phone"));
        assertEquals("RESET_PASSWORD", captcha.getString("type"));

        type(screen, R.id.code, "4321");
        // With a code typed, "next" moves to the password step in the same activity; the phone
        // number is then shown read-only.
        screen.findViewById(R.id.next).performClick();
        assertEquals("设置密码", title(screen));
        assertEquals("13900000000", ((TextView) screen.findViewById(R.id.fsp_tv_phone_number)).getText().toString());
        type(screen, R.id.password, "fresh12");
        type(screen, R.id.repassword, "fresh12");
        screen.findViewById(R.id.next).performClick();
        // The reset and the sign-in after it run asynchronously; a finishing screen marks the end
        // of both.
        LoginActivityTest.waitUntil(screen::isFinishing);

        JSONObject reset = new JSONObject(sent(before, "/users/password/reset").get(0).body);
        // The three fields are joined into one string, so a failure shows all of them at once.
        assertEquals("13900000000 4321 fresh12", reset.getString("phone") + " " + reset.getString("code") + " " + reset.getString("password"));
        JSONObject signIn = new JSONObject(sent(before, "/users/login").get(0).body);
        assertEquals("fresh12", signIn.getString("password"));
        assertTrue(screen.isFinishing());
        // A successful reset closes the login screen too, not just the recovery screen.
        assertTrue(login.isFinishing());
        assertTrue(UserSessionManager.isLoggedIn());
    }

    @Test
    public void eachStepStopsOnAMissingOrMismatchedEntryAndShowsTheServersRefusal() throws Exception {
        // The parent folder is served, so the code and reset paths have no answers there, and the
        // server's "no document for" text comes back to be toasted.
        server.serve(new File("src/test/resources/findpass"));
        // Opened directly rather than from login, so the phone field starts empty.
        Activity screen = Robolectric.buildActivity(FindPassActivity.class).setup().get();
        int before = server.received().size();
        screen.findViewById(R.id.send_msg).performClick();
        assertEquals("请输入手机号获取验证码", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.phone, "13900000000");
        screen.findViewById(R.id.next).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        assertEquals("找回密码", title(screen));
        // Neither local refusal sent anything to the server.
        assertEquals(before, server.received().size());

        // the code is refused: its message, and sending stays open
        TextView send = screen.findViewById(R.id.send_msg);
        // Cleared so the wait below sees only the toast from this tap.
        ShadowToast.reset();
        send.performClick();
        LoginActivityTest.waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("no document for /users/captcha", ShadowToast.getTextOfLatestToast());
        // With the request refused, no countdown starts and the button stays usable.
        assertTrue(send.isClickable());

        type(screen, R.id.code, "4321");
        // The code step only checks that a code was typed, so a refused code request does not stop
        // the move to the password step.
        screen.findViewById(R.id.next).performClick();
        type(screen, R.id.password, "fresh");
        type(screen, R.id.repassword, "fresh");
        screen.findViewById(R.id.next).performClick();
        // A five-character password is refused here, while the seven-character "fresh12" passes in
        // the first test.
        assertEquals("请输入密码大于6位", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.password, "fresh12");
        type(screen, R.id.repassword, "Fresh12");
        screen.findViewById(R.id.next).performClick();
        // The comparison is case-sensitive: "fresh12" and "Fresh12" count as different.
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        assertTrue(sent(before, "/users/password/reset").isEmpty());

        // the reset is refused: its message; no sign-in is tried
        type(screen, R.id.repassword, "fresh12");
        ShadowToast.reset();
        screen.findViewById(R.id.next).performClick();
        LoginActivityTest.waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("no document for /users/password/reset", ShadowToast.getTextOfLatestToast());
        // The screen stays open after a refused reset, and no login request follows.
        assertFalse(screen.isFinishing());
        assertTrue(sent(before, "/users/login").isEmpty());
        assertFalse(UserSessionManager.isLoggedIn());
    }

    @Test
    public void leavingBeforeTheCodeIsAnsweredStartsNoCountdownOnTheClosedScreen() throws Exception {
        server.serve(new File("src/test/resources/findpass/ok"));
        ActivityController<FindPassActivity> opened = Robolectric.buildActivity(FindPassActivity.class).setup();
        type(opened.get(), R.id.phone, "13900000000");
        opened.get().findViewById(R.id.send_msg).performClick();
        // Destroyed right after the tap, while the code request may still be unanswered.
        opened.pause().stop().destroy();
        // the code's answer, had it come, would start a countdown ticking on the detached page
        Served.settle(server);
    }
}
