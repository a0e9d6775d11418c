/*
 * Signs in and opens StudyActivity for album 42 against the study documents. The test checks the
 * content request, the title, the number of StudyFragment days and the lesson rows in the first
 * one. It then checks that a locked lesson starts nothing and an open one starts BrowseActivity.
 * Finally it builds that BrowseActivity and checks the URL loaded and the session cookies set for
 * it. The lesson page base is pointed at the stub server once for the class, and sign-out runs
 * after each test.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.fragment.StudyFragment;
import com.welrovex.stub.server.ApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A bought course's study screen: its days and lessons from the server, a lesson opened on its page. */
@RunWith(RobolectricTestRunner.class)
public class StudyActivityTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/study");
        // Points the lesson page base at the stub server, so lesson 501's page is base +
        // "/lesson/501".
        System.setProperty("danke.recommend.url", server.base() + "/lesson/");
    }

    @After
    public void signOut() {
        Served.signOut();
    }

    @Test
    public void lessonsComeFromTheServerAndAnUnlockedOneOpensOnItsPage() throws Exception {
        Served.signIn();
        Served.services();
        // Requests received before this point are excluded from the check below.
        int from = server.received().size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudyActivity.class).putExtra("albumId", 42L);
        StudyActivity activity = Robolectric.buildActivity(StudyActivity.class, intent).setup().get();
        Served.settle(server);
        // The request list is used as the assertion message so a failure shows what was sent.
        assertTrue(Served.since(server, from).toString(), Served.since(server, from).contains("GET /albums/content?albumId=42&index=0"));
        assertEquals("Reading Club", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());

        StudyFragment day = null;
        int days = 0;
        // Counts every StudyFragment but keeps the first found as the day whose lessons are
        // checked.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof StudyFragment) {
                days++;
                day = day == null ? (StudyFragment) f : day;
            }
        }
        assertEquals(2, days);
        RecyclerView lessons = day.getView().findViewById(R.id.study_header_rc);
        assertEquals(2, lessons.getAdapter().getItemCount());
        RecyclerView.ViewHolder first = lessons.findViewHolderForAdapterPosition(0);
        assertEquals("Day one story", ((TextView) first.itemView.findViewById(R.id.si_tv_name)).getText().toString());

        // a locked lesson stays shut; an open one starts its reading screen
        lessons.findViewHolderForAdapterPosition(1).itemView.performClick();
        // A tap on the locked second lesson leaves no started activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        first.itemView.performClick();
        Intent lesson = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals(501L, lesson.getLongExtra("courseId", -1));
        assertEquals(42L, lesson.getLongExtra("albumId", -1));

        // the lesson's page: the page base setting + its id, with the user's token and uid
        BrowseActivity page = Robolectric.buildActivity(BrowseActivity.class, lesson).setup().get();
        Served.settle(server);
        // Built from the base the lesson page setting was given in the class setup.
        String url = server.base() + "/lesson/501";
        // the X5 view hands the page to the system web view it holds
        WebView shown = (WebView) ((com.tencent.smtt.sdk.WebView) page.findViewById(R.id.browserview)).getView();
        // The lessons' page is read from the shadow of the inner system WebView.
        assertEquals(url, shadowOf(shown).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(url);
        // The cookie values come from the signed-in session set up by Served.signIn.
        assertTrue(cookies, cookies.contains("accesstoken=t0ken") && cookies.contains("accessuid=7"));
    }
}
