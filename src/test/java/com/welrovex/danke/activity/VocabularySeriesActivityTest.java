/*
 * Exercises the series screen for series 5 against a stub server that answers from the vocabulary
 * documents. open starts the activity and keeps its controller in opened. close waits for the
 * server, takes the activity through pause, stop and destroy, then signs out. row scrolls the list
 * until a position is laid out and returns that row. One test checks the series request, title,
 * tabs, rows, the intents a course row and its button start, and the buy dialog. The other starts
 * from a folder where the load fails, retries, and checks that a signed-out buy opens the login.
 */
package com.welrovex.danke.activity;

import static com.welrovex.danke.activity.PunchActivityTest.sent;
import static com.welrovex.danke.activity.PunchActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** A series: a tab per package, its packages and courses; a course opens, a package is bought. */
@RunWith(RobolectricTestRunner.class)
public class VocabularySeriesActivityTest {

    private static ApiServer server;
    /**
     * Set by open and read by close, so every test must call open before it ends.
     */
    private static ActivityController<VocabularySeriesActivity> opened;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/vocabulary/documents");
    }

    @After
    public void close() throws Exception {
        // Lets outstanding answers arrive before the activity is destroyed, then clears the
        // sign-in for the next test.
        Served.settle(server);
        opened.pause().stop().destroy();
        Served.signOut();
    }

    /** Opens the series as a home item of type SERIES does (CommonUtils.navigateByType). */
    private static VocabularySeriesActivity open() throws Exception {
        Served.services();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VocabularySeriesActivity.class).putExtra("seriesId", 5L);
        opened = Robolectric.buildActivity(VocabularySeriesActivity.class, intent).setup();
        return opened.get();
    }

    /** The row at the position, laid out; the person scrolls to it first when it is off screen. */
    private static View row(VocabularySeriesActivity screen, int position) throws Exception {
        ListView list = screen.findViewById(R.id.list_vocabulary_series);
        // Each pass either finds the position in the laid-out range or calls setSelection and
        // returns false, so until runs the looper and lays the list out before checking again. For
        // example, position 3 with rows 0 to 2 shown scrolls once, then passes.
        until(() -> {
            if (list.getAdapter().getCount() > position && position >= list.getFirstVisiblePosition()
                    && position <= list.getLastVisiblePosition()) {
                return true;
            }
            list.setSelection(position);
            return false;
        });
        // Children are indexed from the first visible row: position 3 with first visible 1 is
        // child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void showsThePackagesOpensACourseAndOffersAPackage() throws Exception {
        Served.signIn();
        int from = server.received().size();
        VocabularySeriesActivity screen = open();
        // The first /series request after from carries the id the intent gave.
        assertEquals("seriesId=5", sent(server, from, "/series").query);
        TextView title = screen.findViewById(R.id.title_text);
        until(() -> "Words every day".equals(title.getText().toString()));
        // The tab strip's first child holds one view per tab; there are two here.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.tab_vocabulary_series)).getChildAt(0);
        assertEquals(2, tabs.getChildCount());
        assertEquals("Next steps", ((TextView) tabs.getChildAt(1)).getText().toString());

        // rows: Starter, Colours, Numbers, Next steps, Animals
        assertEquals("Starter", ((TextView) row(screen, 0).findViewById(R.id.tv_header_title)).getText().toString());
        assertEquals("节省40%", ((TextView) row(screen, 0).findViewById(R.id.tv_header_price_save)).getText().toString());
        View numbers = row(screen, 2);
        assertEquals("Numbers", ((TextView) numbers.findViewById(R.id.tv_special_column_title)).getText().toString());
        numbers.findViewById(R.id.root).performClick();
        Intent course = shadowOf(screen).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), course.getComponent().getClassName());
        // The Numbers course carries its album, its package and the series on to the course
        // screen.
        assertEquals(512L, course.getLongExtra("albumId", -1));
        assertEquals(51L, course.getLongExtra("packageId", -1));
        assertEquals(5L, course.getLongExtra("seriesId", -1));
        // Row 1's button skips the course page and starts StudyActivity with its own album.
        row(screen, 1).findViewById(R.id.tv_special_item_btn).performClick();
        Intent study = shadowOf(screen).getNextStartedActivity();
        assertEquals(StudyActivity.class.getName(), study.getComponent().getClassName());
        assertEquals(511L, study.getLongExtra("albumId", -1));

        // Row 3 is the Next steps package header; its buy opens a dialog with one purchase option.
        row(screen, 3).findViewById(R.id.ll_header_buy).performClick();
        Dialog buy = ShadowDialog.getLatestDialog();
        assertTrue(buy.isShowing());
        assertEquals(1, ((ListView) buy.findViewById(R.id.list_purchase)).getAdapter().getCount());
    }

    @Test
    public void aFailedLoadOffersARetryAndASignedOutBuyOpensTheLogin() throws Exception {
        // The folder above documents serves this request set in a way that makes the load fail.
        server.serve(new File("src/test/resources/vocabulary"));
        VocabularySeriesActivity screen;
        try {
            screen = open();
            until(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.empty_ll_refresh_layout).isShown());
        } finally {
            server.serve(new File("src/test/resources/vocabulary/documents"));
        }
        Dialog cover = ShadowDialog.getLatestDialog();
        // The retry reloads from the restored folder, and the cover closes once the load succeeds.
        cover.findViewById(R.id.empty_ll_refresh_layout).performClick();
        until(() -> !cover.isShowing());
        // This test never signs in, so buying a package opens the login screen instead of the
        // dialog.
        row(screen, 0).findViewById(R.id.ll_header_buy).performClick();
        assertEquals(LoginFirstActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
