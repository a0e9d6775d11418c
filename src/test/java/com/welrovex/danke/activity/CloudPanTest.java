/*
 * Exercises CloudPanActivity and PanMoveActivity against drive documents served under a drive
 * folder of the same stub server. It checks that the list loads and that creating, renaming and
 * moving send the expected POST bodies. Requests go out on Volley's threads, so each check first
 * waits in sent for a request with the expected start, then reads the whole line, which carries
 * the JSON body after the path. The name dialogs and sheets are reached through
 * ShadowDialog.getLatestDialog, so each one must be opened just before its button is clicked.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.net.data.GetPanAllFileData;
import com.welrovex.stub.server.ApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The cloud drive: its folder list, a new folder, a rename and a move, each as the server gets it. */
@RunWith(RobolectricTestRunner.class)
public class CloudPanTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/pan");
        // the drive's paths go to their own base, here a folder of the same server
        System.setProperty("danke.pan.base", server.base() + "/drive");
    }

    @After
    public void signOut() {
        Served.signOut();
    }

    /** The list's own items, without the footers the screens add. */
    private static ListAdapter items(ListView list) {
        // The cast relies on the ListView wrapping its adapter in a HeaderViewListAdapter, which
        // Android does once header or footer views are added.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static View row(ListView list, String name) {
        // Walks the wrapped item count but asks the outer adapter for a view at the same index.
        // These line up only while no header views come before the items.
        for (int i = 0; i < items(list).getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.icpl_file_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The first request since from that starts so (waiting for it, as Volley's threads send it). */
    private static String sent(int from, String start) throws Exception {
        // Waits first, since the request may still be in flight, then returns the first matching
        // line. Callers put a trailing space after POST paths, so a path such as /drive/dir cannot
        // match a longer one.
        LoginActivityTest.waitUntil(() -> Served.since(server, from).stream().anyMatch(r -> r.startsWith(start)));
        for (String r : Served.since(server, from)) {
            if (r.startsWith(start)) {
                return r;
            }
        }
        throw new AssertionError(start + " not in " + Served.since(server, from));
    }

    private static void submit(String name) {
        // Uses whichever dialog opened last, so it must be called right after the name dialog
        // appears.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.filename_content);
        field.setText(name);
        dialog.findViewById(R.id.dcr_submit_icon).performClick();
    }

    @Test
    public void listsTheDriveAndCreatesRenamesAndMoves() throws Exception {
        Served.signIn();
        Served.services();
        int from = server.received().size();
        CloudPanActivity pan = Robolectric.buildActivity(CloudPanActivity.class).setup().get();
        Served.settle(server);
        // onlyDir=0 asks the root folder, id 0, for both folders and files.
        sent(from, "GET /drive/dir?id=0&onlyDir=0");
        assertTrue(Served.since(server, from).toString(), Served.since(server, from).contains("GET /drive/dir?id=0&onlyDir=0"));
        assertEquals("我的云盘", ((TextView) pan.findViewById(R.id.acp_title)).getText().toString());
        ListView list = pan.findViewById(R.id.listview);
        LoginActivityTest.waitUntil(() -> items(list).getCount() > 0);
        // The root holds two entries, the folder Photos and the file Song.mp3, which the steps
        // below use.
        assertEquals(2, items(list).getCount());

        // a new folder, from the upload sheet
        pan.findViewById(R.id.acp_upload_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.create_dir).performClick();
        // Counted after the sheet's tap but before the submit, so only the create request is
        // looked for.
        from = server.received().size();
        submit("Notes");
        Served.settle(server);
        String sent = sent(from, "POST /drive/dir ");
        // dirId 0 places the new folder in the root, which is the folder being shown.
        assertTrue(sent, sent.contains("\"name\":\"Notes\"") && sent.contains("\"dirId\":0"));

        // renaming the file, from its more sheet
        row(list, "Song.mp3").findViewById(R.id.right_more_black).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rename_file).performClick();
        from = server.received().size();
        submit("Tune.mp3");
        Served.settle(server);
        sent = sent(from, "POST /drive/rename ");
        // id 3 is Song.mp3 in the served list.
        assertTrue(sent, sent.contains("\"name\":\"Tune.mp3\"") && sent.contains("\"id\":3"));

        // moving the file into Photos
        row(list, "Song.mp3").findViewById(R.id.right_more_black).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.move_file).performClick();
        // Moving opens PanMoveActivity instead of a dialog, and its Intent is taken here to build
        // that screen.
        Intent intent = shadowOf(pan).getNextStartedActivity();
        from = server.received().size();
        PanMoveActivity move = Robolectric.buildActivity(PanMoveActivity.class, intent).setup().get();
        Served.settle(server);
        // onlyDir=1 lists only folders, which is what picking a destination needs.
        sent(from, "GET /drive/dir?id=0&onlyDir=1");
        assertTrue(Served.since(server, from).toString(), Served.since(server, from).contains("GET /drive/dir?id=0&onlyDir=1"));
        ListView folders = move.findViewById(R.id.listview);
        LoginActivityTest.waitUntil(() -> items(folders).getCount() > 0);
        assertEquals(1, items(folders).getCount()); // the moved file itself is left out
        assertFalse(move.findViewById(R.id.apm_move).isEnabled()); // it is in the root already
        // Tapping the one folder, Photos, enters it. The title changes once the folder's listing
        // loads, and move is then expected to be enabled for a folder other than the file's own.
        folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
        Served.settle(server);
        LoginActivityTest.waitUntil(() -> "Photos".equals(((TextView) move.findViewById(R.id.acp_title)).getText().toString()));
        assertEquals("Photos", ((TextView) move.findViewById(R.id.acp_title)).getText().toString());
        from = server.received().size();
        move.findViewById(R.id.apm_move).performClick();
        Served.settle(server);
        sent = sent(from, "POST /drive/move ");
        // dirId 1 is Photos, the folder entered above, and id 3 is the file.
        assertTrue(sent, sent.contains("\"dirId\":1") && sent.contains("\"id\":3"));
        // The move screen closes after the server answers.
        LoginActivityTest.waitUntil(move::isFinishing);
        assertTrue(move.isFinishing());
    }

    @Test
    public void aFolderNameTakenInTheFolderIsRefusedButAFolderKeepsItsOwn() throws Exception {
        Served.signIn();
        Served.services();
        CloudPanActivity pan = Robolectric.buildActivity(CloudPanActivity.class).setup().get();
        Served.settle(server);
        // The name check below reads the loaded list, so the list must be in first.
        LoginActivityTest.waitUntil(() -> items(pan.<ListView>findViewById(R.id.listview)).getCount() > 0);
        int from = server.received().size();
        // A name that matches an entry already listed makes submitCreateDirAction return false and
        // show the exists toast.
        assertFalse(pan.submitCreateDirAction("Photos"));
        assertEquals("⽂件夹已存在", ShadowToast.getTextOfLatestToast());
        GetPanAllFileData.PanAllFileDataResponse.PanListBean photos = (GetPanAllFileData.PanAllFileDataResponse.PanListBean) items(pan.<ListView>findViewById(R.id.listview)).getItem(0);
        assertEquals("Photos", photos.name);
        // Renaming Photos to its own name is accepted, because the existing entry is the one being
        // renamed. The body carries id 1, the name and type DIR.
        assertTrue(pan.submitRenameFileAction("Photos", photos));
        Served.settle(server);
        sent(from, "POST /drive/rename ");
        List<String> sent = Served.since(server, from);
        // from covers both calls, so this shows the refused create never reached the server.
        assertFalse(sent.toString(), sent.toString().contains("POST /drive/dir"));
        assertTrue(sent.toString(), sent.toString().contains("POST /drive/rename {\"id\":1,\"name\":\"Photos\",\"type\":\"DIR\"}"));
    }
}
