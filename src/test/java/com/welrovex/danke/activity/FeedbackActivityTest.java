/*
 * Drives the feedback screen against the shared local server, once with an empty description and
 * once with text and a phone filled in. The size of the server's received list is read before the
 * clicks. That lets the test show the empty case sent nothing and pick out the filled case's
 * request by index. The success toast is polled for because the answer comes back asynchronously.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;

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

/** FeedbackActivity posts what was typed; with no description nothing is sent. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void typedFeedbackReachesTheServerAndAnEmptyOneIsRefused() throws Exception {
        ApiServer server = ApiServer.shared().serve(new File("src/test/resources/settings"));
        // Set before the services are bound and the activity is built, so code that reads the
        // property afterwards sees this server's base.
        System.setProperty("danke.api.base", server.base());
        StartPath.bindableServices(RuntimeEnvironment.getApplication());
        Activity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText description = feedback.findViewById(R.id.question_description);
        // Earlier tests share this server, so requests are indexed from here: if 12 were already
        // recorded, the feedback post is received().get(12).
        int before = server.received().size();

        description.setText("");
        feedback.findViewById(R.id.commit).performClick();
        assertEquals("请输入问题描述", ShadowToast.getTextOfLatestToast());
        // An unchanged count shows the empty description was turned away before any request was
        // made.
        assertEquals(before, server.received().size());

        description.setText("The audio stops after a minute");
        ((EditText) feedback.findViewById(R.id.phone)).setText("13900000000");
        feedback.findViewById(R.id.commit).performClick();
        LoginActivityTest.waitUntil(() -> "反馈成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());

        ApiServer.Received sent = server.received().get(before);
        assertEquals("POST /users/feedback", sent.method + " " + sent.path);
        JSONObject body = new JSONObject(sent.body);
        assertEquals("The audio stops after a minute", body.getString("msg"));
        assertEquals("13900000000", body.getString("contact"));
        // The type is not taken from any field on the screen; this post carries COMMON.
        assertEquals("COMMON", body.getString("type"));
    }
}
