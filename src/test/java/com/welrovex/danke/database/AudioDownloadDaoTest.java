/*
 * Checks AudioDownloadDao rows kept per signed-in user and by download state, and the downloads
 * screen built over them. signIn writes the uid and token that the dao's queries and deletes
 * follow, and row builds one lesson's full ContentValues. signOut resets both keys after each
 * test. One test inserts rows for two users and two states and checks that the screen shows only
 * the signed-in user's finished album. The other checks the return values of inserts, updates,
 * queries and deletes as the user changes.
 */
package com.welrovex.danke.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovex.danke.Served;
import com.welrovex.danke.StartPath;
import com.welrovex.danke.activity.DownLoadedManagerActivity;
import com.welrovex.danke.activity.PlayerDetailActivityTest;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.stub.server.ApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Downloaded audio: rows kept per signed-in user, by state, and the downloads screen over them. */
@RunWith(RobolectricTestRunner.class)
public class AudioDownloadDaoTest {

    @BeforeClass
    public static void serve() throws Exception {
        // The whole resources folder is served, and the app's API base is pointed at it before any
        // screen opens.
        System.setProperty("danke.api.base", ApiServer.shared().serve(new File("src/test/resources")).base());
    }

    /** The store outlives a test: the next one starts signed out. */
    @After
    public void signOut() {
        SharedPrefsStore.getInstance().putLong("last_login", "uid", -1);
        SharedPrefsStore.getInstance().putString("last_login", "token", "");
    }

    /**
     * The token is "t" plus the uid, so user 9 gets "t9".
     */
    private static void signIn(long uid) {
        SharedPrefsStore.getInstance().putLong("last_login", "uid", uid);
        SharedPrefsStore.getInstance().putString("last_login", "token", "t" + uid);
    }

    /**
     * One courseId drives the title, name, url, order and start time: 801 gives "Lesson 801" and
     * ".../801.mp3". The uid is stored as text, and orderIndex is cast to int.
     */
    private static ContentValues row(long uid, long albumId, String album, long courseId, String status) {
        ContentValues values = new ContentValues();
        values.put("uid", String.valueOf(uid));
        values.put("albumId", albumId);
        values.put("albumTitle", album);
        values.put("albumType", "AUDIO");
        values.put("courseId", courseId);
        values.put("courseTitle", "Lesson " + courseId);
        values.put("name", "Lesson " + courseId);
        values.put("url", "http://127.0.0.1:9/" + courseId + ".mp3");
        values.put("downloadStatus", status);
        values.put("orderIndex", (int) courseId);
        values.put("startDownloadTime", courseId);
        return values;
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void downloadsScreenShowsTheUsersFinishedAlbums() throws Exception {
        Served.services();
        // the device's storage, as the screen's storage line reads it
        StartPath.device(RuntimeEnvironment.getApplication());
        signIn(9);
        AudioDownloadDao dao = AudioDownloadDao.getInstance();
        // The second argument is the course the row is matched on when it is inserted or updated.
        dao.updateOrInsert(row(9, 50, "Reading together", 501, "COMPLETED"), 501);
        dao.updateOrInsert(row(9, 60, "Still loading", 601, "PRESTART"), 601);
        dao.updateOrInsert(row(8, 70, "Someone else's", 701, "COMPLETED"), 701);

        // Built with no intent, so it lists whatever the dao holds for the signed-in user.
        DownLoadedManagerActivity activity = Robolectric.buildActivity(DownLoadedManagerActivity.class).setup().get();
        PlayerDetailActivityTest.settle(1000);
        // the list shows once the server has answered the titles' request (on Volley's threads),
        // not after a fixed second of the main thread's clock
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !texts(activity.getWindow().getDecorView(), new ArrayList<String>()).contains("Reading together"); ) {
            PlayerDetailActivityTest.settle(50);
            Thread.sleep(20);
        }
        List<String> shown = texts(activity.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("Reading together"));
        // The unfinished row and user 8's finished row are both missing.
        assertTrue(shown.toString(), !shown.contains("Still loading") && !shown.contains("Someone else's"));
    }

    @Test
    public void rowsAreKeptPerUserAndState() {
        signIn(9);
        AudioDownloadDao dao = AudioDownloadDao.getInstance();
        // Both new courses return 0, and updating an existing course returns 1, as the finished
        // update below shows.
        assertEquals(0, dao.updateOrInsert(row(9, 80, "A", 801, "PRESTART"), 801));
        assertEquals(0, dao.updateOrInsert(row(9, 80, "A", 802, "PRESTART"), 802));
        // User 8's finished row is in the same album but is never counted for user 9.
        dao.updateOrInsert(row(8, 80, "A", 803, "COMPLETED"), 803);
        assertEquals(2, dao.getPrestartByAlbum(80).size());
        assertEquals(0, dao.getCompletedByAlbum(80).size());

        // finishing updates the row in place
        assertEquals(1, dao.updateOrInsert(row(9, 80, "A", 801, "COMPLETED"), 801));
        List<MusicInfo> done = dao.getDownloadedList(80);
        assertEquals(1, done.size());
        assertEquals(801, done.get(0).courseId);
        assertEquals("Lesson 801", done.get(0).name);
        // Course 802, still PRESTART, is what counts as downloading now.
        assertEquals(1, dao.getDownloadingByAlbum(80).size());

        // another user's row is neither listed nor deleted
        assertEquals(0, dao.deleteByCourse(803));
        signIn(8);
        assertEquals(1, dao.getCompletedByAlbum(80).size());
        signIn(9);
        // removeDownload deletes the one finished row, leaving only 802 in progress.
        assertEquals(1, dao.removeDownload(done.get(0)));
        assertEquals(0, dao.getCompletedByAlbum(80).size());
        assertEquals(802, dao.getDownloadingByAlbum(80).get(0).courseId);
    }
}
