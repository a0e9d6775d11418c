/*
 * Fills the three password fields of ChangePassActivity and taps commit. It checks that each
 * invalid form is stopped with its own toast before any request is sent, and that a valid form
 * posts the old and new passwords and closes the screen. The server and API base are set up inside
 * the test itself.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.welrovex.danke.R;
import com.welrovex.danke.StartPath;
import com.welrovex.stub.server.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** ChangePassActivity's checks, in order, and the request that passes them. */
@RunWith(RobolectricTestRunner.class)
public class ChangePassActivityTest {

    /**
     * Sets all three fields every time, so each submit starts from a known state and breaks
     * exactly one rule.
     */
    private static void submit(Activity screen, String old, String fresh, String again) {
        ((EditText) screen.findViewById(R.id.current_pass)).setText(old);
        ((EditText) screen.findViewById(R.id.new_pass)).setText(fresh);
        ((EditText) screen.findViewById(R.id.re_pass)).setText(again);
        screen.findViewById(R.id.commit).performClick();
    }

    @Test
    public void eachRuleStopsTheChangeAndAValidOneIsSent() throws Exception {
        ApiServer server = ApiServer.shared().serve(new File("src/test/resources/settings"));
        System.setProperty("danke.api.base", server.base());
        StartPath.bindableServices(RuntimeEnvironment.getApplication());
        Activity screen = Robolectric.buildActivity(ChangePassActivity.class).setup().get();
        // Requests received before the checks run; this count must stay the same while the form is
        // refused.
        int before = server.received().size();

        // The checks run in order: an empty old password is reported even though the new ones
        // match, a five-character new password falls below the six-character minimum, and a
        // difference only in case still counts as a mismatch.
        submit(screen, "", "abc123", "abc123");
        assertEquals("请输入原密码", ShadowToast.getTextOfLatestToast());
        submit(screen, "old1", "abc12", "abc12");
        assertEquals("密码至少6位，请重新输入", ShadowToast.getTextOfLatestToast());
        submit(screen, "old1", "abc123", "Abc123");
        assertEquals("两次输入密码不一致,请重新输入", ShadowToast.getTextOfLatestToast());
        // None of the refused submits reached the server.
        assertEquals(before, server.received().size());

        submit(screen, "old1", "abc123", "abc123");
        // The change completes asynchronously, so the test waits until the screen finishes before
        // reading the toast.
        LoginActivityTest.waitUntil(screen::isFinishing);
        assertTrue(screen.isFinishing());
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        // The first request after before is the change itself. Its JSON body carries oldPassword
        // and newPassword.
        ApiServer.Received sent = server.received().get(before);
        assertEquals("POST /users/password/modify", sent.method + " " + sent.path);
        JSONObject body = new JSONObject(sent.body);
        assertEquals("old1", body.getString("oldPassword"));
        assertEquals("abc123", body.getString("newPassword"));
    }
}
