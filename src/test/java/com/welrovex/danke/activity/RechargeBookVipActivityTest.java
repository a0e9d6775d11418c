/*
 * Opens the book membership screen for a signed-in user against the bookvip documents and follows
 * a purchase to the pay screen. The list holds the paid plans followed by one points row. Choosing
 * a row and pressing pay posts a union order for the chosen item and starts PayActivity with that
 * item's price and type. Requests are compared as strings taken since a logged count.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import java.util.List;

/** Book membership is bought like a course: the server's order goes to the pay screen, unpaid. */
@RunWith(RobolectricTestRunner.class)
public class RechargeBookVipActivityTest {

    /**
     * Shared for the class; signOut after each test keeps the login from carrying over.
     */
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/bookvip");
    }

    /**
     * Inflates the row from the adapter with no recycled view, so it works even for rows not laid
     * out on screen.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @After
    public void signOut() {
        Served.signOut();
    }

    @Test
    public void membershipShowsTheUsersStateAndItsPlansAndBuyingOneOrdersItForThePayScreen() throws Exception {
        Served.signIn();
        Served.services();
        int from = server.received().size();
        RechargeBookVipActivity screen = Robolectric.buildActivity(RechargeBookVipActivity.class).setup().get();
        Served.settle(server);
        // The user's membership state is requested on open, which fills the nickname and the
        // expiry line.
        assertTrue(Served.since(server, from).contains("GET /books/vip/mine"));
        assertEquals("Ann", ((TextView) screen.findViewById(R.id.arbv_tv_nick)).getText().toString());
        assertEquals("会员已到期", ((TextView) screen.findViewById(R.id.arbv_tv_expiry_date)).getText().toString());

        // two plans to pay for, then the points row (from the smallest points price)
        ListView plans = screen.findViewById(R.id.arbv_list_items);
        // Three rows: two paid plans and then the points row.
        assertEquals(3, plans.getAdapter().getCount());
        assertEquals("One year", row(plans, 0, R.id.ibvpl_tv_title));
        assertEquals("198元", row(plans, 0, R.id.ibvpl_tv_price));
        assertEquals("25元", row(plans, 1, R.id.ibvpl_tv_price));
        // The points row shows its smallest points price, followed by 起.
        assertEquals("100积分起", row(plans, 2, R.id.ibvpl_tv_price));

        // with too few points the points row can't be chosen: the first plan stays chosen
        plans.performItemClick(null, 2, 2);
        int before = server.received().size();
        screen.findViewById(R.id.arbv_tv_pay).performClick();
        Served.settle(server);
        assertTrue(Served.since(server, before).contains("POST /orders/union {\"itemId\":3,\"itemType\":\"BOOKVIP\"}"));
        // Consumes the pay screen started by this first order, so the next getNextStartedActivity
        // sees only the second.
        shadowOf(screen).getNextStartedActivity();

        // The second plan is item 4 at 25元.
        plans.performItemClick(null, 1, 1);
        before = server.received().size();
        screen.findViewById(R.id.arbv_tv_pay).performClick();
        Served.settle(server);
        List<String> sent = Served.since(server, before);
        assertTrue(sent.toString(), sent.contains("POST /orders/union {\"itemId\":4,\"itemType\":\"BOOKVIP\"}"));
        Intent pay = shadowOf(screen).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // The price is passed in hundredths: 25元 becomes 2500.
        assertEquals(2500, pay.getIntExtra("itemPrice", -1));
        assertEquals("BOOKVIP", pay.getStringExtra("itemType"));
        // nothing paid, nothing bought: the screen still says the membership has run out
        assertEquals("会员已到期", ((TextView) screen.findViewById(R.id.arbv_tv_expiry_date)).getText().toString());
    }
}
