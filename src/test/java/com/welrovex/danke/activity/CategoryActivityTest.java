/*
 * Drives CategoryActivity and FreeClassActivity in Robolectric against a stub ApiServer serving
 * documents from the category resource folder, and checks both the request each screen sends and
 * the screen it opens on a tap. Each test records server.received().size() before an action.
 * Served.since(server, from) then lists only the requests made after that point, so traffic left
 * on the shared server by earlier tests cannot satisfy an assertion. Each screen is built from the
 * Intent the previous screen started, so it reads the extras that screen really put in.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.bean.MusicInfo;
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

/** Browsing a category from the English page's 更多, and the free-class list on the same layout. */
@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

    /**
     * Shared by every test in the class and never reset, which is why each test counts from a
     * received() offset instead of from zero.
     */
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/category");
    }

    @After
    public void signOut() {
        // Undoes Served.signIn, which only the free-lesson test calls, so the order the tests run
        // in does not change what the other tests see.
        Served.signOut();
    }

    private static View row(ListView list, int position) {
        // Builds the item view fresh through the adapter instead of reading a laid-out child, so
        // rows that are off screen work too. The position counts from the first item after the
        // header views; with one header, position 0 asks the adapter for index 1.
        return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void moreOnAnEnglishCategoryListsItsCoursesAndACourseOpensItsPage() throws Exception {
        Served.services();
        // Requests made before this point are ignored by the since checks below.
        int from = server.received().size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnglishOnLineActivity.class).putExtra("title", "English");
        EnglishOnLineActivity english = Robolectric.buildActivity(EnglishOnLineActivity.class, intent).setup().get();
        Served.settle(server);
        // The received list is the failure message, so a miss shows what was sent instead.
        assertTrue(Served.since(server, from).toString(), Served.since(server, from).contains("GET /columns/english"));
        // Row 0 of the English page is the section title row that holds the show-more control.
        View title = row((ListView) english.findViewById(R.id.listview), 0);
        assertEquals("Stories", text(title, R.id.h1_tv_title));
        title.findViewById(R.id.h1_rv_show_more).performClick();
        // getNextStartedActivity pops the recorded Intent, and that same Intent builds
        // CategoryActivity, so the new screen gets whatever extras the English page added.
        Intent more = shadowOf(english).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), more.getComponent().getClassName());

        from = server.received().size();
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, more).setup().get();
        Served.settle(server);
        // categoryId=3 and columnType=ENGLISH reach this query only through that Intent, so this
        // checks both the English page's extras and how CategoryActivity turns them into its
        // request.
        assertTrue(Served.since(server, from).toString(),
                Served.since(server, from).contains("GET /categories/v2?categoryId=3&columnType=ENGLISH"));
        assertEquals("Stories", ((TextView) category.findViewById(R.id.title_text)).getText().toString());
        ListView list = category.findViewById(R.id.listview);
        // Counts only the adapter's own items, subtracting the header and footer views the screen
        // adds, so 3 means three courses from the served document.
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals("Reading Club", text(row(list, 0), R.id.h6_title));
        assertEquals("Songs at night", text(row(list, 1), R.id.h6_title));
        assertEquals("Phonics", text(row(list, 2), R.id.h6_title));

        // performItemClick takes the adapter position including headers, so the second course sits
        // at the header count plus 1, and it is expected to open album 43.
        int second = list.getHeaderViewsCount() + 1;
        list.performItemClick(null, second, second);
        Intent opened = shadowOf(category).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the comparison instead of passing as some
        // other value.
        assertEquals(43L, opened.getLongExtra("albumId", -1));
    }

    @Test
    public void aSquaresCategoryAsksForItsSquarePathAndShowsItsCoursesInOneGrid() throws Exception {
        Served.services();
        // A bare Activity is enough to call startCategoryActivity on; the Intent it records is
        // then fed to the new screen.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CategoryActivity.startCategoryActivity(home, 8, "Picks", "HOME", "squares");
        Intent intent = shadowOf(home).getNextStartedActivity();
        int from = server.received().size();
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        Served.settle(server);
        // With squares as the last argument the request goes to the /square path, and 8 and HOME
        // arrive as categoryId and columnType.
        assertTrue(Served.since(server, from).toString(),
                Served.since(server, from).contains("GET /categories/v2/square?categoryId=8&columnType=HOME"));
        // the whole category is one row: a grid of its courses
        ListView list = category.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // getChildAt takes an index among laid-out children, so the first item's view sits at the
        // header count minus the first visible position; with one header and no scrolling, that is
        // child 1.
        RecyclerView grid = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition())
                .findViewById(R.id.h11_double_common);
        // Two courses are laid out in the grid. Child 1, the second, is the one tapped, and it
        // should open album 9.
        assertEquals(2, grid.getChildCount());
        assertEquals("Summer camp", ((TextView) grid.getChildAt(1).findViewById(R.id.tci_title)).getText().toString());
        grid.getChildAt(1).performClick();
        Intent opened = shadowOf(category).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(9L, opened.getLongExtra("albumId", -1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFreeLessonFetchesItsAlbumsAudioAndOpensItsPage() throws Exception {
        // The free list is loaded signed in; the @After sign-out resets this.
        Served.signIn();
        Served.services();
        int from = server.received().size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FreeClassActivity.class).putExtra("title", "免费专栏");
        FreeClassActivity free = Robolectric.buildActivity(FreeClassActivity.class, intent).setup().get();
        Served.settle(server);
        assertTrue(Served.since(server, from).toString(),
                Served.since(server, from).contains("GET /free/more?pageSize=10&pageNo=1"));
        ListView list = free.findViewById(R.id.listview);
        // the column's title row, then a row for each of its lessons
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // Item 0 is the column's title row, so the lessons are items 1 and 2, and item 2 is the
        // owl.
        assertEquals("Free stories", text(row(list, 0), R.id.h8t_album_title));
        View owl = row(list, 2);
        assertEquals("The owl", text(owl, R.id.h8_course_title));

        from = server.received().size();
        // Tapping a lesson fetches its album's audio before the page opens, so the started Intent
        // may only show up after several rounds.
        owl.findViewById(R.id.h8_course_title).performClick();
        Intent browse = null;
        // Loops for up to 20 seconds, settling the server each round, until an Intent is recorded.
        // getNextStartedActivity returns null until then, and a timeout ends in the no page opened
        // assertion.
        for (long end = System.currentTimeMillis() + 20000; browse == null && System.currentTimeMillis() < end; ) {
            Served.settle(server);
            browse = shadowOf(free).getNextStartedActivity();
        }
        assertTrue(Served.since(server, from).toString(), Served.since(server, from).contains("GET /free/audio?albumId=70"));
        assertTrue("no page opened", browse != null);
        assertEquals(BrowseActivity.class.getName(), browse.getComponent().getClassName());
        // courseId 702 belongs to the tapped owl lesson, while albumId 70 is its album, the one
        // whose audio was fetched.
        assertEquals(702L, browse.getLongExtra("courseId", -1));
        assertEquals(70L, browse.getLongExtra("albumId", -1));
        assertEquals("FREE", browse.getStringExtra("albumType"));
        List<String> lessons = new ArrayList<>();
        // musicInfo holds the album's whole lesson list, not only the tapped lesson. The unchecked
        // cast is why the method suppresses warnings.
        for (MusicInfo music : (ArrayList<MusicInfo>) browse.getSerializableExtra("musicInfo")) {
            lessons.add(music.courseTitle + ":" + music.albumType);
        }
        // Order follows the served list, fox before owl, and each lesson carries the album type
        // FREE.
        assertEquals("[The fox:FREE, The owl:FREE]", lessons.toString());
    }
}
