/*
 * Tests the cash-out screen using overview data passed in the intent. It covers the amount
 * offered, the amount dialog's input rules, the preview request sent for each amount with the
 * price shown from its answer, and the WeChat step when WeChat is not installed. The server is
 * started once for the class with its base written to danke.api.base, and previews polls the
 * server's record for preview requests made after a mark.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.danke.Served;
import com.welrovex.danke.R;
import com.welrovex.danke.net.data.GetCashOutOverviewData;
import com.welrovex.stub.server.ApiServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Cash-out: the amount offered, its rules, the server's preview, and WeChat not installed. */
@RunWith(RobolectricTestRunner.class)
public class CashOutActivityTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = ApiServer.shared().serve(new File("src/test/resources/income/documents"));
        System.setProperty("danke.api.base", server.base());
    }

    @org.junit.Before
    public void services() throws Exception {
        Served.services();
    }

    /**
     * Polls for up to 10 seconds and returns the queries as soon as any preview request made after
     * before has arrived; an empty list means none came in time. The list is rebuilt on every
     * pass, so no request is counted twice.
     */
    private static List<String> previews(int before) throws InterruptedException {
        List<String> queries = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            queries.clear();
            for (ApiServer.Received request : server.received().stream().skip(before).toArray(ApiServer.Received[]::new)) {
                if (request.path.equals("/open3rd/withdraw/apply/preview")) {
                    queries.add(request.query);
                }
            }
            if (!queries.isEmpty()) {
                break;
            }
            Thread.sleep(50);
        }
        return queries;
    }

    @Test
    public void theLimitIsOfferedAnAmountInRangeIsPricedByTheServer() throws Exception {
        GetCashOutOverviewData.CashOutOverviewData overview = new GetCashOutOverviewData.CashOutOverviewData();
        // Amounts are in hundredths: 800000 is 8000, which is above the 5000 limit, so the screen
        // offers 5000 and asks for a preview of 500000.
        overview.available = 800000;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CashOutActivity.class)
                .putExtra("data", overview).putExtra("realName", "Li Lei");
        int before = server.received().size();
        Activity screen = Robolectric.buildActivity(CashOutActivity.class, intent).setup().get();

        assertEquals("Li Lei", ((TextView) screen.findViewById(R.id.aco_tv_name)).getText().toString());
        assertEquals("5000", ((TextView) screen.findViewById(R.id.aco_tv_balance)).getText().toString());
        assertEquals("[amount=500000]", previews(before).toString());

        // the amount dialog takes 100 to 5000 with at most two decimals
        screen.findViewById(R.id.aco_tv_modify).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText amount = dialog.findViewById(R.id.dica_et_amount);
        TextView submit = dialog.findViewById(R.id.dica_tv_submit);
        // Each input breaks one rule: below 100, above 5000, three decimals, or not a number.
        for (String bad : new String[] {"99.99", "5000.01", "150.555", "abc"}) {
            amount.setText(bad);
            assertFalse(bad, submit.isEnabled());
        }
        amount.setText("100");
        assertTrue(submit.isEnabled());
        amount.setText("150.5");
        assertTrue(submit.isEnabled());
        before = server.received().size();
        submit.performClick();
        // 150.5 is shown with two decimals and sent as 15050 hundredths.
        assertEquals("150.50", ((TextView) screen.findViewById(R.id.aco_tv_balance)).getText().toString());
        assertEquals("[amount=15050]", previews(before).toString());
        // the price is shown once the answer is handled (Volley's thread), not after a fixed second
        LoginActivityTest.waitUntil(() -> "¥135.45".equals(((TextView) screen.findViewById(R.id.aco_tv_receive)).getText().toString()));
        assertEquals("¥135.45", ((TextView) screen.findViewById(R.id.aco_tv_receive)).getText().toString());
        // an amount with cents is priced to the cent: 128.14 is 12814 cents, not 12813
        screen.findViewById(R.id.aco_tv_modify).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dica_et_amount)).setText("128.14");
        before = server.received().size();
        dialog.findViewById(R.id.dica_tv_submit).performClick();
        assertEquals("128.14", ((TextView) screen.findViewById(R.id.aco_tv_balance)).getText().toString());
        // 128.14 times 100 as a double is a hair under 12814, so this assert requires the app to
        // round to 12814 rather than cut off to 12813.
        assertEquals("[amount=12814]", previews(before).toString());
        // no WeChat authorization yet, so nothing can be submitted
        assertFalse(screen.findViewById(R.id.aco_tv_submit).isEnabled());

        // No WeChat package is installed on the test host, so tapping the WeChat row shows the
        // install prompt.
        screen.findViewById(R.id.aco_ll_wechat).performClick();
        assertEquals("请先安装微信应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lessAvailableThanTheLimitOffersWhatIsAvailable() throws Exception {
        GetCashOutOverviewData.CashOutOverviewData overview = new GetCashOutOverviewData.CashOutOverviewData();
        // 12345 hundredths is 123.45, below the limit, so the whole balance is offered and the
        // notice names it as the maximum.
        overview.available = 12345;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CashOutActivity.class).putExtra("data", overview);
        Activity screen = Robolectric.buildActivity(CashOutActivity.class, intent).setup().get();
        assertEquals("123.45", ((TextView) screen.findViewById(R.id.aco_tv_balance)).getText().toString());
        String notice = ((TextView) screen.findViewById(R.id.aco_tv_balance_notify)).getText().toString();
        assertTrue(notice, notice.endsWith("当前最大可提现¥123.45"));
    }
}
