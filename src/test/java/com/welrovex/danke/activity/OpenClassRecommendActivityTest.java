/*
 * Tests the free open-class page: a tab for "all" plus one per tag fetched from the server, a
 * ViewPager page per tab holding a list, and a row that opens the class or, when signed out, the
 * login screen. A failed tag fetch leaves an empty state whose click retries. open() starts the
 * page with the title extra the home page passes, and shownList finds the list of the page
 * currently on screen. As in the other screen tests, @After settles requests, destroys the
 * activity and signs out.
 */
package com.welrovex.danke.activity;

import static com.welrovex.danke.activity.PunchActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.stub.server.ApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

/** The free open classes: a tab per tag, each tab's list, a row opens the class. */
@RunWith(RobolectricTestRunner.class)
public class OpenClassRecommendActivityTest {

    private static ApiServer server;
    /**
     * Static so that close() can tear down whichever page a test opened. open() always assigns it.
     */
    private static ActivityController<OpenClassRecommendActivity> opened;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/openclass/documents");
    }

    @After
    public void close() throws Exception {
        Served.settle(server);
        opened.pause().stop().destroy();
        Served.signOut();
    }

    /** Opens the page as the home page's free-course category (id -3) starts it. */
    private static OpenClassRecommendActivity open() throws Exception {
        // Services are bound before the activity is built, because the page requests its tags and
        // lists as soon as it is set up.
        Served.services();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenClassRecommendActivity.class).putExtra("title", "免费公开课");
        opened = Robolectric.buildActivity(OpenClassRecommendActivity.class, intent).setup();
        return opened.get();
    }

    private static ViewGroup tabs(OpenClassRecommendActivity screen) {
        // The tab strip's first child holds the tab views. With two tags it has three children:
        // the "all" tab and one per tag.
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.alr_rsts_tab)).getChildAt(0);
    }

    /** The list of the page the pager shows, once its first row (not the loading footer) is laid out. */
    private static ListView shownList(OpenClassRecommendActivity screen) throws Exception {
        ViewPager pager = screen.findViewById(R.id.alr_vp);
        ListView[] list = new ListView[1];
        // A ViewPager keeps neighbouring pages as children too. The shown one is the non-decor
        // page whose left edge equals the pager's scrollX, and it counts only once its first child
        // has a course title, which rules out the loading footer.
        until(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                ViewPager.LayoutParams lp = (ViewPager.LayoutParams) page.getLayoutParams();
                ListView l = page.findViewById(R.id.listview);
                if (!lp.isDecor && page.getLeft() == pager.getScrollX() && l != null && l.getChildCount() > 0
                        && l.getChildAt(0).findViewById(R.id.oci_course_title) != null) {
                    list[0] = l;
                    return true;
                }
            }
            return false;
        });
        return list[0];
    }

    @Test
    public void showsATabPerTagListsEachAndOpensARow() throws Exception {
        Served.signIn();
        int from = server.received().size();
        OpenClassRecommendActivity screen = open();
        assertEquals("免费公开课", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
        until(() -> tabs(screen).getChildCount() == 3);
        assertEquals("全部", ((TextView) tabs(screen).getChildAt(0)).getText().toString());
        assertEquals("Speaking", ((TextView) tabs(screen).getChildAt(2)).getText().toString());
        // the first two pages (全部 and the first tag) load at once, in either order
        until(() -> Served.since(server, from).containsAll(Arrays.asList("GET /opens?pageSize=10&pageNo=1",
                "GET /opens?pageSize=10&pageNo=1&tag=Grammar")));
        // The pager builds only the current page and its neighbour, so the third tab's list is not
        // requested until that tab is chosen.
        assertFalse(Served.since(server, from).toString().contains("tag=Speaking"));

        ListView list = shownList(screen);
        assertEquals("Vowels", ((TextView) list.getChildAt(0).findViewById(R.id.oci_course_title)).getText().toString());
        // The click target is the row's content root, not the list item, so the row's own listener
        // starts the next screen.
        list.getChildAt(0).findViewById(R.id.oci_content_root).performClick();
        Intent browse = shadowOf(screen).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), browse.getComponent().getClassName());
        // Course 61 is the first row's id in the served documents. pageType marks the browse
        // screen as an open class.
        assertEquals(61L, browse.getLongExtra("courseId", -1));
        assertEquals("openClass", browse.getStringExtra("pageType"));

        // the last tag's tab asks for its own list
        int asked = server.received().size();
        tabs(screen).getChildAt(2).performClick();
        // (a page shown before may still ask for its next rows, so the tab's request is waited for)
        until(() -> Served.since(server, asked).contains("GET /opens?pageSize=10&pageNo=1&tag=Speaking"));
        // The tab click also moves the pager to index 2, the third tab.
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.alr_vp)).getCurrentItem());
    }

    @Test
    public void failedTagsOfferARetryAndASignedOutRowOpensTheLogin() throws Exception {
        // The parent directory lacks the tag documents, so loading fails and the refresh layout
        // shows. The documents are restored in finally, before the retry click.
        server.serve(new File("src/test/resources/openclass"));
        OpenClassRecommendActivity screen;
        try {
            screen = open();
            until(() -> screen.findViewById(R.id.empty_ll_refresh_layout).isShown());
        } finally {
            server.serve(new File("src/test/resources/openclass/documents"));
        }
        // A failed tag load adds no tabs at all.
        assertEquals(0, tabs(screen).getChildCount());
        screen.findViewById(R.id.empty_ll_refresh_layout).performClick();
        until(() -> tabs(screen).getChildCount() == 3);
        assertFalse(screen.findViewById(R.id.empty_ll_refresh_layout).isShown());

        ListView list = shownList(screen);
        // No sign-in in this test, so a row click leads to the login screen, and only that one
        // activity is started.
        list.getChildAt(0).findViewById(R.id.oci_content_root).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginFirstActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(shadowOf(screen).peekNextStartedActivity() == null);
    }
}
