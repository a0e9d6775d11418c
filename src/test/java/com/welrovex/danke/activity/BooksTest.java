/*
 * Walks the book screens in order against the books documents: the front page's tabs and search
 * hint, the book list with its one book, that book's detail with a free chapter and a members-only
 * chapter, and a click on the locked chapter. Each step marks the server's request count, so its
 * checks see only what that screen asked for. Each step also waits for the visible result, because
 * answers are handled on Volley's threads.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.stub.server.ApiServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The books' front page, the book list and a book's chapters, locked for one who is no member. */
@RunWith(RobolectricTestRunner.class)
public class BooksTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/books");
    }

    @Test
    public void booksShowFromTheServerAndAMembersChapterIsLocked() throws Exception {
        Served.services();
        BookIndexActivity index = Robolectric.buildActivity(BookIndexActivity.class).setup().get();
        Served.settle(server);
        ViewPager tabs = index.findViewById(R.id.abi_view_pager);
        // the answers are handled on Volley's threads: wait for what they bring, not for quiet
        LoginActivityTest.waitUntil(() -> tabs.getAdapter() != null && tabs.getAdapter().getCount() > 1
                && "全部书籍(120)".equals(String.valueOf(tabs.getAdapter().getPageTitle(1))));
        assertEquals("Find a book", ((TextView) index.findViewById(R.id.abi_tv_search)).getText().toString());
        assertEquals("全部书籍(120)", tabs.getAdapter().getPageTitle(1).toString());

        int from = server.received().size();
        BookListActivity list = Robolectric.buildActivity(BookListActivity.class).setup().get();
        Served.settle(server);
        // Copied into a final variable because from is reassigned later, and the lambda needs an
        // effectively final value.
        final int listFrom = from;
        ListView books = list.findViewById(R.id.listview);
        LoginActivityTest.waitUntil(() -> Served.since(server, listFrom).contains("GET /columns/book")
                && ((HeaderViewListAdapter) books.getAdapter()).getWrappedAdapter().getCount() > 0);
        assertTrue(Served.since(server, from).toString(), Served.since(server, from).contains("GET /columns/book"));
        // The list's adapter wraps the items with headers and footers, and only the wrapped
        // adapter counts books.
        ListAdapter bookItems = ((HeaderViewListAdapter) books.getAdapter()).getWrappedAdapter();
        assertEquals(1, bookItems.getCount());
        View book = bookItems.getView(0, null, books);
        assertEquals("Good Books", ((TextView) book.findViewById(R.id.ibil_tv_title)).getText().toString());
        book.findViewById(R.id.ibil_rl_content).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The click starts BookDetailActivity with the served book's id, 42, in a long-array extra
        // named ids.
        assertArrayEquals(new long[] {42L}, opened.getLongArrayExtra("ids"));

        from = server.received().size();
        // The detail screen is built from that same intent, so it asks for album 42.
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, opened).setup().get();
        Served.settle(server);
        final int detailFrom = from;
        ListView chapters = detail.findViewById(R.id.fbd_list);
        LoginActivityTest.waitUntil(() -> Served.since(server, detailFrom).contains("GET /albums/book?albumId=42")
                && ((HeaderViewListAdapter) chapters.getAdapter()).getWrappedAdapter().getCount() > 0);
        assertTrue(Served.since(server, from).toString(), Served.since(server, from).contains("GET /albums/book?albumId=42"));
        ListAdapter chapterItems = ((HeaderViewListAdapter) chapters.getAdapter()).getWrappedAdapter();
        assertEquals(2, chapterItems.getCount());
        View free = chapterItems.getView(0, null, chapters);
        View locked = chapterItems.getView(1, null, chapters);
        assertEquals("免费试听", ((TextView) free.findViewById(R.id.ibcl_tv_vip)).getText().toString());
        assertEquals("会员专享", ((TextView) locked.findViewById(R.id.ibcl_tv_vip)).getText().toString());
        // This test signs nobody in, so tapping the members-only chapter only shows a toast and
        // starts no activity.
        locked.findViewById(R.id.ibcl_ll_video).performClick();
        assertEquals("会员资格已到期，请进入会员中心续期", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }
}
