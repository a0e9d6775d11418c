/*
 * Opens the course income screen, follows its cash-out button to the cash-out home and on to the
 * cash-out form, then opens the total income records. Each screen is checked against the server's
 * documents as formatted on screen. firstRow() polls until a list shows a data row past its
 * headers and footers, and returns that row's view. The two text() overloads read a field from any
 * view, or from a screen's decor view.
 */
package com.welrovex.danke.activity;

import static com.welrovex.danke.activity.CourseCreationTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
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

import java.io.File;

/** Course income, the cash-out overview and the income records, as the server's documents give them. */
@RunWith(RobolectricTestRunner.class)
public class IncomeScreensTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = ApiServer.shared().serve(new File("src/test/resources/income/screens"));
        System.setProperty("danke.api.base", server.base());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Lets the main thread run until the list holds a row (or ten seconds pass). */
    private static View firstRow(ListView list) throws InterruptedException {
        // Data rows are the adapter count less header and footer views; with 1 header, 1 footer
        // and a count of 2 there is no data yet and the loop goes on, up to 200 rounds of 50 ms.
        for (int i = 0; i < 200 && list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount() < 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The first data row sits at the header count: with one header it is position 1.
        return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
    }

    private static Activity open(Class<? extends Activity> type, Intent intent) throws Exception {
        Served.services();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void incomeThenCashOutOverviewThenRecordsShowWhatTheServerHolds() throws Exception {
        int before = server.received().size();
        Activity income = open(LessonIncomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), LessonIncomeActivity.class));
        // verified: the overview is asked for, and shown
        View course = firstRow((ListView) income.findViewById(R.id.listview));
        // Exactly one overview request followed the baseline.
        assertEquals(1, sent(server, before, "/open3rd/withdraw/income/overview", 1).size());
        assertEquals("已认证", text(income, R.id.renzheng_status));
        assertEquals("*磊", text(income, R.id.renzheng_status_name));
        assertEquals("¥1234.50", text(income, R.id.ali_total_money));
        assertEquals("¥200", text(income, R.id.ali_can_tixian_money));
        assertEquals("Colours", text(course, R.id.ilil_income_title));
        // The row's left text joins the lesson count and price; its income figure is on the right.
        assertEquals("共12节课 | 定价：9.90元", text(course, R.id.ilil_income_desc_left));
        assertEquals("课程收入：¥49.50", text(course, R.id.ilil_income_desc_right));

        income.findViewById(R.id.ali_goto_tixian).performClick();
        Intent next = shadowOf(income).getNextStartedActivity();
        assertEquals(CashOutHomeActivity.class.getName(), next.getComponent().getClassName());
        // The click passes the real name on to the cash-out home as an extra.
        assertEquals("Li Lei", next.getStringExtra("realName"));

        Activity home = open(CashOutHomeActivity.class, next);
        View record = firstRow((ListView) home.findViewById(R.id.listview));
        // The balance fills in apart from the list, so this wait runs until its text begins with
        // the currency sign.
        for (int i = 0; i < 200 && !text(home, R.id.acoh_tv_balance).startsWith("¥"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("¥150.50", text(home, R.id.acoh_tv_balance));
        assertEquals("¥2000", text(home, R.id.acoh_tv_cashed));
        assertEquals("¥1", text(home, R.id.acoh_tv_settle));
        assertEquals("提现 ¥100", text(record, R.id.icol_tv_amount));
        assertEquals("完成", text(record, R.id.icol_tv_status));
        assertEquals("代扣税费：¥1.50", text(record, R.id.icol_tv_taxes));
        // over ¥100 available: cash-out opens with that overview
        assertTrue(home.findViewById(R.id.acoh_tv_cashout).isEnabled());
        home.findViewById(R.id.acoh_tv_cashout).performClick();
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(CashOutActivity.class.getName(), next.getComponent().getClassName());
        // The extra carries the overview object itself, whose available value is 15050 while the
        // balance on screen reads ¥150.50.
        assertEquals(15050, ((GetCashOutOverviewData.CashOutOverviewData) next.getSerializableExtra("data")).available);

        before = server.received().size();
        Activity total = open(TotalIncomeDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), TotalIncomeDetailActivity.class));
        View paid = firstRow((ListView) total.findViewById(R.id.listview));
        // The records request starts from orderId=0.
        assertEquals("orderId=0", sent(server, before, "/open3rd/withdraw/income/total", 1).get(0).query);
        assertEquals("Colours", text(paid, R.id.itil_total_income_title));
        assertEquals("付款人：Han Meimei", text(paid, R.id.itil_income_people));
        // A payment record shows as a plus with the course price.
        assertEquals("+ ¥9.90", text(paid, R.id.itil_total_income_desc_right));
    }
}
