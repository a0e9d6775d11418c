/*
 * Runs VerifiedActivity against a local ApiServer whose answers come from the verified/<folder>
 * resources chosen by each test through open(). In the rejected case the page shows the rejection
 * reason and prefilled values, keeps commit disabled until a field changes, and then sends the
 * record again with the two existing picture URLs. The page then finishes and broadcasts its
 * submit action. In the first-record case the phone-binding part is shown, and a commit with
 * missing fields only brings a toast and sends nothing.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.stub.server.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.Predicate;

/**
 * Real-name verification: a rejected record comes back filled in, and once edited it is sent
 * again with its pictures already on the server (so nothing goes to the storage service); a first
 * record with the phone to bind is refused until all is filled in.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifiedActivityTest {

    private static ApiServer server;
    /**
     * Set by open() and torn down in close() after the server is settled.
     */
    private ActivityController<VerifiedActivity> page;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/verified/rejected");
    }

    @After
    public void close() throws Exception {
        Served.settle(server);
        page.pause().stop().destroy();
        Served.signOut();
    }

    /** Opens the page and waits until the record read from the server is shown as ready says. */
    private VerifiedActivity open(String documents, Predicate<VerifiedActivity> ready) throws Exception {
        Served.signIn();
        Served.services();
        // Serves the test's own folder after services start, so the record the page reads comes
        // from it.
        server.serve(new File("src/test/resources/verified/" + documents));
        // as LessonIncomeActivity starts it
        page = Robolectric.buildActivity(VerifiedActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VerifiedActivity.class)).setup();
        VerifiedActivity verified = page.get();
        // ready decides when the record has been applied, because each case shows something
        // different once loaded.
        PunchActivityTest.until(() -> ready.test(verified));
        return verified;
    }

    @Test
    public void aRejectedRecordIsEditedAndSentAgainWithItsPictures() throws Exception {
        VerifiedActivity verified = open("rejected",
                shown -> ((TextView) shown.findViewById(R.id.av_verified_fail_tv)).length() > 0);
        assertEquals("Photo unclear", ((TextView) verified.findViewById(R.id.av_verified_fail_tv)).getText().toString());
        assertEquals(View.GONE, verified.findViewById(R.id.av_bind_phone_root).getVisibility());
        TextView number = verified.findViewById(R.id.av_identity_number);
        assertEquals("110101199001011234", number.getText().toString());
        View commit = verified.findViewById(R.id.av_commit_renzheng);
        // An unchanged rejected record cannot be sent, so commit starts disabled.
        assertFalse(commit.isEnabled());

        number.setText("11010119900101123X");
        // Changing the identity number is enough to enable commit.
        assertTrue(commit.isEnabled());
        int from = server.received().size();
        commit.performClick();
        ApiServer.Received token = PunchActivityTest.sent(server, from, "/res/token");
        // A token for two images is asked for, matching the record's two pictures.
        assertEquals("type=IMAGE&total=2", token.query);
        ApiServer.Received sent = PunchActivityTest.sent(server, from, "/open3rd/withdraw/realname");
        assertEquals("POST", sent.method);
        JSONObject body = new JSONObject(sent.body);
        assertEquals("11010119900101123X", body.getString("identityNumber"));
        assertEquals("Li Lei", body.getString("realname"));
        JSONArray pictures = body.getJSONArray("identityPics");
        assertEquals(2, pictures.length());
        // The pictures are sent as the URLs already in the record, in order, with nothing uploaded
        // again.
        assertEquals("http://127.0.0.1:9/a.jpg", pictures.getString(0));
        assertEquals("http://127.0.0.1:9/b.jpg", pictures.getString(1));
        // The page closes after a successful send.
        PunchActivityTest.until(verified::isFinishing);
        // Its submit broadcast must be among the broadcasts the application sent.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sentIntent -> "com.welrovex.danke.verifiedsubmitaction".equals(sentIntent.getAction())));
    }

    @Test
    public void aFirstRecordAsksForThePhoneToBindAndIsRefusedUntilAllIsFilledIn() throws Exception {
        // Counting before open() lets the record request made while the page opens be found.
        int opened = server.received().size();
        // Ready once the failure tip is hidden, since a first record has no rejection to show.
        VerifiedActivity verified = open("first",
                shown -> shown.findViewById(R.id.av_verified_fail_tip).getVisibility() == View.GONE);
        // the record is asked for and its answer applied before the form is filled in
        PunchActivityTest.sent(server, opened, "/open3rd/withdraw/realname");
        // Settling makes sure the record's answer is applied before the fields are filled in.
        Served.settle(server);
        // A first record shows the phone-binding part, which the rejected case hides.
        assertEquals(View.VISIBLE, verified.findViewById(R.id.av_bind_phone_root).getVisibility());
        ((TextView) verified.findViewById(R.id.av_actual_name)).setText("Li Lei");
        ((TextView) verified.findViewById(R.id.av_identity_number)).setText("110101199001011234");
        int from = server.received().size();
        verified.findViewById(R.id.av_commit_renzheng).performClick();
        Served.settle(server);
        // With the phone left empty, commit only shows the toast asking for all fields.
        assertEquals("请完善所有信息后提交。", ShadowToast.getTextOfLatestToast());
        // No request at all went out after the refused commit, and the page stays open.
        assertTrue(Served.since(server, from).toString(), Served.since(server, from).isEmpty());
        assertFalse(verified.isFinishing());
    }
}
