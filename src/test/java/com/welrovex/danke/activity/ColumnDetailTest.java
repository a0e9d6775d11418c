/*
 * Drives two column screens under Robolectric against one stub server loaded from the column
 * resources. The first is a common column page, whose grid rows must come in the server's order
 * and whose rows open an album when clicked. The second is a special column, which offers its pack
 * until it is bought. Each test notes how many requests the server has already received, so
 * Served.since sees only the requests that test caused, and then waits on the visible result
 * because answers arrive off the main thread. rows and texts read the grid's adapter and its view
 * tree, and special builds the special page and waits until it has loaded.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.adapter.HomeColumnAdapter;
import com.welrovex.danke.manager.PayManager;
import com.welrovex.danke.net.data.GetColumnDetailData;
import com.welrovex.stub.server.ApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A column's page (its categories from the server) and a special column's bought and unbought states. */
@RunWith(RobolectricTestRunner.class)
public class ColumnDetailTest {

    /**
     * One server for the whole class, started once in serve; tests share it and tell their own
     * requests apart by the received count taken before they act.
     */
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/column");
    }

    @After
    public void signOut() {
        // Resets the sign-in state kept through Served after every test, so no test starts signed
        // in from an earlier one.
        Served.signOut();
    }

    @Test
    public void columnShowsItsCategoriesBeforeItsShapesWhenTheSortSaysSo() throws Exception {
        Served.services();
        // Requests already on the server's list are skipped later: from is the index of the first
        // request this test can cause.
        int from = server.received().size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DanKeCommonColumnDetailActivity.class)
                .putExtra("type", "english").putExtra("title", "English");
        DanKeCommonColumnDetailActivity activity = Robolectric.buildActivity(DanKeCommonColumnDetailActivity.class, intent).setup().get();
        Served.settle(server);
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // the answer is handled on Volley's threads: wait for the page it brings, not for quiet
        LoginActivityTest.waitUntil(() -> Served.since(server, from).contains("GET /columns/english")
                && rows(grid).size() > 1 && texts(grid, new ArrayList<String>()).contains("Ms Lee"));
        // The message prints every request since from, so a failure shows what was actually asked
        // for.
        assertTrue(Served.since(server, from).toString(), Served.since(server, from).contains("GET /columns/english"));

        // Rows read as type:title, and the footer has no title of any kind, so rows() falls
        // through to item.title and prints null.
        List<String> rows = rows(grid);
        // the sort's third entry is "shape": the categories come first; a footer always ends the list
        assertEquals("[TITLE:Stories, COLUMN:Reading Club, COLUMN:Songs at night, TITLE:Picks, SHAPE:Summer camp, FOOTER:null]", rows.toString());
        // texts walks the laid-out grid, so this checks that the names reached the views and not
        // only the adapter; Ms Lee appears in a row's views but is no row's title.
        List<String> shown = new ArrayList<>();
        texts(grid, shown);
        assertTrue(shown.toString(), shown.contains("Stories") && shown.contains("Reading Club") && shown.contains("Ms Lee"));

        // a course in the grid opens its album
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Adapter position 1 is the Reading Club row, since position 0 is the Stories title; the
        // -1 default makes a missing albumId extra fail the check against 42.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertTrue(String.valueOf(opened), opened != null && opened.getLongExtra("albumId", -1) == 42L);
    }

    /**
     * Describes the first getDataCount items as type:title, taking the title from categoryItem
     * first, then shapeBeanItem, then the item itself.
     */
    private static List<String> rows(RecyclerView grid) {
        HomeColumnAdapter adapter = (HomeColumnAdapter) grid.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getDataCount(); i++) {
            GetColumnDetailData.CommonColumnDataItem item = adapter.getItem(i);
            rows.add(item.type + ":" + (item.categoryItem != null ? item.categoryItem.title
                    : item.shapeBeanItem != null ? item.shapeBeanItem.title : item.title));
        }
        return rows;
    }

    /**
     * Depth-first collection of every TextView's text under view, in child order; it appends to
     * out and returns it, so a call can be used inline as in the wait condition.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * Opens the special column for packageId 5 and returns once its album list has a row; callers
     * take their received count before calling, so the request it causes is counted.
     */
    private SpecialColumnDetailActivity special() throws Exception {
        Served.services();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpecialColumnDetailActivity.class).putExtra("packageId", 5L);
        SpecialColumnDetailActivity activity = Robolectric.buildActivity(SpecialColumnDetailActivity.class, intent).setup().get();
        Served.settle(server);
        ListView albums = activity.findViewById(R.id.list_special_column);
        // the answer is handled on Volley's threads: wait for the albums it brings, not for quiet
        LoginActivityTest.waitUntil(() -> albums.getAdapter().getCount() > 0);
        return activity;
    }

    @Test
    public void specialColumnOffersThePackUntilBoughtThenHidesTheButton() throws Exception {
        int from = server.received().size();
        SpecialColumnDetailActivity activity = special();
        // The packageId 5 put in the intent becomes the seriesId query of the request.
        assertTrue(Served.since(server, from).toString(), Served.since(server, from).contains("GET /series?seriesId=5"));
        assertEquals("Spring pack", ((TextView) activity.findViewById(R.id.tv_title_name)).getText().toString());
        assertEquals("Both albums together", ((TextView) activity.findViewById(R.id.tv_title_desc)).getText().toString());
        ListView albums = activity.findViewById(R.id.list_special_column);
        assertEquals(2, albums.getAdapter().getCount());
        // getView is called with no recycled view, so row 1 is built and checked even if the list
        // has not been laid out.
        assertEquals("Songs at night", ((TextView) albums.getAdapter().getView(1, null, albums)
                .findViewById(R.id.tv_special_column_title)).getText().toString());

        // unbought: the buy button shows the price and what is saved; signed out, it asks for login
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_btn).getVisibility());
        TextView buy = activity.findViewById(R.id.tv_btn);
        assertEquals("¥29.90 一键购买 节省24%", buy.getText().toString());
        buy.performClick();
        // No test in this class signs in, so the buy click starts LoginFirstActivity instead of
        // paying.
        assertEquals(LoginFirstActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // once the pack is paid for, the page shows again without the button
        PayManager.getInstance().setOutTradeNo("PACKAGE_8");
        // The trade number is set before notifyBought, which this test relies on to make the open
        // page reload and drop the button.
        PayManager.getInstance().notifyBought();
        Served.settle(server);
        // The reload's answer is handled off the main thread, so the visibility change is polled
        // after settling rather than checked once.
        LoginActivityTest.waitUntil(() -> activity.findViewById(R.id.frame_btn).getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.frame_btn).getVisibility());
    }
}
