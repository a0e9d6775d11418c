/*
 * Runs UploadListActivity against a local ApiServer loaded from the share resources and follows
 * the UploadManager singleton through one upload. The list starts empty with its empty text shown.
 * A temporary file is then added, the server gives it no key, and the row turns to failed status.
 * Deleting that row empties both the adapter and the manager's pending list. Row 0 of the
 * RecyclerView is always the section title and row 1 the file, which is why the waits look at
 * position 1.
 */
package com.welrovex.danke.activity;

import static com.welrovex.danke.activity.PunchActivityTest.sent;
import static com.welrovex.danke.activity.PunchActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.manager.UploadManager;
import com.welrovex.stub.server.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** The cloud drive's upload list follows the uploads: empty, a refused upload, deleted again. */
@RunWith(RobolectricTestRunner.class)
public class UploadListActivityTest {

    private static ApiServer server;
    private ActivityController<UploadListActivity> opened;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/share");
    }

    @After
    public void close() throws Exception {
        // Settling first lets requests started by the upload finish before the activity is
        // destroyed.
        Served.settle(server);
        opened.pause().stop().destroy();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aRefusedUploadIsListedAsFailedAndDeletingItEmptiesTheList() throws Exception {
        // Serving the share folder again gives this test the same answers even if the server's
        // documents were changed earlier.
        server.serve(new File("src/test/resources/share"));
        Served.services();
        opened = Robolectric.buildActivity(UploadListActivity.class).setup();
        UploadListActivity page = opened.get();
        TextView empty = page.findViewById(R.id.empty_tv_no_data_text);
        // The empty text and isShown() are checked before any upload, so the later assertFalse at
        // the file row proves the list replaced it.
        assertEquals("暂时没有上传中的文件", empty.getText().toString());
        assertTrue(empty.isShown());

        // a file picked on the drive: the server gives it no key, so it fails
        File file = Files.createTempFile("notes", ".txt").toFile();
        file.deleteOnExit();
        int from = server.received().size();
        // The upload goes through the manager's singleton, not the page, so the page must pick up
        // the change without a refresh call.
        UploadManager.getInstance().addFile(file, 0L);
        // sent() finds the key request made after index from, and its JSON body must name the
        // picked temporary file.
        assertEquals(file.getName(), new JSONObject(sent(server, from, "/upload/object/key").body).getString("name"));
        RecyclerView list = page.findViewById(R.id.aul_recycler);
        // The wait needs both the holder at position 1 and its failed status, because the row can
        // appear before the refused key marks it failed.
        until(() -> list.findViewHolderForAdapterPosition(1) != null
                && "上传失败".equals(text(list.findViewHolderForAdapterPosition(1).itemView, R.id.iulf_status)));
        View title = list.findViewHolderForAdapterPosition(0).itemView;
        // The title counts the one failed upload under the in-progress section, and its action
        // offers to start all again.
        assertEquals("上传中(1)", text(title, R.id.iult_title));
        assertEquals("全部开始", text(title, R.id.iult_action));
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(file.getName(), text(row, R.id.iulf_name));
        assertFalse(empty.isShown());

        row.findViewById(R.id.iulf_delete).performClick();
        until(() -> empty.isShown());
        assertEquals(0, list.getAdapter().getItemCount());
        // Deleting the row also clears the manager's pending list, so the page and the singleton
        // agree on an empty state.
        assertEquals(0, UploadManager.getInstance().getPendingList().size());
    }
}
