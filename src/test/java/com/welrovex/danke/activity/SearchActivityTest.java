/*
 * Exercises SearchActivity against the shared stub ApiServer, whose base URL is published as a
 * system property once for the class. The single test serves the "found" documents and checks
 * three things: the hot tags, the suggestions for a typed prefix and the results for a submitted
 * keyword. It then swaps in the "empty" documents and checks the empty description. The texts
 * helper flattens a view tree into its strings for assertions, and asked scans the server's
 * recorded requests to prove which path and query went out. Services are bound and the search
 * history is cleared before the activity is built, so later assertions see only this test's
 * effects.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.StartPath;
import com.welrovex.danke.manager.SearchHistoryManager;
import com.welrovex.stub.server.ApiServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** SearchActivity: hot words, suggestions while typing, results from the server, the empty result. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = ApiServer.shared();
        // Set in the class setup, before any activity in this class is built.
        System.setProperty("danke.api.base", server.base());
    }

    /**
     * Walks the tree depth-first in child order, so a row holding a title and then a subtitle
     * yields [title, subtitle]. Views that are neither TextView nor ViewGroup add nothing. The
     * list passed in is filled and returned, so a call can start from a new list and be read at
     * once.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /**
     * A null query matches any request on the path; otherwise the query must match exactly, so
     * "prefix=pho" does not match "prefix=phonics". Every request the shared server has received
     * so far is searched.
     */
    private static boolean asked(String path, String query) {
        for (ApiServer.Received request : server.received()) {
            if (request.path.equals(path) && (query == null || query.equals(request.query))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void hotWordsSuggestionsAndResultsComeFromTheServer() throws Exception {
        server.serve(new File("src/test/resources/search/found"));
        StartPath.bindableServices(RuntimeEnvironment.getApplication());
        // Cleared so that the first history entry checked after the search can only be this test's
        // keyword.
        SearchHistoryManager.getInstance().clearHistory();
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ViewGroup hotTags = search.findViewById(R.id.as_tagview_hot);
        // The hot tags fill in asynchronously, so the assertion waits for at least one child.
        LoginActivityTest.waitUntil(() -> hotTags.getChildCount() > 0);
        assertEquals("[phonics, bedtime stories]", texts(hotTags, new ArrayList<>()).toString());

        EditText input = search.findViewById(R.id.as_et_search_content);
        ListView suggest = search.findViewById(R.id.as_listview_suggest);
        input.setText("pho");
        // Setting the text alone drives the suggestions; the list turning visible marks their
        // arrival.
        LoginActivityTest.waitUntil(() -> suggest.getVisibility() == View.VISIBLE);
        assertTrue(asked("/search/suggest", "prefix=pho"));
        assertEquals(2, suggest.getAdapter().getCount());

        ListView results = search.findViewById(R.id.as_search_listview);
        input.setText("phonics");
        // Sends the keyboard's search action, which setting the text does not do.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        LoginActivityTest.waitUntil(() -> results.getVisibility() == View.VISIBLE);
        assertTrue(asked("/search/query", "keyword=phonics&pageNo=1"));
        ListAdapter rows = results.getAdapter();
        // the empty "rec" section adds no title; the album section gives its title and two rows
        assertEquals(3, rows.getCount());
        assertEquals("课程", texts(rows.getView(0, null, results), new ArrayList<>()).get(0));
        assertTrue(texts(rows.getView(1, null, results), new ArrayList<>()).contains("Phonics in ten minutes"));
        // Submitting a search leaves the suggestion list hidden.
        assertEquals(View.GONE, suggest.getVisibility());
        assertEquals("phonics", SearchHistoryManager.getInstance().getHistory().get(0));

        // a keyword the server finds nothing for shows the empty description instead of the list
        server.serve(new File("src/test/resources/search/empty"));
        View empty = search.findViewById(R.id.as_layout_search_empty);
        input.setText("zzz");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The wait targets the empty layout because, for this keyword, it replaces the result list
        // rather than filling it.
        LoginActivityTest.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, results.getVisibility());
        // Html.fromHtml strips the markup in the string resource, so the comparison is against the
        // plain text the TextView shows.
        assertEquals(Html.fromHtml(search.getString(R.string.search_empty_desc)).toString(),
                ((TextView) search.findViewById(R.id.as_tv_search_empty)).getText().toString());
    }
}
