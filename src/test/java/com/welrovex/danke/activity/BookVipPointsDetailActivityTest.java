package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The book membership's points log, page by page. */
@RunWith(RobolectricTestRunner.class)
public class BookVipPointsDetailActivityTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/bookvippoints");
    }

    @After
    public void signOut() {
        Served.signOut();
    }

    /** The pageNo of each points log request, in order (the server answers each page alike). */
    private static List<String> pagesAsked() {
        List<String> pages = new ArrayList<>();
        for (ApiServer.Received request : server.received()) {
            if (request.path.equals("/books/vip/points/log")) {
                pages.add(request.query.replaceAll(".*\\bpageNo=(\\d+).*", "$1"));
            }
        }
        return pages;
    }

    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String text(ListView list, int position, int id) {
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Scrolls toward the list's end, as a person does to see more, until the rows reach the count. */
    private static void scrollToEndUntil(ListView list, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; rows(list) < count && System.currentTimeMillis() < end; ) {
            if (list.getLastVisiblePosition() < list.getAdapter().getCount() - 1) {
                list.scrollListBy(list.getHeight() / 2);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        Served.settle(server);
    }

    @Test
    public void theLogShowsPageOneAndLoadingMoreAsksForPageTwoThenThree() throws Exception {
        Served.signIn();
        Served.services();
        BookVipPointsDetailActivity screen = Robolectric.buildActivity(BookVipPointsDetailActivity.class).setup().get();
        Served.settle(server);
        assertEquals("[1]", pagesAsked().toString());
        assertEquals("积分明细", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
        ListView list = screen.findViewById(R.id.listview);
        assertEquals(10, rows(list));
        assertEquals("Daily listening", text(list, 0, R.id.ibvp_tv_title));
        assertEquals("+10", text(list, 0, R.id.ibvp_tv_points));
        assertEquals("-5", text(list, 1, R.id.ibvp_tv_points));

        scrollToEndUntil(list, 20);
        assertEquals(20, rows(list));
        assertEquals("[1, 2]", pagesAsked().toString());

        scrollToEndUntil(list, 30);
        assertEquals(30, rows(list));
        assertEquals("[1, 2, 3]", pagesAsked().toString());
    }
}
