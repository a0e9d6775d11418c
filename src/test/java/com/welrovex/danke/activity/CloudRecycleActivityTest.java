/*
 * Tests CloudRecycleActivity's restore, delete and clear actions against recycle documents on the
 * stub server. Each action is checked by reloadedAfter: the action's POST must appear, and a GET
 * of the bin list must follow it. Mid-test, server.serve switches the document folder: to an
 * emptied bin before clearing, and to a folder with no documents so every call fails. The first
 * test leaves after successful actions and expects the refresh broadcast; the second leaves after
 * only failures and expects none.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** The cloud drive's recycle bin: restore, delete and clear, each followed by a reload. */
@RunWith(RobolectricTestRunner.class)
public class CloudRecycleActivityTest {

    /**
     * The broadcast action looked for among the application's recorded broadcasts once the bin is
     * destroyed.
     */
    private static final String REFRESH = "com.welrovex.danke.pan.refresh.all";
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/recycle/full");
        System.setProperty("danke.pan.base", server.base() + "/drive");
    }

    @After
    public void signOut() {
        Served.signOut();
    }

    /**
     * Points the server back at the full bin on every call, since a test may leave it on another
     * folder. It then waits until both rows are laid out.
     */
    private static ActivityController<CloudRecycleActivity> shown() throws Exception {
        Served.signIn();
        Served.services();
        server.serve(new File("src/test/resources/recycle/full"));
        ActivityController<CloudRecycleActivity> controller = Robolectric.buildActivity(CloudRecycleActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recyclerView);
        LoginActivityTest.waitUntil(() -> list.getChildCount() == 2);
        Served.settle(server);
        return controller;
    }

    /** Taps the more button of the row with this name, then the sheet's button. */
    private static void more(CloudRecycleActivity bin, String name, int button) {
        RecyclerView list = bin.findViewById(R.id.recyclerView);
        // Searches laid-out children only, so the row must be on screen. The sheet is taken as the
        // latest dialog right after the more button opens it.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.icpl_file_name)).getText().toString())) {
                row.findViewById(R.id.right_more_black).performClick();
                ShadowDialog.getLatestDialog().findViewById(button).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Whether the list was asked for again after this request since from. */
    private static boolean reloadedAfter(int from, String request) {
        List<String> sent = Served.since(server, from);
        // A reload counts only if a GET of the list comes after the action's first occurrence. For
        // example, [POST revert, GET recycle] passes and [GET recycle, POST revert] fails.
        return sent.contains(request) && sent.lastIndexOf("GET /drive/recycle") > sent.indexOf(request);
    }

    private static boolean refreshSent() {
        // Matches on the action alone and ignores any extras.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (REFRESH.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void restoresDeletesAndClearsAndReloadsAfterEach() throws Exception {
        int from = server.received().size();
        ActivityController<CloudRecycleActivity> controller = shown();
        CloudRecycleActivity bin = controller.get();
        // shown waits for the rows, so the list request is already among the requests since from.
        assertTrue(Served.since(server, from).toString(), Served.since(server, from).contains("GET /drive/recycle"));
        RecyclerView list = bin.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());

        int restored = server.received().size();
        // Restores Old photos, which has id 11 in the served document.
        more(bin, "Old photos", R.id.revert_file);
        LoginActivityTest.waitUntil(() -> reloadedAfter(restored, "POST /drive/recycle/revert {\"id\":11}"));
        Served.settle(server);
        assertTrue(Served.since(server, restored).toString(), reloadedAfter(restored, "POST /drive/recycle/revert {\"id\":11}"));

        int deleted = server.received().size();
        // Delete is checked the same way, on Talk.mp3 with id 12.
        more(bin, "Talk.mp3", R.id.delete_file);
        LoginActivityTest.waitUntil(() -> reloadedAfter(deleted, "POST /drive/recycle/delete {\"id\":12}"));
        Served.settle(server);
        assertTrue(Served.since(server, deleted).toString(), reloadedAfter(deleted, "POST /drive/recycle/delete {\"id\":12}"));

        // "清空" asks first; its confirming button is the one labelled 清空
        server.serve(new File("src/test/resources/recycle/cleared"));
        TextView clear = bin.findViewById(R.id.title_right_text);
        assertEquals("清空", clear.getText().toString());
        int cleared = server.received().size();
        clear.performClick();
        // Here cancle is the confirming button; its label is checked to be 清空 before it is
        // pressed.
        TextView confirm = ShadowDialog.getLatestDialog().findViewById(R.id.cancle);
        assertEquals("清空", confirm.getText().toString());
        confirm.performClick();
        // Waits for both the reload and the adapter to empty, since the reloaded list arrives
        // after the request is logged.
        LoginActivityTest.waitUntil(() -> reloadedAfter(cleared, "POST /drive/recycle/clear {}") && list.getAdapter().getItemCount() == 0);
        assertTrue(Served.since(server, cleared).toString(), reloadedAfter(cleared, "POST /drive/recycle/clear {}"));
        assertEquals(0, list.getAdapter().getItemCount());
        // With nothing left, the clear button is hidden.
        assertEquals(View.GONE, clear.getVisibility());

        // a file came back, so leaving tells the drive to reload
        controller.pause().stop().destroy();
        assertTrue(refreshSent());
    }

    @Test
    public void aFailedRestoreOrClearSaysSoReloadsNothingAndLeavesTheDriveAlone() throws Exception {
        ActivityController<CloudRecycleActivity> controller = shown();
        CloudRecycleActivity bin = controller.get();
        int from = server.received().size();
        bin.findViewById(R.id.title_right_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick(); // 取消
        Served.settle(server);
        // Cancelling sends nothing: the received count is unchanged.
        assertEquals(Served.since(server, from).toString(), from, server.received().size());

        server.serve(new File("src/test/resources/recycle")); // no documents: every path fails
        more(bin, "Old photos", R.id.revert_file);
        // The failure toast appears only after the request fails, so the test waits for its text.
        LoginActivityTest.waitUntil(() -> "文件还原失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("文件还原失败", ShadowToast.getTextOfLatestToast());
        bin.findViewById(R.id.title_right_text).performClick();
        // The same clear confirmation as above, but now the clear request fails.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancle).performClick();
        LoginActivityTest.waitUntil(() -> "清空回收站失败".equals(ShadowToast.getTextOfLatestToast()));
        Served.settle(server);
        assertEquals("清空回收站失败", ShadowToast.getTextOfLatestToast());
        List<String> sent = Served.since(server, from);
        assertTrue(sent.toString(), sent.contains("POST /drive/recycle/revert {\"id\":11}") && sent.contains("POST /drive/recycle/clear {}"));
        // Neither failure was followed by a reload.
        assertFalse(sent.toString(), sent.contains("GET /drive/recycle"));
        // Both rows stay.
        assertEquals(2, bin.<RecyclerView>findViewById(R.id.recyclerView).getAdapter().getItemCount());

        controller.pause().stop().destroy();
        // Nothing succeeded in this test, so leaving sends no refresh.
        assertFalse(refreshSent());
    }
}
