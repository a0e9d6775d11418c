/*
 * Drives the video course screen under Robolectric against a local stub API server that answers
 * from folders of documents on disk. Each test calls open, which points the server at a folder,
 * starts the activity for course 7, then waits for the main looper and for the server's requests
 * to settle. texts and allViews walk the decor view to find what is shown. The tests check four
 * things: a locked lesson only toasts while the free one sends /videos/play and plays only after
 * sign-in; a purchase broadcast reloads the lessons; a downloaded lesson is saved, listed and
 * played from its file; and a failed detail load puts the empty view in its error state. The
 * sign-in keys sit in a store that outlives each test, so signOut resets them afterwards.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.manager.VideoDownloadManager;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.widget.AliLaoYuVideoPlayer;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.alivideo.AliDemandVideoPlayer;
import com.welrovex.danke.widget.alivideo.base.AliBaseVideoPlayer;
import com.welrovex.stub.server.ApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The video course page: its lessons from the server, the free one played through the player. */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailV2ActivityTest {

    /**
     * One stub server for the whole class. Its received list keeps growing across calls, so each
     * test saves the list's size first and reads only the requests after it.
     */
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = ApiServer.shared();
        // Points the app's API base at the stub server once, before any test opens the screen.
        System.setProperty("danke.api.base", server.base());
    }

    /** The store outlives a test: the next one starts signed out. */
    @After
    public void signOut() {
        // Overwrites the uid and token the first test writes (9 and "t9") so they don't leak into
        // the next test.
        SharedPrefsStore.getInstance().putLong("last_login", "uid", -1);
        SharedPrefsStore.getInstance().putString("last_login", "token", "");
    }

    /**
     * Collects, depth first, the text of every TextView that is shown and not empty; isShown is
     * false when any ancestor is hidden, so text in hidden rows is left out.
     */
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

    /**
     * The order matters: the folder is chosen before services start and before the activity
     * exists, so the very first detail request is answered from it.
     */
    private static VideoDetailV2Activity open(String documents) throws Exception {
        server.serve(new File(documents));
        Served.services();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailV2Activity.class).putExtra("videoId", 7L);
        // setup takes the activity through create, start and resume, so its first requests are
        // already out when this returns.
        VideoDetailV2Activity activity = Robolectric.buildActivity(VideoDetailV2Activity.class, intent).setup().get();
        // Runs two seconds of the main looper's clock first; Served.settle below then waits for
        // the answers that come on other threads.
        PlayerDetailActivityTest.settle(2000);
        // the page's detail and lessons come from the server on Volley's threads
        Served.settle(server);
        return activity;
    }

    @Test
    public void playsTheFreeLessonAndKeepsTheBoughtOneLocked() throws Exception {
        // Registers the clip the player is given after the play request, so the shadow player can
        // prepare it: 30000 ms long, ready with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:9/v71.mp4"), new ShadowMediaPlayer.MediaInfo(30000, 0));
        VideoDetailV2Activity activity = open("src/test/resources/video");
        List<String> shown = texts(activity.getWindow().getDecorView(), new ArrayList<String>());
        // The assertion message is the whole list of shown texts, so a failure shows what the page
        // held instead.
        assertTrue(shown.toString(), shown.contains("Lesson one") && shown.contains("Lesson two"));

        RecyclerView lessons = activity.findViewById(R.id.brv_video);
        // Row 1 is the second lesson, which isn't bought in this folder, so tapping it only shows
        // a toast and sends nothing.
        lessons.getChildAt(1).performClick();
        PlayerDetailActivityTest.settle(300);
        assertEquals("请先购买视频课", ShadowToast.getTextOfLatestToast());

        // Saved so that get(before) below is exactly the first request the free lesson's tap
        // sends.
        int before = server.received().size();
        lessons.getChildAt(0).performClick();
        PlayerDetailActivityTest.settle(1500);
        Served.settle(server);
        assertEquals("/videos/play", server.received().get(before).path);
        // Index 0 is the tapped first row; videoId is the 7 that open passed in the intent.
        assertEquals("index=0&videoId=7", server.received().get(before).query);

        // Asks the layout's player for the player that currently handles playback, which need not
        // be the view in the layout, and works on that one.
        AliLaoYuVideoPlayer player = (AliLaoYuVideoPlayer) ((AliLaoYuVideoPlayer) activity.findViewById(R.id.ali_videoview)).getCurrentPlayer();
        // signed out, playing asks for the sign-in first
        player.findViewById(R.id.default_cover_root).performClick();
        PlayerDetailActivityTest.settle(300);
        // Robolectric starts no activity by itself, so the sign-in screen is read from the
        // recorded next started intent.
        assertEquals(LoginFirstActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The signed-out tap must not start playback: the player stays in its normal state.
        assertEquals(AliBaseVideoPlayer.STATE_NORMAL, player.getCurrentState());

        // Signs in by writing the same two keys signOut resets.
        SharedPrefsStore.getInstance().putLong("last_login", "uid", 9);
        SharedPrefsStore.getInstance().putString("last_login", "token", "t9");
        player.findViewById(R.id.default_cover_root).performClick();
        PlayerDetailActivityTest.settle(1500);
        // Playing only starts after the shadow player prepares the source, so this polls until the
        // state changes instead of trusting one fixed wait.
        LoginActivityTest.waitUntil(() -> player.getCurrentState() == AliBaseVideoPlayer.STATE_PLAYING);
        assertEquals(AliBaseVideoPlayer.STATE_PLAYING, player.getCurrentState());
    }

    @Test
    public void aPurchaseReportedByThePayScreenUnlocksTheLessons() throws Exception {
        // Opens the course while it is still unbought, then switches the server's folder to one
        // where the course is bought.
        VideoDetailV2Activity activity = open("src/test/resources/video");
        server.serve(new File("src/test/resources/videodownload")); // the server now has it bought
        // Stands in for the pay screen's report: the action and the VIDEO extra carry course 7 to
        // the screen's receiver, which then asks the server again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.welrovex.danke.refreshbought").putExtra("VIDEO", 7L));
        PlayerDetailActivityTest.settle(300);
        Served.settle(server);

        // Requests are counted from here, so only the tap on the now-unlocked lesson is looked
        // for.
        int before = server.received().size();
        ((RecyclerView) activity.findViewById(R.id.brv_video)).getChildAt(1).performClick();
        PlayerDetailActivityTest.settle(1500);
        Served.settle(server);
        // since renders each request as "METHOD path?query"; row 1 asks for index 1, which was
        // locked before the broadcast.
        assertTrue(Served.since(server, before).toString(), Served.since(server, before).contains("GET /videos/play?index=1&videoId=7"));
    }

    @Test
    public void downloadsALessonFromTheVodServiceListsItAndPlaysItFromTheFile() throws Exception {
        // A bought course's download needs a signed-in user; Served.signIn writes the keys that
        // signOut later clears.
        Served.signIn();
        // Gives the external files folder 1000 blocks with 400 free and 400 available, so StatFs
        // readings of it are not zero.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 1000, 400, 400);
        // on Wi-Fi, so the download starts without the mobile-data prompt
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // This folder's course is bought, so the bottom download bar appears.
        VideoDetailV2Activity activity = open("src/test/resources/videodownload"); // a bought course
        // Waits for the bar, which only shows once the detail is in, before tapping it.
        PunchActivityTest.until(() -> activity.findViewById(R.id.study_bottom_download_layout).isShown());
        activity.findViewById(R.id.study_bottom_download_layout).performClick();
        // The download sheet is the latest dialog; its rows are searched inside that dialog's
        // window.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ListView rows = sheet.findViewById(R.id.download_listview);
        // Two rows, one per lesson, once the sheet's list is laid out.
        PunchActivityTest.until(() -> rows.getChildCount() == 2);
        rows.getChildAt(0).findViewById(R.id.ivdl_iv_download).performClick(); // lesson one, at LD
        // The download runs off the main thread; the row's downloaded mark is what shows it ended.
        PunchActivityTest.until(() -> rows.getChildAt(0).findViewById(R.id.ivdl_iv_have_download).isShown());
        // The saved file must match the LD fixture byte for byte, so a wrong quality or a
        // truncated write fails here.
        File saved = new File(VideoDownloadManager.getInstance().getDownloadedFilePath("v71"));
        assertArrayEquals(Files.readAllBytes(new File("src/test/resources/videodownload/vod/files/v71_ld.mp4").toPath()),
                Files.readAllBytes(saved.toPath()));

        // the sheet's 下载管理 opens the downloads list: the course, with its one saved video
        sheet.findViewById(R.id.download_manager).performClick();
        // The manager screen is built from the intent the sheet's button recorded, because
        // Robolectric doesn't launch it.
        DownLoadedManagerActivity list = Robolectric.buildActivity(DownLoadedManagerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView albums = list.findViewById(R.id.listview);
        // The album row is the laid-out row holding a cache count view; the loop waits until one
        // is laid out.
        PunchActivityTest.until(() -> row(albums, R.id.adi_tv_cache_count) != null);
        View album = row(albums, R.id.adi_tv_cache_count);
        assertEquals("已缓存视频1节", ((TextView) album.findViewById(R.id.adi_tv_cache_count)).getText().toString());
        // Taps the album at its list position with id 0; the course's saved videos open in
        // DownLoadedActivity.
        albums.performItemClick(album, albums.getPositionForView(album), 0);
        Intent videos = shadowOf(list).getNextStartedActivity();
        assertEquals("VIDEO", videos.getStringExtra("tabType"));
        DownLoadedActivity course = Robolectric.buildActivity(DownLoadedActivity.class, videos).setup().get();
        ListView lessons = course.findViewById(R.id.listview);
        // Waits for one item in the adapter and one laid-out row, so getChildAt(0) below exists.
        PunchActivityTest.until(() -> lessons.getAdapter().getCount() == 1 && lessons.getChildCount() == 1);

        // the host's player knows the saved file only
        List<DataSource> asked = new CopyOnWriteArrayList<>();
        // From here the shadow player knows only the saved file's path and returns null for any
        // other source. Every source asked for is recorded in a list that threads can share, so
        // the first one can be checked afterwards.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            asked.add(source);
            return source.equals(DataSource.toDataSource(saved.getAbsolutePath())) ? new ShadowMediaPlayer.MediaInfo(30000, 0) : null;
        });
        // The tap on the saved lesson shows a player; the loop below keeps the last
        // AliDemandVideoPlayer in tree order.
        lessons.performItemClick(lessons.getChildAt(0), 0, 0);
        AliDemandVideoPlayer player = null;
        for (View v : allViews(course.getWindow().getDecorView(), new ArrayList<View>())) {
            if (v instanceof AliDemandVideoPlayer) {
                player = (AliDemandVideoPlayer) v; // the fullscreen copy the tap shows
            }
        }
        player.findViewById(R.id.default_cover_root).performClick();
        // The lambda needs a variable that is never reassigned, which player is not.
        AliDemandVideoPlayer shown = player;
        PunchActivityTest.until(() -> shown.getCurrentState() == AliBaseVideoPlayer.STATE_PLAYING);
        // The first source asked for is the file, not a network address.
        assertEquals(DataSource.toDataSource(saved.getAbsolutePath()), asked.get(0));

        // the phone loses its network: the saved video stays
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // With no active network, the connectivity broadcast is sent so receivers react to the
        // loss.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        PlayerDetailActivityTest.settle(300);
        // The download manager still gives the same path for v71 after the network is gone.
        assertEquals(saved.getAbsolutePath(), VideoDownloadManager.getInstance().getDownloadedFilePath("v71"));
    }

    @Test
    public void aFailedDetailShowsTheErrorState() throws Exception {
        // The resources root has no document for /videos, so the detail request fails.
        VideoDetailV2Activity activity = open("src/test/resources"); // no document for /videos
        EmptyView empty = null;
        // Keeps the last EmptyView found in tree order.
        for (View v : allViews(activity.getWindow().getDecorView(), new ArrayList<View>())) {
            if (v instanceof EmptyView) {
                empty = (EmptyView) v;
            }
        }
        assertEquals(4, empty.getCurrentState());
    }

    /** The list's shown row that holds a view of this id, or null. */
    private static View row(ListView list, int id) {
        // Only laid-out children are searched, so a row scrolled off screen gives null and callers
        // poll until it appears.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Unlike texts, adds every view, the root and hidden ones included, in depth-first order.
     */
    private static List<View> allViews(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                allViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
