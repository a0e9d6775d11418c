/*
 * Seeds four audio download rows of album 60: two unfinished for user 7, one completed for user 7
 * and one unfinished for user 8. It checks that the unfinished-downloads screen lists only the
 * signed-in user's two unfinished rows, latest start time first. After a confirmed select-all
 * delete, the list must be empty and the edit button gone, while the completed row stays in the
 * store. row() writes straight into the store; rows() and title() read the ListView net of its
 * header and footer views.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.StartPath;
import com.welrovex.danke.database.AudioDownloadDao;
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

/** Unfinished downloads: the user's listed newest first; removed together, the list is empty. */
@RunWith(RobolectricTestRunner.class)
public class DownLoadingManagerActivityTest {

    private static ApiServer server;
    private ActivityController<DownLoadingManagerActivity> opened;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources");
    }

    @After
    public void close() throws Exception {
        Served.settle(server);
        opened.pause().stop().destroy();
        Served.signOut();
    }

    /**
     * started becomes startDownloadTime; since 200 is later than 100, the expected order is 602
     * then 601.
     */
    private static void row(String uid, long courseId, String status, long started) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("albumId", 60L);
        values.put("albumTitle", "Album");
        values.put("albumType", "AUDIO");
        values.put("courseId", courseId);
        values.put("courseTitle", "Lesson " + courseId);
        values.put("name", "Lesson " + courseId);
        values.put("url", "http://127.0.0.1:9/" + courseId + ".mp3");
        values.put("downloadStatus", status);
        values.put("orderIndex", (int) courseId);
        values.put("startDownloadTime", started);
        AudioDownloadDao.getInstance().updateOrInsert(values, courseId);
    }

    private static int rows(ListView list) {
        // The ListView adapter's count includes headers and footers; two rows with one header and
        // one footer would report 4, which this turns back into 2.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String title(ListView list, int row) {
        // Child indexes count drawn views from the first one, headers included, so row 0 is child
        // getHeaderViewsCount().
        return ((TextView) list.getChildAt(list.getHeaderViewsCount() + row).findViewById(R.id.dmi_tv_title)).getText().toString();
    }

    @Test
    public void listsUnfinishedDownloadsNewestFirstAndRemovesThemAfterConfirming() throws Exception {
        Served.services();
        StartPath.device(RuntimeEnvironment.getApplication());
        Served.signIn();
        row("7", 601, "PRESTART", 100);
        row("7", 602, "PRESTART", 200);
        // 603 is COMPLETED and 604 belongs to user 8, so neither should be listed.
        row("7", 603, "COMPLETED", 300);
        row("8", 604, "PRESTART", 400);

        // as the downloads list's "downloading" row opens it
        opened = Robolectric.buildActivity(DownLoadingManagerActivity.class).setup();
        DownLoadingManagerActivity screen = opened.get();
        ListView list = screen.findViewById(R.id.listview);
        // Also waits for the two rows to be drawn as children, because title() reads child views.
        PunchActivityTest.until(() -> rows(list) == 2 && list.getChildCount() >= list.getHeaderViewsCount() + 2);
        assertEquals("Lesson 602", title(list, 0));
        assertEquals("Lesson 601", title(list, 1));
        TextView edit = screen.findViewById(R.id.title_right);
        assertEquals(View.VISIBLE, edit.getVisibility());

        edit.performClick();
        screen.findViewById(R.id.ad_tv_select_all).performClick();
        screen.findViewById(R.id.ad_tv_remove).performClick();
        // Until the dialog is confirmed, both unfinished rows are still in the store.
        assertEquals(2, AudioDownloadDao.getInstance().getUnfinishedList().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancle).performClick();

        // both rows leave the store and the list; with nothing left the edit button goes
        PunchActivityTest.until(() -> rows(list) == 0 && edit.getVisibility() == View.GONE);
        assertTrue(AudioDownloadDao.getInstance().getUnfinishedList().isEmpty());
        assertEquals("编辑", edit.getText().toString());
        // The completed row 603 survives the delete.
        assertEquals(1, AudioDownloadDao.getInstance().getCompletedByAlbum(60).size());
    }
}
