/*
 * Opens SearchAllActivity with an intent carrying type, prefix and title, as a result group's
 * "more" does, against the documents under searchall. The tests check the query sent, the title
 * shown, which screen a tapped row starts for a course or a book, and the no-data note for an
 * empty kind. The static opened controller holds the current test's activity so close can tear it
 * down after outstanding requests settle; every test must therefore call open. The sent and until
 * helpers are borrowed from PunchActivityTest.
 */
package com.welrovex.danke.activity;

import static com.welrovex.danke.activity.PunchActivityTest.sent;
import static com.welrovex.danke.activity.PunchActivityTest.until;
import static org.junit.Assert.assertEquals;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** All of one kind of search result, as the search page's "more" opens it; a row opens its item. */
@RunWith(RobolectricTestRunner.class)
public class SearchAllActivityTest {

    private static ApiServer server;
    /**
     * Reassigned by each open call and read by close; a test that never opens would leave close
     * acting on the previous test's controller.
     */
    private static ActivityController<SearchAllActivity> opened;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/searchall");
    }

    @After
    public void close() throws Exception {
        // Requests are settled before the activity is destroyed, and sign-out comes last so the
        // next test starts signed out.
        Served.settle(server);
        opened.pause().stop().destroy();
        Served.signOut();
    }

    /** Opens the list as a result group's "more" does (SearchListAdapter). */
    private static SearchAllActivity open(String type, String title) throws Exception {
        Served.services();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchAllActivity.class)
                .putExtra("type", type).putExtra("prefix", "phonics").putExtra("title", title);
        // setup() runs the activity through create, start and resume, so the first query goes out
        // before open returns.
        opened = Robolectric.buildActivity(SearchAllActivity.class, intent).setup();
        return opened.get();
    }

    /** Waits for the rows to be laid out and taps the one at the position. */
    private static void tap(SearchAllActivity screen, int position) throws Exception {
        ListView list = screen.findViewById(R.id.listview);
        // Waits until the row at the position exists and is a result row with a name view, not a
        // placeholder.
        until(() -> list.getChildCount() > position && list.getChildAt(position).findViewById(R.id.islc_tv_name) != null);
        // The adapter position adds the header count, so with one header, tapping row 1 clicks
        // adapter position 2; the id argument is just the row index.
        list.performItemClick(list.getChildAt(position), position + list.getHeaderViewsCount(), position);
    }

    @Test
    public void listsTheKindsResultsAndOpensACourse() throws Exception {
        // Taken before opening so sent examines only the requests this test causes.
        int from = server.received().size();
        SearchAllActivity screen = open("album", "课程");
        assertEquals("keyword=phonics&type=album&pageNo=1", sent(server, from, "/search/query").query);
        assertEquals("课程", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
        tap(screen, 1);
        ListView list = screen.findViewById(R.id.listview);
        assertEquals("Phonics for parents", ((TextView) list.getChildAt(1).findViewById(R.id.islc_tv_name)).getText().toString());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), next.getComponent().getClassName());
        // The album id 8 comes from the second album row in the served documents.
        assertEquals(8L, next.getLongExtra("albumId", -1));
    }

    @Test
    public void aBookOpensForASignedInUserAndTheLoginOtherwise() throws Exception {
        SearchAllActivity screen = open("book", "听好书");
        tap(screen, 0);
        // Signed out, a book row starts the login screen instead of the book.
        assertEquals(LoginFirstActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // After signing in, the same tap on the same screen starts the book's detail with album id
        // 9.
        Served.signIn();
        tap(screen, 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(9L, next.getLongExtra("albumId", -1));
    }

    @Test
    public void noResultsShowTheNoDataNote() throws Exception {
        SearchAllActivity screen = open("live", "直播课");
        until(() -> screen.findViewById(R.id.empty_no_data_root).isShown());
        // The adapter's count includes footer rows, so footers are subtracted to count only
        // results.
        assertEquals(0, ((ListView) screen.findViewById(R.id.listview)).getAdapter().getCount()
                - ((ListView) screen.findViewById(R.id.listview)).getFooterViewsCount());
    }
}
