package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.stub.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The book membership's points log, page by page. */
@RunWith(RobolectricTestRunner.class)
public class BookVipPointsDetailActivityTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/bookvippoints");
    }

    /**
     * The screen is used by touch, as on a phone (the host starts in keyboard mode, where the list
     * keeps its loading footer selected and follows it to the end, so it would page on its own).
     */
    @Before
    public void touchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void signOut() {
        Served.signOut();
    }

    /** The pageNo of each points log request since from, in order (the server answers each page alike). */
    private static List<String> pagesAsked(int from) {
        List<String> pages = new ArrayList<>();
        for (ApiServer.Received request : server.received().stream().skip(from).toArray(ApiServer.Received[]::new)) {
            if (request.path.equals("/books/vip/points/log")) {
                // The regex keeps only the digits after pageNo, so a query such as
                // pageSize=10&pageNo=2 gives 2; a query without pageNo is added whole, because
                // replaceAll leaves an unmatched string unchanged.
                pages.add(request.query.replaceAll(".*\\bpageNo=(\\d+).*", "$1"));
            }
        }
        return pages;
    }

    private static int rows(ListView list) {
        // The adapter count includes header and footer views, such as the loading footer; for
        // example, 12 entries with one header and one footer leave 10 data rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String text(ListView list, int position, int id) {
        // position counts data rows only, so the header count is added to reach the adapter's
        // index; a fresh row view is built each time, with nothing recycled.
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Scrolls toward the list's end, as a person does to see more, until done holds (at most 20 s). */
    private static void scrollToEndUntil(ListView list, BooleanSupplier done) throws InterruptedException {
        // done is checked before each step, so nothing scrolls once it holds; the time limit ends
        // the loop without failing and leaves the asserts to report it.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // The list scrolls only while its last item, the footer, is not yet visible; after
            // that, the loop just runs the looper so the load it set off can finish.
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
        // The page documents are served again here because the other test switches the server to
        // the end folder, and test order is not fixed.
        server.serve(new File("src/test/resources/bookvippoints"));
        Served.signIn();
        Served.services();
        int from = server.received().size();
        BookVipPointsDetailActivity screen = Robolectric.buildActivity(BookVipPointsDetailActivity.class).setup().get();
        Served.settle(server);
        // Opening the screen asks for page 1 exactly once, with no paging on its own.
        assertEquals("[1]", pagesAsked(from).toString());
        assertEquals("积分明细", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
        ListView list = screen.findViewById(R.id.listview);
        assertEquals(10, rows(list));
        assertEquals("Daily listening", text(list, 0, R.id.ibvp_tv_title));
        assertEquals("+10", text(list, 0, R.id.ibvp_tv_points));
        assertEquals("-5", text(list, 1, R.id.ibvp_tv_points));

        scrollToEndUntil(list, () -> rows(list) >= 20);
        assertEquals(20, rows(list));
        assertEquals("[1, 2]", pagesAsked(from).toString());

        scrollToEndUntil(list, () -> rows(list) >= 30);
        assertEquals(30, rows(list));
        assertEquals("[1, 2, 3]", pagesAsked(from).toString());
    }

    @Test
    public void anEmptyPageEndsTheLogAndAnEmptyLogSaysSo() throws Exception {
        Served.signIn();
        Served.services();
        // a log of one page: the page after it is empty, and nothing more is asked once it came
        server.serve(new File("src/test/resources/bookvippoints"));
        int from = server.received().size();
        BookVipPointsDetailActivity screen = Robolectric.buildActivity(BookVipPointsDetailActivity.class).setup().get();
        Served.settle(server);
        ListView list = screen.findViewById(R.id.listview);
        assertEquals(10, rows(list));
        // From here on, every log request is answered from the end documents, whose page is empty.
        server.serve(new File("src/test/resources/bookvippoints/end"));
        scrollToEndUntil(list, () -> pagesAsked(from).size() >= 2);
        // A second run to the very end gives the list another chance to ask; the pages stay [1,
        // 2], showing that the empty page ended paging.
        scrollToEndUntil(list, () -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
        assertEquals("[1, 2]", pagesAsked(from).toString());
        assertEquals(10, rows(list));
        assertFalse(screen.findViewById(R.id.empty_tv_no_data_text).isShown());

        // an empty log shows that there are no points entries
        BookVipPointsDetailActivity empty = Robolectric.buildActivity(BookVipPointsDetailActivity.class).setup().get();
        Served.settle(server);
        // The new screen asks for page 1 again, which the end documents answer empty, and that
        // brings up the empty-log notice.
        assertEquals("[1, 2, 1]", pagesAsked(from).toString());
        TextView none = empty.findViewById(R.id.empty_tv_no_data_text);
        assertTrue(none.isShown());
        assertEquals("暂无积分记录", none.getText().toString());
    }
}
