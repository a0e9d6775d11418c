/*
 * Exercises the player page bound to the audio service under Robolectric. album() builds tracks
 * and registers each URL's duration with Robolectric's MediaPlayer so they can play. settle() runs
 * the main looper in 50 ms steps and lets the named player threads work between steps. playing()
 * builds the page, queues three tracks from the first and settles, and each test starts from that
 * state. The tests check the title and queue position on next/previous, the sleep timer's mode and
 * countdown, and the body posted when a comment is deleted.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.stub.server.ApiServer;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.danke.widget.audio.JDXKMediaService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player page over the bound audio service: an album's tracks, next/previous, the sleep timer, a course comment's delete. */
@RunWith(RobolectricTestRunner.class)
public class PlayerDetailActivityTest {

    /**
     * Shared by every test in the class; the comment test switches its documents and switches them
     * back in its finally block.
     */
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        // no documents: the page's side requests (album list, comments) answer 404
        server = Served.serve("src/test/resources");
    }

    /** An album of tracks whose URLs MediaPlayer (Robolectric's) knows, each lasting the given time. */
    public static List<MusicInfo> album(int count, int seconds) {
        List<MusicInfo> list = new ArrayList<>();
        // Indexes run from 1, so album(3, 600) yields "Lesson 1" to "Lesson 3" with course ids 501
        // to 503, each lasting 600 s.
        for (int i = 1; i <= count; i++) {
            MusicInfo info = new MusicInfo();
            info.albumId = 50;
            info.albumTitle = "Album";
            info.albumType = "AUDIO";
            info.courseId = 500 + i;
            info.courseTitle = "Lesson " + i;
            info.name = "Lesson " + i;
            info.duration = seconds;
            info.url = "http://127.0.0.1:9/lesson" + i + ".mp3";
            // Robolectric's MediaPlayer plays only data sources registered this way. The duration
            // is given in milliseconds, so seconds are multiplied by 1000, and the trailing 0 is
            // the preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(info.url), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
            list.add(info);
        }
        return list;
    }

    /** Runs the main looper in 50 ms steps; after each, the page's play thread and the service's do their part. */
    public static void settle(long millis) throws InterruptedException {
        // The thread names are passed so that the page's play thread and the service's handler
        // thread run between looper steps, not only the main looper.
        Served.run(Duration.ofMillis(millis), Duration.ofMillis(50), "playdetail", "MusicPlayerHandler");
    }

    private PlayerDetailActivity playing(JDXKMediaService service, int seconds) throws Exception {
        PlayerDetailActivity activity = Robolectric.buildActivity(PlayerDetailActivity.class).setup().get();
        // The page settles first, and only then is the queue set.
        settle(200);
        AudioServiceClient.playList(album(3, seconds), 0);
        // One second lets the first track be prepared and started, and its title reach the page.
        settle(1000);
        return activity;
    }

    @Test
    public void playsTheAlbumAndStepsNextAndPrevious() throws Exception {
        JDXKMediaService service = Served.services(JDXKMediaService.class);
        PlayerDetailActivity activity = playing(service, 600);
        TextView title = activity.findViewById(R.id.apd_tv_title);
        assertEquals("Lesson 1", title.getText().toString());
        assertTrue(service.isPlaying());
        assertTrue(service.playerEngine.isOpened());

        activity.findViewById(R.id.iv_player_next).performClick();
        settle(1000);
        assertEquals("Lesson 2", title.getText().toString());
        // Queue positions count from 0, so "Lesson 2" is position 1.
        assertEquals(1, service.getQueuePosition());

        activity.findViewById(R.id.iv_player_last).performClick();
        settle(1000);
        assertEquals("Lesson 1", title.getText().toString());
        assertEquals(0, service.getQueuePosition());
    }

    @Test
    public void sleepTimerCountsDownAndClosesThePage() throws Exception {
        JDXKMediaService service = Served.services(JDXKMediaService.class);
        PlayerDetailActivity activity = playing(service, 3600);
        TextView timing = activity.findViewById(R.id.tv_current_timing);
        assertEquals("定时关闭", timing.getText().toString());

        activity.updateTimeMode(2); // 15 minutes
        settle(1500);
        assertEquals(2, service.playerEngine.getSleepMode());
        // After 1.5 s of a 15-minute timer the label reads 15:00 or 14:xx, so both leading digits
        // are accepted.
        assertTrue(timing.getText().toString(), timing.getText().toString().matches("1[45]:\\d\\d"));

        activity.updateTimeMode(-1); // off again: no timer left
        settle(500);
        // -1 is the mode for no timer, and the label returns to its idle text.
        assertEquals(-1, service.playerEngine.getSleepMode());
        assertEquals("定时关闭", timing.getText().toString());

        activity.updateTimeMode(2);
        settle(500);
        // Advances the main looper's clock by the full 15 minutes, so the timer's delayed work
        // fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        settle(200);
        assertEquals(-1, service.playerEngine.getSleepMode());
        // When the timer runs out, the mode is reset to -1 and the page closes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletingALessonsCommentPostsToTheCoursePath() throws Exception {
        Served.signIn();
        // Served only for this test, because the rest of the class relies on side requests
        // answering 404.
        server.serve(new File("src/test/resources/comments/course"));
        try {
            JDXKMediaService service = Served.services(JDXKMediaService.class);
            PlayerDetailActivity activity = playing(service, 600);
            LinearLayout comments = activity.findViewById(R.id.apd_ll_comments);
            // The comments load asynchronously, so the test waits until at least one row is added.
            PunchActivityTest.until(() -> comments.getChildCount() > 0);
            int from = server.received().size();
            comments.getChildAt(0).findViewById(R.id.pi_tv_remove).performClick();
            // The button with id cancle is the one that confirms the delete, as the posted body
            // checked below shows.
            ShadowDialog.getLatestDialog().findViewById(R.id.cancle).performClick();
            // The comment id travels alone in the JSON body, posted to the course path rather than
            // another comment path.
            assertEquals("{\"commentId\":301}", PunchActivityTest.sent(server, from, "/courses/comment/delete").body);
        } finally {
            // Restores the empty documents and the signed-out state even when an assertion fails,
            // because the server and session are shared.
            server.serve(new File("src/test/resources"));
            Served.signOut();
        }
    }
}
