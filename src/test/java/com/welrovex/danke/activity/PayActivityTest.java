/*
 * Walks through buying album 42 against a server serving the pay directory: the album page's
 * sign-up gets an order and opens PayActivity. There, choosing a method and a coupon sets the
 * price shown, and paying sends a union order then a prepay. PayingActivity then asks the server
 * whether order 900 is paid. Each test signs in and binds services first and signs out afterwards,
 * and a test that switches the served documents is undone by @Before, which serves the pay
 * directory again. Served.settle after each click lets the request and its response finish before
 * assertions.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.stub.server.ApiServer;

import org.junit.Before;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Buying an album: the order from the server, a coupon, prepay, and a pay app that leaves it unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/pay");
    }

    @Before
    public void signedIn() throws Exception {
        // Serves the pay documents again because one test switches to noprepay, and the
        // class-level server outlives each test.
        server.serve(new File("src/test/resources/pay"));
        Served.signIn();
        Served.services();
    }

    /** The album page's sign-up asks the server for an order and opens the confirm screen on it. */
    private PayActivity orderFromAlbumPage() throws Exception {
        Intent detail = new Intent(RuntimeEnvironment.getApplication(), CourseDetailActivity.class).putExtra("albumId", 42L);
        CourseDetailActivity album = Robolectric.buildActivity(CourseDetailActivity.class, detail).setup().get();
        // Settling lets the album page finish loading before the sign-up button is clicked.
        Served.settle(server);
        album.findViewById(R.id.tv_common_sign).performClick();
        Served.settle(server);
        Intent pay = shadowOf(album).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // PayActivity is built from the exact intent the album page started, so it gets that
        // page's extras.
        return Robolectric.buildActivity(PayActivity.class, pay).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @After
    public void signOut() {
        Served.signOut();
    }

    @Test
    public void purchaseGetsAnOrderAndPrepayButThePayAppLeavesItUnpaid() throws Exception {
        int from = server.received().size();
        PayActivity pay = orderFromAlbumPage();
        assertEquals("Reading Club", text(pay, R.id.tv_title_name));
        assertEquals("19.90元", text(pay, R.id.tv_pay_price));

        pay.findViewById(R.id.layout_ali).performClick();
        // Choosing the method rewrites the pay button's text to show the method and the full
        // price.
        assertEquals("支付宝支付 19.90元", text(pay, R.id.bt_pay_tv));
        pay.findViewById(R.id.bt_pay).performClick();
        Served.settle(server);
        List<String> sent = Served.since(server, from);
        // The message argument prints every request sent, which makes a failure readable.
        assertTrue(sent.toString(), sent.contains("POST /orders/union {\"itemId\":42,\"itemType\":\"ALBUM\"}"));
        // Order 900 comes from the union response and is then used for the prepay.
        assertTrue(sent.toString(), sent.contains("POST /orders/prepay {\"orderId\":900,\"orderType\":\"ALIPAY\"}"));

        Intent paying = shadowOf(pay).getNextStartedActivity();
        assertEquals(PayingActivity.class.getName(), paying.getComponent().getClassName());
        // The key joins the item type and id, ALBUM_42.
        assertEquals("900", paying.getStringExtra("orderId"));
        assertEquals("ALBUM_42", paying.getStringExtra("key"));
        assertTrue(paying.getStringExtra("json").contains("\"prepayid\":\"pp1\""));

        // The pay app that takes the payload here is WeChat's SDK with no WeChat on the device (the
        // Alipay SDK would go to its own servers); it pays nothing. The person says they are done,
        // and the server answers the order is still unpaid.
        paying.putExtra("payType", "WECHAT");
        // The payType extra is added before building, so the paying screen takes its WECHAT
        // branch.
        PayingActivity screen = Robolectric.buildActivity(PayingActivity.class, paying).setup().get();
        Served.settle(server);
        screen.findViewById(R.id.bt_finish).performClick();
        Served.settle(server);
        // Pressing finish makes the screen ask the server for the order's state.
        assertTrue(Served.since(server, from).contains("GET /orders?orderId=900"));
        // The server reports the order unpaid, so the paying layout stays and the success layout
        // remains GONE.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_paying).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_success).getVisibility());
        // No refresh-bought broadcast may have gone out, since nothing was paid.
        for (Intent sentBroadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertTrue(sentBroadcast.toString(), !"com.welrovex.danke.refreshbought".equals(sentBroadcast.getAction()));
        }
    }

    @Test
    public void aChosenCouponTakesItsAmountOffOrItsPercentAndIsSentWithThePrepay() throws Exception {
        PayActivity pay = orderFromAlbumPage();
        assertEquals("2张可用", text(pay, R.id.tv_coupon));

        // Expected pairs per coupon, giving its label and then the price. The first coupon takes 5
        // off 19.90 to make 14.90. The second takes 20 percent, 3.98, off the full 19.90 to make
        // 15.92, not off 14.90, so a new choice replaces the old one.
        String[] expected = {"-5元", "14.90元", "-3.98元", "15.92元"};
        for (int pos = 0; pos < 2; pos++) {
            pay.findViewById(R.id.ll_coupon).performClick();
            // The coupon screen is started for a result, and its intent carries the request code
            // that receiveResult needs.
            Intent choose = shadowOf(pay).getNextStartedActivityForResult().intent;
            SelectCouponsActivity coupons = Robolectric.buildActivity(SelectCouponsActivity.class, choose).setup().get();
            ListView list = coupons.findViewById(R.id.listview);
            // getView builds the row directly, and clicking its coupon area selects it and
            // finishes the screen with a result.
            list.getAdapter().getView(pos, null, list).findViewById(R.id.ll_coupon).performClick();
            assertTrue(coupons.isFinishing());
            // Feeds the coupon screen's result back to PayActivity, as the system would.
            shadowOf(pay).receiveResult(choose, shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
            assertEquals(expected[2 * pos], text(pay, R.id.tv_coupon));
            assertEquals(expected[2 * pos + 1], text(pay, R.id.tv_pay_price));
            // The price view must be on screen, not just hold text.
            assertTrue(pay.findViewById(R.id.tv_pay_price).getGlobalVisibleRect(new Rect()));
        }
        int from = server.received().size();
        pay.findViewById(R.id.layout_ali).performClick();
        assertEquals("支付宝支付 15.92元", text(pay, R.id.bt_pay_tv)); // what the coupon leaves to pay
        pay.findViewById(R.id.bt_pay).performClick();
        Served.settle(server);
        assertTrue(Served.since(server, from).toString(),
                Served.since(server, from).contains("POST /orders/prepay {\"orderId\":900,\"orderType\":\"ALIPAY\",\"couponId\":6}"));
    }

    @Test
    public void payNeedsAMethodAndAFailedPrepayShowsTheServersWordAndCloses() throws Exception {
        // This directory has no prepay document, so the prepay request fails with the server's
        // message.
        server.serve(new File("src/test/resources/pay/noprepay"));
        PayActivity pay = orderFromAlbumPage();
        int from = server.received().size();
        // With no method chosen, the click shows a toast and sends nothing.
        pay.findViewById(R.id.bt_pay).performClick();
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
        pay.findViewById(R.id.layout_weichat).performClick();
        Thread.sleep(1100); // the pay button takes one click a second, by the wall clock
        pay.findViewById(R.id.bt_pay).performClick();
        assertEquals("微信客户端未安装", ShadowToast.getTextOfLatestToast());
        // Neither click reached the server: with the WeChat app missing, the attempt stops on the
        // device.
        assertEquals(0, Served.since(server, from).size());

        pay.findViewById(R.id.layout_ali).performClick();
        Thread.sleep(1100);
        pay.findViewById(R.id.bt_pay).performClick();
        Served.settle(server);
        assertEquals("no document for /orders/prepay", ShadowToast.getTextOfLatestToast());
        // After the failed prepay the screen closes itself and starts nothing.
        assertTrue(pay.isFinishing());
        assertEquals(null, shadowOf(pay).getNextStartedActivity());
    }
}
