/*
 * Drives the reading-club screen through Robolectric against a stub API server that answers from a
 * resource folder, then checks the requests it makes, its two tabs, the remembered tab index and
 * the purchase sheet. Each test opens the screen through open(), which keeps the controller in the
 * static opened field. After every test, close() settles the server, pauses, stops and destroys
 * that screen, signs out and resets the remembered tab. The failure test points the server at the
 * parent folder so the first load fails, and restores the documents folder in a finally block so
 * the shared server keeps answering.
 */
package com.welrovex.danke.activity;

import static com.welrovex.danke.activity.PunchActivityTest.sent;
import static com.welrovex.danke.activity.PunchActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.adapter.FragmentListPagerAdapter;
import com.welrovex.danke.net.data.OrdersUnionData;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.stub.server.ApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The reading club: its two tabs, and the buy button's purchase sheet, which orders unpaid. */
@RunWith(RobolectricTestRunner.class)
public class DankeReadingActivityTest {

    /**
     * Built once for the class in serve(); the failure test points it at another folder and then
     * back.
     */
    private static ApiServer server;
    /**
     * Static so close() can tear down whichever screen open() built last.
     */
    private static ActivityController<DankeReadingActivity> opened;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/reading/documents");
    }

    @After
    public void close() throws Exception {
        Served.settle(server);
        opened.pause().stop().destroy();
        Served.signOut();
        // Puts the remembered tab back to 0 so no test depends on the tab the one before left
        // selected.
        SharedPrefsStore.getInstance().putInt("last_login", "last_reading_item", 0);
    }

    /** Opens the page as the home page's reading entry does. */
    private static DankeReadingActivity open() throws Exception {
        Served.services();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DankeReadingActivity.class);
        // setup() runs create, start, resume and visible, so the screen is on show when open()
        // returns.
        opened = Robolectric.buildActivity(DankeReadingActivity.class, intent).setup();
        return opened.get();
    }

    private static ViewGroup tabs(DankeReadingActivity screen) {
        // The tab strip's first child holds the tab views, so its child count is the number of
        // tabs and getChildAt(n) is tab n.
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.as_tab)).getChildAt(0);
    }

    /**
     * Depth-first search for a TextView whose text equals the given text exactly; isShown() keeps
     * views on hidden pages from counting.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void switchesTabsAndOrdersThePackageUnpaid() throws Exception {
        Served.signIn();
        // Counting requests before opening lets sent() look only at the ones this screen made.
        int from = server.received().size();
        DankeReadingActivity screen = open();
        assertEquals("packageId=81", sent(server, from, "/packages").query);
        TextView buy = screen.findViewById(R.id.tv_btn);
        // until() polls; two tabs and a shown buy button mean the package answer has been drawn.
        until(() -> tabs(screen).getChildCount() == 2 && buy.isShown());
        assertEquals("¥30 一键购买 节省70%", buy.getText().toString());

        // 目录 shows the courses, and is remembered (the pager's page turn is drawn, which this
        // host doesn't do: the page is read through the pager's adapter)
        ViewPager pager = screen.findViewById(R.id.fb_nsvp_viewpager);
        tabs(screen).getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        View courses = ((Fragment) ((FragmentListPagerAdapter) pager.getAdapter()).getItem(1)).getView();
        until(() -> shows(courses, "Lesson one"));
        // A default of 0 could not tell a missing write from a stored tab 0, so the check after
        // switching back to tab 0 passes a default of 1 instead.
        assertEquals(1, SharedPrefsStore.getInstance().getInt("last_login", "last_reading_item", 0));
        tabs(screen).getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, SharedPrefsStore.getInstance().getInt("last_login", "last_reading_item", 1));

        // the purchase sheet orders the package and hands the order to the pay screen
        buy.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("¥30", ((TextView) sheet.findViewById(R.id.tv_purchase_price)).getText().toString());
        // Requests from here on belong to the pay tap.
        int asked = server.received().size();
        sheet.findViewById(R.id.tv_purchase_pay).performClick();
        assertEquals("{\"itemId\":81,\"itemType\":\"PACKAGE\"}", sent(server, asked, "/orders/union").body);
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent pay = shadowOf(screen).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(9001L, ((OrdersUnionData.OrdersUnionResponse) pay.getSerializableExtra("order")).id);
        // The sheet shows ¥30 while the extra carries 3000, so the price passes in hundredths of
        // the shown amount.
        assertEquals(3000, pay.getIntExtra("itemPrice", -1));
        // nothing is bought until the pay screen says so
        assertTrue(buy.isShown());
    }

    @Test
    public void aFailedLoadOffersARetryAndASignedOutBuyOpensTheLogin() throws Exception {
        // Pointing the server at the folder above documents makes the first load fail, so the
        // empty view with its refresh layout appears.
        server.serve(new File("src/test/resources/reading"));
        DankeReadingActivity screen;
        try {
            screen = open();
            until(() -> screen.findViewById(R.id.empty_ll_refresh_layout) != null
                    && screen.findViewById(R.id.empty_ll_refresh_layout).isShown());
        } finally {
            // Restores the answers even if the wait throws, so the refresh below and later tests
            // get documents again.
            server.serve(new File("src/test/resources/reading/documents"));
        }
        // Tapping refresh reloads against the restored answers.
        screen.findViewById(R.id.empty_ll_refresh_layout).performClick();
        TextView buy = screen.findViewById(R.id.tv_btn);
        until(() -> tabs(screen).getChildCount() == 2 && buy.isShown());
        buy.performClick();
        // This test never signs in and close() signed the previous one out, so the buy tap starts
        // LoginFirstActivity.
        assertEquals(LoginFirstActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
