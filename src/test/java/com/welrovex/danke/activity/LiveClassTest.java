package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.fragment.AliLiveChatFragment;
import com.welrovex.danke.fragment.LiveItemsFragment;
import com.welrovex.stub.server.ApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/** A live class from the server's document, its lesson opening the live page, whose chat has no IM server. */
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
        ListView lessons = (ListView) ((LiveItemsFragment) shown.get(0)).getScrollableView();
        return lessons == null || lessons.getAdapter() == null ? 0 : lessons.getAdapter().getCount();
    }

    @Test
    public void liveClassOpensItsLessonWhoseChatCannotSendWithoutTheRoom() throws Exception {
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

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:9/live.m3u8"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        from = server.received().size();
        AliLiveActivity live = Robolectric.buildActivity(AliLiveActivity.class, started).setup().get();
        Served.settle(server);
        final int liveFrom = from;
        ViewPager tabs = live.findViewById(R.id.aal_pager);
        LoginActivityTest.waitUntil(() -> Served.since(server, liveFrom).contains("GET /lives/address?liveId=9&index=0")
                && tabs.getAdapter() != null && tabs.getAdapter().getCount() > 1);
        assertTrue(Served.since(server, from).toString(), Served.since(server, from).contains("GET /lives/address?liveId=9&index=0"));
        assertEquals(2, tabs.getAdapter().getCount());
        assertEquals("互动讨论", tabs.getAdapter().getPageTitle(1).toString());

        // sign-in fails, so the room is never entered: the typed message stays in the input, unsent
        tabs.setCurrentItem(1);
        Served.settle(server);
        assertEquals(View.VISIBLE, live.findViewById(R.id.aal_ll_input).getVisibility());
        EditText input = live.findViewById(R.id.aal_et_input);
        input.setText("hello");
        TextView send = live.findViewById(R.id.aal_tv_send);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        Served.settle(server);
        assertEquals("hello", input.getText().toString());
        AliLiveChatFragment chat = null;
        for (Fragment f : live.getSupportFragmentManager().getFragments()) {
            if (f instanceof AliLiveChatFragment) {
                chat = (AliLiveChatFragment) f;
            }
        }
        assertEquals(0, chat.messageAdapter.getCount());
    }
}
