/*
 * Exercises phone binding through the shared stub server. The class publishes the server's address
 * once, and each test starts with a saved session that has a token but no phone; the session is
 * cleared afterwards. The first test walks from settings to the bind screen and back, handing the
 * bind result into settings. The second checks the screen's local checks in the order it applies
 * them, then a refusal from the server and a bind while offline. Requests are picked out by
 * counting the server's log before an action and looking only at what came after.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.StartPath;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.net.data.DoLoginData;
import com.welrovex.stub.server.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Binding a phone from the settings: the code, the bind, and the settings row showing the number. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBindActivityTest {

    /**
     * One server for the whole class; each test points it at its own document folder.
     */
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = ApiServer.shared();
        // Published under danke.api.base once for the class, before any screen is built.
        System.setProperty("danke.api.base", server.base());
    }

    /** Signed in by WeChat, so no phone is bound yet. */
    @Before
    public void signedInWithoutPhone() throws Exception {
        StartPath.bindableServices(RuntimeEnvironment.getApplication());
        // Only a uid and a token are set, so the session has no phone; the first test checks that
        // this token comes back on the bind request.
        DoLoginData.LoginData user = new DoLoginData.LoginData();
        user.uid = 42;
        user.token = "tok-42";
        UserSessionManager.getInstance().saveLoginData(user);
    }

    @After
    public void signOut() {
        // The session manager is a singleton, so clearing it keeps this login from leaking into
        // later tests.
        UserSessionManager.getInstance().clearLoginData();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Collects the requests to the exact path that arrived after the first before entries, in
     * arrival order. before is an earlier received().size(), so with 5 requests logged and before
     * at 5, only later requests qualify. An empty list means none was sent, and callers taking
     * get(0) then fail.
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
    public void codeThenBindReturnsBindPhoneAndSettingsShowsTheNumber() throws Exception {
        // The ok folder answers both the captcha and the bind requests.
        server.serve(new File("src/test/resources/phonebind/ok"));
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView row = settings.findViewById(R.id.text_phone);
        // With no phone in the session, the settings row shows the unbound label.
        assertEquals("未绑定", row.getText().toString());
        settings.findViewById(R.id.layout_phone).performClick();
        // The row opens the bind screen for a result; opened is kept so that result can be
        // delivered back to settings later.
        ShadowActivity.IntentForResult opened = shadowOf(settings).getNextStartedActivityForResult();
        Activity bind = Robolectric.buildActivity(PhoneBindActivity.class, opened.intent).setup().get();
        int before = server.received().size();

        type(bind, R.id.phone, "13700000000");
        TextView send = bind.findViewById(R.id.send_msg);
        send.performClick();
        // The countdown makes the button unclickable, and waiting for that shows the captcha
        // request was handled.
        LoginActivityTest.waitUntil(() -> !send.isClickable());
        // The button text becomes a resend label with the seconds left, such as 重新发送(59).
        assertTrue(send.getText().toString(), send.getText().toString().matches("重新发送\\(\\d+\\)"));
        JSONObject captcha = new JSONObject(sent(before, "/users/captcha").get(0).body);
        // The captcha is requested with the type SIGN_UP and the typed phone.
        assertEquals("13700000000 SIGN_UP", captcha.getString("phone") + " " + captcha.getString("type"));

        type(bind, R.id.code, "2468");
        type(bind, R.id.password, "secret1");
        bind.findViewById(R.id.bind_phone).performClick();
        // A successful bind finishes the screen, so isFinishing signals that the reply was
        // handled.
        LoginActivityTest.waitUntil(bind::isFinishing);
        ApiServer.Received bound = sent(before, "/users/phone/bind").get(0);
        JSONObject body = new JSONObject(bound.body);
        assertEquals("13700000000 2468 secret1", body.getString("phone") + " " + body.getString("code") + " " + body.getString("password"));
        assertEquals("tok-42", bound.token);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        // The result carries bindPhone true for the caller to act on.
        assertTrue(shadowOf(bind).getResultIntent().getBooleanExtra("bindPhone", false));

        // Delivers the bind screen's result to settings as if it had returned. Settings then shows
        // the number and makes the row unclickable, so a second bind cannot start from it.
        shadowOf(settings).receiveResult(opened.intent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        assertEquals("13700000000", row.getText().toString());
        assertFalse(settings.findViewById(R.id.layout_phone).isClickable());
    }

    @Test
    public void missingEntriesStopInOrderAndARefusedBindStaysOpen() throws Exception {
        // The parent folder has no bind document, so a bind that passes the local checks reaches
        // the server and is refused with its not-found message.
        server.serve(new File("src/test/resources/phonebind"));
        // Built without an intent from settings, since no result is delivered here.
        Activity bind = Robolectric.buildActivity(PhoneBindActivity.class).setup().get();
        int before = server.received().size();
        // The phone is checked first, so even the bind button reports a missing phone. The code is
        // checked next, then the password must be at least 6 characters: 12345 (5) is refused,
        // while 123456 passes.
        bind.findViewById(R.id.send_msg).performClick();
        assertEquals("请输入手机号获取验证码", ShadowToast.getTextOfLatestToast());
        bind.findViewById(R.id.bind_phone).performClick();
        assertEquals("请输入手机号获取验证码", ShadowToast.getTextOfLatestToast());
        type(bind, R.id.phone, "13700000000");
        type(bind, R.id.password, "secret1");
        bind.findViewById(R.id.bind_phone).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        type(bind, R.id.code, "2468");
        type(bind, R.id.password, "12345");
        bind.findViewById(R.id.bind_phone).performClick();
        assertEquals("请输入密码大于6位", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts reached the server.
        assertEquals(before, server.received().size());

        // refused: the server's message; offline: the network's
        type(bind, R.id.password, "123456");
        // Reset so that shownToastCount counts only this attempt's toast.
        ShadowToast.reset();
        bind.findViewById(R.id.bind_phone).performClick();
        LoginActivityTest.waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("no document for /users/phone/bind", ShadowToast.getTextOfLatestToast());
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, the same click yields the app's network error text instead of
        // the server's message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowToast.reset();
        bind.findViewById(R.id.bind_phone).performClick();
        LoginActivityTest.waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(app.getString(R.string.net_work_error), ShadowToast.getTextOfLatestToast());
        // Neither failure finishes the screen or sets a result, so a caller would see no bind.
        assertFalse(bind.isFinishing());
        assertNull(shadowOf(bind).getResultIntent());
    }
}
