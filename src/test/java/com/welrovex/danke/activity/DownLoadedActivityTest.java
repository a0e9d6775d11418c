/*
 * Seeds two finished downloads of album 50 for user 7, each with an empty file at the path the app
 * uses for that user's audio. It then opens the album's downloaded-lessons screen and checks that
 * tapping a row plays that lesson through the media service. It also checks that edit, select all
 * and a confirmed delete remove both files and both stored rows and close the screen. saved()
 * writes each row through the download store with the course id as key and creates its file.
 * close() tears the activity down and signs out after every test.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.StartPath;
import com.welrovex.danke.database.AudioDownloadDao;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.danke.widget.audio.JDXKMediaService;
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

/** An album's saved lessons: one plays on a tap; edit, select all, delete after confirming. */
@RunWith(RobolectricTestRunner.class)
public class DownLoadedActivityTest {

    private static ApiServer server;
    /**
     * Set by the test and torn down in close().
     */
    private ActivityController<DownLoadedActivity> opened;

    @BeforeClass
    public static void serve() throws Exception {
        // no documents: the screen asks the server nothing
        server = Served.serve("src/test/resources");
    }

    @After
    public void close() throws Exception {
        Served.settle(server);
        opened.pause().stop().destroy();
        Served.signOut();
    }

    /** A finished download of the signed-in user (7), its file on disk. */
    private static File saved(long courseId) throws Exception {
        ContentValues values = new ContentValues();
        values.put("uid", "7");
        values.put("albumId", 50L);
        values.put("albumTitle", "Album");
        values.put("albumType", "AUDIO");
        values.put("courseId", courseId);
        values.put("courseTitle", "Lesson " + courseId);
        values.put("name", "Lesson " + courseId);
        values.put("url", "http://127.0.0.1:9/" + courseId + ".mp3");
        values.put("downloadStatus", "COMPLETED");
        // The course id also serves as order index and start time; with 501 and 502 the list puts
        // 502 in row 1.
        values.put("orderIndex", (int) courseId);
        values.put("startDownloadTime", courseId);
        AudioDownloadDao.getInstance().updateOrInsert(values, courseId);
        File file = FileStorage.getUserAudioFile("http://127.0.0.1:9/" + courseId + ".mp3", courseId);
        // createNewFile returns false when the file already exists, so a file left from an earlier
        // run fails the test here.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void playsASavedLessonThenDeletesAllAfterConfirming() throws Exception {
        JDXKMediaService service = Served.services(JDXKMediaService.class);
        // the device's storage, as the screen's storage line reads it, and its player
        StartPath.device(RuntimeEnvironment.getApplication());
        Served.signIn();
        File first = saved(501);
        File second = saved(502);

        // as the downloads list opens an audio album
        opened = Robolectric.buildActivity(DownLoadedActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DownLoadedActivity.class)
                        .putExtra("albumId", 50L).putExtra("tabType", "AUDIO").putExtra("albumTitle", "Album")).setup();
        DownLoadedActivity screen = opened.get();
        ListView list = screen.findViewById(R.id.listview);
        // Waits for the drawn children as well as the adapter count, because performItemClick
        // below needs a child view at position 1.
        PunchActivityTest.until(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);

        // Row 1 is lesson 502, as the asserts below confirm.
        list.performItemClick(list.getChildAt(1), 1, 0);
        PunchActivityTest.until(() -> {
            // Lets PlayerDetailActivityTest.settle(50) run before each check of isPlaying, so the
            // player has time to start.
            PlayerDetailActivityTest.settle(50);
            return service.isPlaying();
        });
        assertEquals(502, AudioServiceClient.getCurrentId());
        assertEquals("Lesson 502", AudioServiceClient.getCurrentMusicInfo().name);

        TextView edit = screen.findViewById(R.id.title_right);
        edit.performClick();
        // In edit mode the title button's label switches to 取消.
        assertEquals("取消", edit.getText().toString());
        screen.findViewById(R.id.ad_tv_select_all).performClick();
        screen.findViewById(R.id.ad_tv_remove).performClick();
        // nothing is deleted until the dialog's delete button is pressed
        assertTrue(first.exists() && second.exists());
        // The dialog's button with the id cancle is the one labelled 刪除, and pressing it deletes.
        TextView delete = ShadowDialog.getLatestDialog().findViewById(R.id.cancle);
        assertEquals("刪除", delete.getText().toString());
        delete.performClick();

        // with the album empty the screen closes, and the list asks the downloads list to refresh
        PunchActivityTest.until(() -> screen.isFinishing());
        assertFalse(first.exists() || second.exists());
        assertTrue(AudioDownloadDao.getInstance().getCompletedByAlbum(50).isEmpty());
        // The screen's isNeedRefreshList field is read directly, since no other screen is open to
        // receive the refresh.
        assertTrue(screen.isNeedRefreshList);
    }
}
