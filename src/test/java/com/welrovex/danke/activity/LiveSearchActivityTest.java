/*
 * Opens the live room's search screen with a type, searches by pressing the keyboard's search key,
 * and checks the grouped result list, row picking and the result sent back. The controller is kept
 * in a static field so @After can settle the server and tear down whichever screen the test
 * opened. The second test switches the served folder midway. It restores the folder in a finally
 * block, so later tests see the full documents again.
 */
package com.welrovex.danke.activity;

import static com.welrovex.danke.activity.PunchActivityTest.sent;
import static com.welrovex.danke.activity.PunchActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.bean.SearchListTitle;
import com.welrovex.danke.net.data.DoLiveSearchData;
import com.welrovex.stub.server.ApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The live room's course search: search, pick rows, send them back to the room. */
@RunWith(RobolectricTestRunner.class)
public class LiveSearchActivityTest {

    private static ApiServer server;
    /**
     * Set by open(); every test must open a screen, or close() has nothing to destroy.
     */
    private static ActivityController<LiveSearchActivity> opened;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/livesearch/documents");
    }

    @After
    public void close() throws Exception {
        // Outstanding requests are let finish before the activity is destroyed.
        Served.settle(server);
        opened.pause().stop().destroy();
    }

    /** Opens the search as the live room's course, book or recommend button does. */
    private static LiveSearchActivity open(String type) throws Exception {
        Served.services();
        // The type becomes the search request's type; showInSpeaker comes back in the result as
        // given.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveSearchActivity.class)
                .putExtra("type", type).putExtra("title", "课程").putExtra("showInSpeaker", true);
        opened = Robolectric.buildActivity(LiveSearchActivity.class, intent).setup();
        return opened.get();
    }

    /** Types the words and presses the keyboard's search key. */
    private static void search(LiveSearchActivity screen, String words) {
        EditText field = screen.findViewById(R.id.als_et_search_content);
        field.setText(words);
        // Calls the editor action directly, as the search key does, instead of clicking anything.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchesPicksARowAndSendsItBack() throws Exception {
        LiveSearchActivity screen = open("ALBUM");
        int from = server.received().size();
        search(screen, "pho nics");
        // The space is form-encoded as a plus, and the screen's type follows the keyword.
        assertEquals("keyword=pho+nics&type=ALBUM", sent(server, from, "/lives/search").query);
        ListView list = screen.findViewById(R.id.als_search_listview);
        // a header, two albums, a header, one live
        until(() -> list.getAdapter().getCount() == 5 && list.getChildCount() >= 3);
        assertEquals("课程", ((TextView) list.getChildAt(0).findViewById(R.id.islt_tv_title)).getText().toString());
        assertEquals("Phonics in ten minutes", ((TextView) list.getChildAt(1).findViewById(R.id.islc_tv_name)).getText().toString());
        assertEquals("¥9.90 | 共12节课", ((TextView) list.getChildAt(1).findViewById(R.id.islc_tv_count)).getText().toString());
        assertEquals("直播课", ((SearchListTitle) list.getAdapter().getItem(3)).getTitle());

        // a picked row, picked again, is dropped; the send button sends only what stays picked
        list.getChildAt(1).findViewById(R.id.root).performClick();
        list.getChildAt(2).findViewById(R.id.root).performClick();
        list.getChildAt(1).findViewById(R.id.root).performClick();
        screen.findViewById(R.id.als_tv_send).performClick();
        // Sending finishes the screen with RESULT_OK and the picked items in the courses extra.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        @SuppressWarnings("unchecked")
        List<DoLiveSearchData.SearchItem> courses = (List<DoLiveSearchData.SearchItem>) result.getSerializableExtra("courses");
        assertEquals(1, courses.size());
        assertEquals(32L, courses.get(0).data.id);
        assertTrue(result.getBooleanExtra("showInSpeaker", false));
    }

    @Test
    public void noRowsShowTheEmptyNoteAFailedSearchItsMessageAndNothingPickedSendsNothing() throws Exception {
        // the answer holds no book: the book search shows the empty note
        LiveSearchActivity screen = open("BOOK");
        View empty = screen.findViewById(R.id.als_layout_search_empty);
        search(screen, "phonics");
        // The empty note appearing is the sign that the answer was handled.
        until(empty::isShown);
        assertEquals(0, ((ListView) screen.findViewById(R.id.als_search_listview)).getAdapter().getCount());

        // a failed search shows the server's message
        // a folder without the path's document: the server answers 404 with its message
        server.serve(new File("src/test/resources/livesearch"));
        try {
            search(screen, "phonics again");
            until(() -> "no document for /lives/search".equals(ShadowToast.getTextOfLatestToast()));
            // The failure hides the empty note shown by the previous empty search.
            assertFalse(empty.isShown());
        } finally {
            server.serve(new File("src/test/resources/livesearch/documents"));
        }

        // With nothing picked the send button leaves the screen open.
        screen.findViewById(R.id.als_tv_send).performClick();
        assertFalse(screen.isFinishing());
    }
}
