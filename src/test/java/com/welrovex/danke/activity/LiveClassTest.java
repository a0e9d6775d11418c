package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.fragment.AliLiveChatFragment;
import com.welrovex.danke.fragment.AliLiveManagerChatFragment;
import com.welrovex.danke.fragment.LiveItemsFragment;
import com.welrovex.stub.server.ApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A live class from the server's document, its lesson opening the live page, whose chat is this process's room. */
@RunWith(RobolectricTestRunner.class)
public class LiveClassTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/live");
    }

    @After
    public void signOut() {
        Served.signOut();
    }

    /** The rows of the live's lessons tab, 0 while it is not there yet. */
    private static int lessonCount(LiveDetailActivity detail) {
        List<Fragment> shown = detail.getSupportFragmentManager().getFragments();
        if (shown.isEmpty() || !(shown.get(0) instanceof LiveItemsFragment)) {
            return 0;
        }
        ViewPager pager = detail.findViewById(R.id.as_content_vp);
        ListView lessons = (ListView) ((LiveItemsFragment) shown.get(0)).getScrollableView();
        return lessons == null || lessons.getAdapter() == null ? 0 : lessons.getAdapter().getCount();
    }

    /** The chat tab's fragment of the live page. */
    private static AliLiveChatFragment chat(AliLiveActivity live) {
        for (Fragment f : live.getSupportFragmentManager().getFragments()) {
            if (f instanceof AliLiveChatFragment) {
                return (AliLiveChatFragment) f;
            }
        }
        return null;
    }

    /** The chat list's row at the position, as the list shows it. */
    private static View chatRow(AliLiveActivity live, int position) {
        ListView list = chat(live).listView;
        return list.getAdapter().getView(position, null, list);
    }

    /** Opens the live page of a lesson as the lessons tab starts it; its 互动讨论 tab is shown. */
    private static ActivityController<AliLiveActivity> openLesson(Intent started) throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:9/live.m3u8"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final int from = server.received().size();
        ActivityController<AliLiveActivity> opened = Robolectric.buildActivity(AliLiveActivity.class, started).setup();
        ViewPager tabs = opened.get().findViewById(R.id.aal_pager);
        PunchActivityTest.until(() -> Served.since(server, from).contains("GET /lives/address?liveId=9&index=0")
                && tabs.getAdapter() != null && tabs.getAdapter().getCount() > 1);
        assertEquals(2, tabs.getAdapter().getCount());
        assertEquals("互动讨论", tabs.getAdapter().getPageTitle(1).toString());
        tabs.setCurrentItem(1);
        return opened;
    }

    /** Opens live 9's page as a user does and taps its lesson: the live page's intent. */
    private static Intent lessonIntent() throws Exception {
        Served.signIn();
        Served.services();
        int from = server.received().size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveDetailActivity.class).putExtra("liveId", 9L);
        LiveDetailActivity detail = Robolectric.buildActivity(LiveDetailActivity.class, intent).setup().get();
        Served.settle(server);
        // the answers are handled on Volley's threads: wait for what they bring, not for quiet
        final int detailFrom = from;
        LoginActivityTest.waitUntil(() -> Served.since(server, detailFrom).contains("GET /lives?liveId=9")
                && lessonCount(detail) > 0);
        assertTrue(Served.since(server, from).toString(), Served.since(server, from).contains("GET /lives?liveId=9"));
        assertEquals("Evening Class", ((TextView) detail.findViewById(R.id.title_text)).getText().toString());
        assertEquals("共1课时", ((TextView) detail.findViewById(R.id.as_course_count)).getText().toString());

        ViewPager pager = detail.findViewById(R.id.as_content_vp);
        ListView lessons = (ListView) ((LiveItemsFragment) detail.getSupportFragmentManager().getFragments().get(0)).getScrollableView();
        assertEquals(1, lessons.getAdapter().getCount());
        View row = lessons.getAdapter().getView(0, null, lessons);
        assertTrue(((TextView) row.findViewById(R.id.tv_live_title)).getText().toString().endsWith(" Lesson A"));
        assertEquals("观看直播", ((TextView) row.findViewById(R.id.tv_live_state)).getText().toString());
        row.findViewById(R.id.root).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(AliLiveActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(9L, started.getLongExtra("id", -1));
        return started;
    }

    @Test
    public void liveClassOpensItsLessonWhoseChatSendsIntoTheRoomAndItsHistory() throws Exception {
        server.serve(new File("src/test/resources/live"));
        Intent started = lessonIntent();

        // signed in with the address's IM account and token, the page enters room 300: only then
        // does it ask who manages the live
        final int from = server.received().size();
        ActivityController<AliLiveActivity> opened = openLesson(started);
        AliLiveActivity live = opened.get();
        PunchActivityTest.until(() -> Served.since(server, from).contains("GET /lives/admin?liveId=9"));
        assertEquals(View.VISIBLE, live.findViewById(R.id.aal_ll_input).getVisibility());
        EditText input = live.findViewById(R.id.aal_et_input);
        TextView send = live.findViewById(R.id.aal_tv_send);

        // an empty text: the send button's check sends nothing
        assertEquals("", input.getText().toString());
        send.performClick();
        assertEquals(0, chat(live).messageAdapter.getCount());

        input.setText("hello");
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        assertEquals("", input.getText().toString());
        assertEquals(1, chat(live).messageAdapter.getCount());
        // the room takes it: the row stops showing its progress and is the user's own
        PunchActivityTest.until(() -> chatRow(live, 0).findViewById(R.id.ilcl_send_progress).getVisibility() == View.GONE);
        View sent = chatRow(live, 0);
        assertEquals("hello", ((TextView) sent.findViewById(R.id.ilcl_tv_content)).getText().toString());
        assertEquals("我", ((TextView) sent.findViewById(R.id.ilcl_tv_name)).getText().toString());
        assertEquals(1, chat(live).messageAdapter.getCount());
        opened.pause().stop().destroy();

        // the lesson opened again pulls the room's history, which holds the text
        AliLiveActivity again = openLesson(started).get();
        PunchActivityTest.until(() -> chat(again) != null && chat(again).messageAdapter.getCount() > 0);
        assertEquals(1, chat(again).messageAdapter.getCount());
        View kept = chatRow(again, 0);
        assertEquals("hello", ((TextView) kept.findViewById(R.id.ilcl_tv_content)).getText().toString());
        assertEquals("我", ((TextView) kept.findViewById(R.id.ilcl_tv_name)).getText().toString());
    }

    @Test
    public void anAddressWithoutAnImTokenIsRefusedSignInAndTheTextStaysUnsent() throws Exception {
        server.serve(new File("src/test/resources/live-refused"));
        AliLiveActivity live = openLesson(lessonIntent()).get();
        // the refused sign-in is retried every 2 s: past two retries, the room is still not entered
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        EditText input = live.findViewById(R.id.aal_et_input);
        input.setText("hello");
        live.findViewById(R.id.aal_tv_send).performClick();
        assertEquals("hello", input.getText().toString());
        assertEquals(0, chat(live).messageAdapter.getCount());
    }

    @Test
    public void aSignInRefusedAfterThePageIsClosedIsNotRetried() throws Exception {
        server.serve(new File("src/test/resources/live-refused"));
        ActivityController<AliLiveActivity> opened = openLesson(lessonIntent());
        AliLiveActivity live = opened.get();
        // a sign-in still unanswered when the page closes: its refusal comes after onDestroy
        live.login();
        opened.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        java.lang.reflect.Field handler = AliLiveActivity.class.getDeclaredField("handler");
        java.lang.reflect.Field retry = AliLiveActivity.class.getDeclaredField("loginRetry");
        handler.setAccessible(true);
        retry.setAccessible(true);
        assertFalse(((Handler) handler.get(live)).hasCallbacks((Runnable) retry.get(live)));
    }

    @Test
    public void aManagersPickerReturnedWithTheSpeakerOptionOffKeepsTheNextTextOutOfTheSpeakerTab() throws Exception {
        server.serve(new File("src/test/resources/live"));
        Intent started = lessonIntent();
        // the same live, whose managers list the signed-in user
        server.serve(new File("src/test/resources/live-managed"));
        final int from = server.received().size();
        AliLiveActivity live = openLesson(started).get();
        PunchActivityTest.until(() -> Served.since(server, from).contains("GET /lives/admin?liveId=9")
                && live.findViewById(R.id.aal_iv_more).getVisibility() == View.VISIBLE);

        // the picker, opened from the more panel, comes back with no image and the option off
        live.findViewById(R.id.aal_ll_image).performClick();
        Intent picker = shadowOf(live).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(live).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("selects", new ArrayList<String>()).putExtra("liveSyn", false));

        EditText input = live.findViewById(R.id.aal_et_input);
        input.setText("hello");
        live.findViewById(R.id.aal_tv_send).performClick();
        assertEquals(1, chat(live).messageAdapter.getCount());
        for (Fragment f : live.getSupportFragmentManager().getFragments()) {
            if (f instanceof AliLiveManagerChatFragment) {
                assertEquals(0, ((AliLiveManagerChatFragment) f).messageAdapter.getCount());
            }
        }
    }
}
