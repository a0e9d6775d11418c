/*
 * Checks the purchase-records screen against the order history the server returns. The first page
 * is answered from a chosen document directory, and the server is then switched to the empty set,
 * so any further page requests come back empty and the list holds just the first page. Rows are
 * checked for name, price and pay type, and a tap on a row leads either to a web page or to the
 * album detail screen, depending on the order. An empty first page shows the no-data text. @After
 * settles requests, destroys the activity and signs out.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Purchase records: the user's orders as the server pages them, each leading to what was bought. */
@RunWith(RobolectricTestRunner.class)
public class OrderListActivityTest {

    private static ApiServer server;
    /**
     * An instance field, assigned by open(), which every test calls.
     */
    private ActivityController<OrderListActivity> opened;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/orders/two");
    }

    @After
    public void close() throws Exception {
        Served.settle(server);
        opened.pause().stop().destroy();
        Served.signOut();
    }

    /** Opens the screen as the settings page does; the first page comes from the documents, later ones are empty. */
    private OrderListActivity open(String documents) throws Exception {
        // The documents are served before the activity is built, so its first request is answered
        // from them.
        server.serve(new File(documents));
        Served.services();
        Served.signIn();
        int from = server.received().size();
        opened = Robolectric.buildActivity(OrderListActivity.class).setup();
        OrderListActivity screen = opened.get();
        ApiServer.Received sent = PunchActivityTest.sent(server, from, "/orders/history");
        // The first request is for page 1, with 10 rows per page.
        assertEquals("pageSize=10&pageNo=1", sent.query);
        // From here on every page is empty, so scrolling to the end cannot add rows and change the
        // child indexes.
        server.serve(new File("src/test/resources/orders/none"));
        return screen;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheOrdersAndATapOpensWhatWasBought() throws Exception {
        OrderListActivity screen = open("src/test/resources/orders/two");
        ListView list = screen.findViewById(R.id.listview);
        int first = list.getHeaderViewsCount();
        // Waits until the second row is a real order row with a name view, not the loading footer.
        PunchActivityTest.until(() -> list.getChildCount() >= first + 2 && list.getChildAt(first + 1).findViewById(R.id.name) != null);
        View album = list.getChildAt(first);
        View page = list.getChildAt(first + 1);
        assertEquals("Reading album", text(album, R.id.name));
        assertEquals("￥19.90", text(album, R.id.price));
        assertEquals("支付方式：微信", text(album, R.id.pay_type));
        // This order's price shows as the text in place of an amount.
        assertEquals("兑换", text(page, R.id.price));

        // The second order carries a URL and title, so its tap opens the common browser with them.
        list.performItemClick(page, first + 1, 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CommonBrowseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/summer", next.getStringExtra("url"));
        assertEquals("Summer page", next.getStringExtra("title"));
        list.performItemClick(album, first, 0);
        next = shadowOf(screen).getNextStartedActivity();
        // An album order opens the course detail screen with the album id, 88, taken from the
        // documents.
        assertEquals(CourseDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(88L, next.getLongExtra("albumId", -1));
    }

    @Test
    public void noOrdersShowsTheEmptyState() throws Exception {
        OrderListActivity screen = open("src/test/resources/orders/none");
        TextView empty = screen.findViewById(R.id.empty_tv_no_data_text);
        // The null check keeps the wait polling, rather than failing, if the layout has no such
        // view yet.
        PunchActivityTest.until(() -> empty != null && empty.isShown());
        assertEquals("暂未任何购买记录", empty.getText().toString());
        ListView list = screen.findViewById(R.id.listview);
        // An adapter count equal to headers plus footers means there are no order rows.
        assertTrue(list.getAdapter().getCount() == list.getHeaderViewsCount() + list.getFooterViewsCount());
    }
}
