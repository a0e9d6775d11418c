/*
 * Opens the coupon screen signed in against the stub server and checks its two CouponFragment
 * tabs, one with usable coupons and one with expired coupons. After both first-page requests are
 * seen, the server switches to the empty documents, and then the first real row of each list is
 * inspected and clicked. opened is kept in a field so the @After close can settle pending requests
 * and tear the activity down before signing out.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.fragment.CouponFragment;
import com.welrovex.stub.server.ApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** My coupons: a usable tab whose coupons lead to what they apply to, and a dimmed expired tab. */
@RunWith(RobolectricTestRunner.class)
public class CouponActivityTest {

    private static ApiServer server;
    private ActivityController<CouponActivity> opened;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/coupon/one");
    }

    @After
    public void close() throws Exception {
        // Pending server work is settled before teardown, so it does not arrive after the activity
        // is destroyed.
        Served.settle(server);
        opened.pause().stop().destroy();
        Served.signOut();
    }

    @Test
    public void eachTabAsksForItsCouponsAndOnlyAUsableOneOpensItsAlbum() throws Exception {
        Served.services();
        Served.signIn();
        int from = server.received().size();
        // as the settings page opens it
        opened = Robolectric.buildActivity(CouponActivity.class).setup();
        CouponActivity screen = opened.get();
        List<ListView> lists = new ArrayList<>();
        for (Fragment tab : screen.getSupportFragmentManager().getFragments()) {
            if (tab instanceof CouponFragment) {
                lists.add((ListView) tab.getView().findViewById(R.id.listview));
            }
        }
        // The order of the fragment manager's list decides which list is which: index 0 is taken
        // as usable and index 1 as expired.
        assertEquals(2, lists.size());
        ListView usable = lists.get(0);
        ListView expired = lists.get(1);
        // each tab asks for its first page; the pages after it are empty
        PunchActivityTest.until(() -> asked(from).contains("/coupons/mine?isExpired=false&pageNo=1")
                && asked(from).contains("/coupons/mine?isExpired=true&pageNo=1"));
        // Serving from the none documents changes the answers only for requests made after this
        // point, so each list keeps exactly what its first page held.
        server.serve(new File("src/test/resources/coupon/none"));
        // row stays null until the adapter holds more than headers and footers and a child past
        // the headers is laid out, so this waits for a drawn coupon in both tabs.
        PunchActivityTest.until(() -> row(usable) != null && row(expired) != null);

        TextView title = row(usable).findViewById(R.id.tv_coupon_title);
        assertEquals("Spring coupon", title.getText().toString());
        assertEquals("满30元可用", ((TextView) row(usable).findViewById(R.id.tv_coupon_type)).getText().toString());
        assertEquals(View.VISIBLE, row(usable).findViewById(R.id.tv_coupon_use).getVisibility());
        assertEquals(View.GONE, row(expired).findViewById(R.id.tv_coupon_use).getVisibility());
        assertEquals(Color.parseColor("#BBBBBB"), ((TextView) row(expired).findViewById(R.id.tv_coupon_title)).getCurrentTextColor());

        // an expired coupon leads nowhere; a usable one opens the album it applies to
        expired.performItemClick(row(expired), expired.getHeaderViewsCount(), 0);
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The header count is passed as the position, so the click lands on the first coupon past
        // any header views, as in the expired click above.
        usable.performItemClick(row(usable), usable.getHeaderViewsCount(), 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), next.getComponent().getClassName());
        // The -1 default makes a missing albumId extra fail the check against 88.
        assertEquals(88L, next.getLongExtra("albumId", -1));
    }

    /**
     * Every request after index from, joined as path?query so a whole query string can be matched
     * with contains.
     */
    private static List<String> asked(int from) {
        List<String> asked = new ArrayList<>();
        for (ApiServer.Received r : server.received().stream().skip(from).toArray(ApiServer.Received[]::new)) {
            asked.add(r.path + "?" + r.query);
        }
        return asked;
    }

    /** The first coupon's row once laid out, or null. */
    private static View row(ListView list) {
        // first is the number of header views; while the list is at its top, it is both the
        // adapter index and the child index of the first coupon.
        int first = list.getHeaderViewsCount();
        return list.getAdapter() != null && list.getAdapter().getCount() > first + list.getFooterViewsCount()
                && list.getChildCount() > first ? list.getChildAt(first) : null;
    }
}
