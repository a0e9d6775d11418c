/*
 * Robolectric tests that run the app's profile tab and its user-info editor against a local
 * ApiServer answering from src/test/resources/profile. Each test signs in and seeds the
 * "last_login" store in SharedPrefsStore. It then records how many requests the server has
 * received, acts, and checks only the requests made after that mark, so traffic from earlier tests
 * never counts. Answers arrive asynchronously, so the tests wait with PunchActivityTest.until
 * before asserting. The last test calls UserSessionManager's study-time upload twice, once failing
 * and once retried.
 */
package com.welrovex.danke.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.activity.ChangeUserInfoActivity;
import com.welrovex.danke.activity.PunchActivityTest;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.PageLifecycleListener;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.stub.server.ApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The profile tab shown from the server, the nickname and gender editors, and the study time upload. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Shared by every test in the class and started once; its received() list keeps growing across
     * tests, which is why each test notes its size first.
     */
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/profile");
    }

    /** Tabs live in the app's own activities; any of them will do as the host. */
    public static class Host extends BaseActivity {
    }

    /**
     * Runs after each test, pairing with the signIn call each test starts with.
     */
    @After
    public void signOut() {
        Served.signOut();
    }

    /** Runs the main thread (50 ms of its clock a pass) until done holds or ten seconds pass: answers come on Volley's threads. */

    @Test
    public void signedInTabShowsTheProfileTheServerSends() throws Exception {
        Served.signIn();
        // A stale cached name is seeded so that seeing "Ann" proves the tab shows the server's
        // profile and not the stored one.
        SharedPrefsStore.getInstance().putString("last_login", "name", "Old name");
        Served.services();
        int from = server.received().size();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        SettingsFragment tab = new SettingsFragment();
        // commitNow attaches the fragment at once, so getView() is non-null on the following
        // lines.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        Served.settle(server);
        // Waits for both the request and the hour label, because the label changes only after the
        // answer is applied; waiting on the request alone would race the view update.
        PunchActivityTest.until(() -> Served.since(server, from).contains("GET /users/profile")
                && "12小时".equals(((TextView) tab.getView().findViewById(R.id.hour)).getText().toString()));
        // The message lists the requests seen since the mark, so a failure shows what was sent
        // instead.
        assertTrue(Served.since(server, from).toString(), Served.since(server, from).contains("GET /users/profile"));

        assertEquals("Ann", ((TextView) tab.getView().findViewById(R.id.name)).getText().toString());
        assertEquals("12小时", ((TextView) tab.getView().findViewById(R.id.hour)).getText().toString());
        assertEquals("查看或编辑个人资料", ((TextView) tab.getView().findViewById(R.id.tv_edit_setting)).getText().toString());
    }

    /**
     * Tests pass mode 0 for the nickname editor and mode 1 for the gender editor; services() is
     * called before the activity is set up, as in the tab test.
     */
    private ChangeUserInfoActivity editor(int mode) throws Exception {
        Served.services();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeUserInfoActivity.class).putExtra("mode", mode);
        return Robolectric.buildActivity(ChangeUserInfoActivity.class, intent).setup().get();
    }

    @Test
    public void nicknameIsRequiredThenPostedAndKept() throws Exception {
        Served.signIn();
        // An empty cached name leaves the editor with no nickname, so the first save must be
        // refused.
        SharedPrefsStore.getInstance().putString("last_login", "name", "");
        ChangeUserInfoActivity activity = editor(0);
        int from = server.received().size();
        activity.findViewById(R.id.save).performClick();
        Served.settle(server);
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        // No request since the mark: the check on the empty field stops the save before anything
        // reaches the network.
        assertTrue(Served.since(server, from).toString(), Served.since(server, from).isEmpty());

        ((EditText) activity.findViewById(R.id.edit_nickname)).setText("Bo");
        activity.findViewById(R.id.save).performClick();
        Served.settle(server);
        // The editor finishing is the sign that the POST was answered, so requests and the toast
        // are read only after it.
        PunchActivityTest.until(activity::isFinishing);
        String sent = Served.since(server, from).toString();
        assertTrue(sent, sent.contains("POST /users/profile {") && sent.contains("\"nick\":\"Bo\""));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // The new nickname is written back into the cached "name".
        assertEquals("Bo", SharedPrefsStore.getInstance().getString("last_login", "name", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void genderIsRequiredThenPostedAndKept() throws Exception {
        Served.signIn();
        // With sex 0 no gender is chosen, so the first save is refused.
        SharedPrefsStore.getInstance().putInt("last_login", "sex", 0);
        ChangeUserInfoActivity activity = editor(1);
        int from = server.received().size();
        activity.findViewById(R.id.save).performClick();
        Served.settle(server);
        assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
        assertTrue(Served.since(server, from).isEmpty());

        activity.findViewById(R.id.layout_women).performClick();
        activity.findViewById(R.id.save).performClick();
        Served.settle(server);
        PunchActivityTest.until(activity::isFinishing);
        String sent = Served.since(server, from).toString();
        assertTrue(sent, sent.contains("POST /users/profile {") && sent.contains("\"gender\":\"FEMALE\""));
        // The choice is posted as "FEMALE" but stored locally as 2.
        assertEquals(2, SharedPrefsStore.getInstance().getInt("last_login", "sex", 0));
    }

    @Test
    public void studyTimeThatFailedToUploadIsSentOnceNextTime() throws Exception {
        Served.signIn();
        // Traced: 5000 in "total_time" comes out as latestStudySeconds 5 in the retried body,
        // which is 5000 divided by 1000.
        SharedPrefsStore.getInstance().putLong("last_login", "loast_time", 0L);
        SharedPrefsStore.getInstance().putLong("last_login", "total_time", 5000L);
        // the stand-in has no /users/boot document: the upload fails
        boolean[] failed = {false};
        UserSessionManager.getInstance().uploadStudyTime(new PageLifecycleListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
                // onStop is the callback this test treats as the sign that the first upload
                // failed.
                failed[0] = true;
            }
        });
        PunchActivityTest.until(() -> failed[0]);
        // The mark is taken after the failure, so only the retry is searched for.
        int next = server.received().size();
        UserSessionManager.getInstance().uploadStudyTime(null);
        // The second call, made with no listener, carries the 5 seconds that the first call failed
        // to deliver.
        assertEquals("{\"latestStudySeconds\":5}", PunchActivityTest.sent(server, next, "/users/boot").body);
    }
}
