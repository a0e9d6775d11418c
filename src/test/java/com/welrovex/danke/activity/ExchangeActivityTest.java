/*
 * Tests the redeem-code screen with answer folders swapped in per case. redeem() points the shared
 * server at a folder, types a code, taps the button and waits for a caller-given condition. It
 * then settles the server and returns the requests made since the tap as text lines. The tests
 * read list rows through the adapter, the success message under the content root, and any dialog.
 * Each test builds a fresh signed-in screen with shown(), and only signOut() runs afterwards.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/** Redeeming a code: it is posted, and what it bought shows. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeActivityTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/exchange/ok");
    }

    @After
    public void signOut() {
        Served.signOut();
    }

    private static ExchangeActivity shown() throws Exception {
        Served.signIn();
        Served.services();
        return Robolectric.buildActivity(ExchangeActivity.class).setup().get();
    }

    /** Types the code, taps 兑换 (answers from the folder) and returns what was sent once done holds. */
    private static List<String> redeem(ExchangeActivity exchange, String folder, String code, Callable<Boolean> done) throws Exception {
        // The folder name picks the answers; an empty name gives src/test/resources/exchange/, the
        // folder above the answer sets.
        server.serve(new File("src/test/resources/exchange/" + folder));
        ((EditText) exchange.findViewById(R.id.edit_exchange)).setText(code);
        // Requests are counted before the tap, so since() returns only this redeem's.
        int from = server.received().size();
        exchange.findViewById(R.id.exchange).performClick();
        // waitUntil polls done; passing () -> true returns at once.
        LoginActivityTest.waitUntil(done);
        Served.settle(server);
        return Served.since(server, from);
    }

    private static int count(ExchangeActivity exchange) {
        ListView list = exchange.findViewById(R.id.listview);
        // Subtracts footers from the adapter count so only redeemed items are counted.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theCodeIsPostedAndTheAlbumAndCouponShow() throws Exception {
        ExchangeActivity exchange = shown();
        List<String> sent = redeem(exchange, "ok", "SPRING2026", () -> count(exchange) == 2);
        // Each request reads as method, path and body on one line.
        assertTrue(sent.toString(), sent.contains("POST /orders/exchange/v2 {\"code\":\"SPRING2026\"}"));

        ListView list = exchange.findViewById(R.id.listview);
        assertEquals(2, count(exchange));
        // getView with no recycled view builds a fresh row, whether or not the list has drawn it.
        View album = list.getAdapter().getView(0, null, list);
        assertEquals("Speaking course", text(album, R.id.ei_tv_title));
        assertEquals("授课老师：Ms Lin", text(album, R.id.ei_tv_author));
        assertEquals("￥99", text(album, R.id.ei_tv_price));
        assertEquals("开课时间：2026-01-01", text(album, R.id.ei_tv_startDate));
        View coupon = list.getAdapter().getView(1, null, list);
        assertEquals("Spring coupon", text(coupon, R.id.tv_coupon_title));
        assertEquals("12.50", text(coupon, R.id.tv_coupon_amount));
        assertEquals("元", text(coupon, R.id.tv_coupon_amount_name));
        assertEquals("满50元可用", text(coupon, R.id.tv_coupon_type));
        assertEquals("有效期至2026.01.01", text(coupon, R.id.tv_coupon_expire_date));
        // The success message sits under the content root rather than in a list row.
        assertEquals("兑换内容已添加到已购", text(exchange.findViewById(android.R.id.content), R.id.text_exchange_success));
        // The input is cleared after a successful redeem.
        assertEquals("", ((EditText) exchange.findViewById(R.id.edit_exchange)).getText().toString());
    }

    @Test
    public void aCouponFirstSaysWhereItIsUsedAndASuperFreeCardShowsOnlyItsDialog() throws Exception {
        ExchangeActivity exchange = shown();
        redeem(exchange, "coupon", "MEMBER", () -> count(exchange) == 1);
        ListView list = exchange.findViewById(R.id.listview);
        View coupon = list.getAdapter().getView(0, null, list);
        // 8.50 with 折 here, against 12.50 with 元 in the first test: the coupon's kind picks the
        // unit and the usage line.
        assertEquals("8.50", text(coupon, R.id.tv_coupon_amount));
        assertEquals("折", text(coupon, R.id.tv_coupon_amount_name));
        assertEquals("任意金额可用", text(coupon, R.id.tv_coupon_type));
        assertEquals("优惠券可在⽀付订单时使⽤", text(exchange.findViewById(android.R.id.content), R.id.text_exchange_success));

        // Waits for a dialog that has the dses_tv_title view, so an earlier dialog without it
        // cannot end the wait.
        redeem(exchange, "superfree", "YEAR",
                () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dses_tv_title) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("兑换成功", text(dialog.getWindow().getDecorView(), R.id.dses_tv_title));
        assertEquals("2026-01-01 到期", text(dialog.getWindow().getDecorView(), R.id.dses_tv_date));
        assertEquals("Every course free for a year", text(dialog.getWindow().getDecorView(), R.id.dses_tv_desc));
        assertEquals(1, count(exchange)); // the coupon stays
    }

    @Test
    public void anEmptyCodeARefusalAndAnEmptyResultEachSaySoAndTheCodeCanBeTypedAgain() throws Exception {
        ExchangeActivity exchange = shown();
        // An empty code sends nothing, so the returned request list is empty and a toast asks for
        // input.
        assertTrue(redeem(exchange, "ok", "", () -> true).isEmpty());
        assertEquals("请输入兑换码", ShadowToast.getTextOfLatestToast());

        redeem(exchange, "", "WRONG", // no documents: the server refuses
                () -> "no document for /orders/exchange/v2".equals(ShadowToast.getTextOfLatestToast()));
        // The server's refusal text is shown as the toast word for word.
        assertEquals("no document for /orders/exchange/v2", ShadowToast.getTextOfLatestToast());

        // An answer with nothing redeemed hides the exchange layout, while the description, input
        // and button stay shown so another code can be typed.
        List<String> sent = redeem(exchange, "none", "USED", () -> !exchange.findViewById(R.id.exchange_layout).isShown());
        assertTrue(sent.toString(), sent.contains("POST /orders/exchange/v2 {\"code\":\"USED\"}"));
        assertTrue(exchange.findViewById(R.id.ae_ll_exchange_des).isShown());
        assertTrue(exchange.findViewById(R.id.edit_exchange).isShown());
        assertTrue(exchange.findViewById(R.id.exchange).isShown());
    }
}
