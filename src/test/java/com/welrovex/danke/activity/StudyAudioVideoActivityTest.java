/*
 * Runs StudyAudioVideoActivity under Robolectric against a local ApiServer loaded from the
 * studyaudio resources. The tests check that a mixed album lists its lessons, plays them as audio
 * through JDXKMediaService, seeks, reopens on the lesson already playing, and plays or refuses
 * video lessons. Each test signs in, takes the service from Served.services, seeds the lessons
 * with lessons(...) and opens the page through page(). page() goes through the activity's own
 * start method, so the album id really travels in the intent. Rows are tapped through tap(),
 * playback is read through playing(), and the sign-out in the @After keeps one test's login out of
 * the next.
 */
package com.welrovex.danke.activity;

import static com.welrovex.danke.activity.StudyAudioActivityTest.lessons;
import static com.welrovex.danke.activity.StudyAudioActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.widget.AliLaoYuVideoPlayer;
import com.welrovex.danke.widget.alivideo.base.AliBaseVideoPlayer;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.danke.widget.audio.JDXKMediaService;
import com.welrovex.stub.server.ApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A mixed album's page: its lessons from the server, played as audio through the audio service. */
@RunWith(RobolectricTestRunner.class)
public class StudyAudioVideoActivityTest {

    /**
     * Shared by every test and set once in serve(); helpers such as known() build their expected
     * URLs from its base().
     */
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/studyaudio");
    }

    @After
    public void signOut() {
        Served.signOut();
    }

    private static StudyAudioVideoActivity page() throws InterruptedException {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StudyAudioVideoActivity.startStudyAudioVideoActivity(host, 42);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The -1 default makes a missing or mistyped albumId extra fail here, rather than later
        // when the page loads the wrong album.
        assertEquals(42L, intent.getLongExtra("albumId", -1));
        StudyAudioVideoActivity page = Robolectric.buildActivity(StudyAudioVideoActivity.class, intent).setup().get();
        TextView title = page.findViewById(R.id.tv_tab_root_name);
        // The page is returned only once the root tab title shows the list text, so callers never
        // tap a list that is still loading.
        until("the lessons listed", () -> "课程列表".equals(title.getText().toString()));
        return page;
    }

    private static void tap(StudyAudioVideoActivity page, int lesson) throws InterruptedException {
        // The lessons RecyclerView sits inside the first child of listView. Its rows are laid out
        // later, so tap() waits until a holder exists at the asked position before clicking it.
        RecyclerView lessons = page.listView.getChildAt(0).findViewById(R.id.lii_container);
        until("the lesson rows", () -> lessons.findViewHolderForAdapterPosition(lesson) != null);
        lessons.findViewHolderForAdapterPosition(lesson).itemView.performClick();
    }

    private static String mode(StudyAudioVideoActivity page) {
        return ((TextView) page.findViewById(R.id.asav_tv_change_play_mode)).getText().toString();
    }

    private static long playing(JDXKMediaService service) {
        // Gives -1 when the service is paused, stopped or has no current info, so an until(...)
        // that compares with a course id such as 701 only passes while that lesson really plays.
        return service.isPlaying() && service.getCurrentInfo() != null ? service.getCurrentInfo().courseId : -1;
    }

    @Test
    public void listsTheLessonsAndPlaysOneAsAudio() throws Exception {
        Served.signIn();
        JDXKMediaService service = Served.services(JDXKMediaService.class);
        lessons(701, 702, 703);
        StudyAudioVideoActivity page = page();
        assertEquals(702L, page.selectCourseId); // the lesson last studied

        page.findViewById(R.id.asav_ll_change_play_mode).performClick();
        // Once the mode label reads 返回视频模式 the page is in audio mode, because the label now offers
        // the way back to video.
        until("audio mode", () -> "返回视频模式".equals(mode(page)));
        tap(page, 0);
        until("lesson one playing", () -> playing(service) == 701);
        assertEquals(2, service.getQueueSize()); // the locked lesson stays out
    }

    @Test
    public void draggingTheBarInAudioModeSeeksTheLessonPlaying() throws Exception {
        Served.signIn();
        JDXKMediaService service = Served.services(JDXKMediaService.class);
        lessons(701, 702, 703);
        StudyAudioVideoActivity page = page();
        page.findViewById(R.id.asav_ll_change_play_mode).performClick();
        until("audio mode", () -> "返回视频模式".equals(mode(page)));
        tap(page, 1);
        // Waiting for a positive duration as well as lesson 702 makes sure the seek below has a
        // known length to move within.
        until("lesson two playing", () -> playing(service) == 702 && service.getDuration() > 0);

        // A fresh SeekBar has the default max of 100, so progress 50 puts it at the middle of the
        // bar. Only this bar is passed to the player's tracking callbacks, so no on-screen drag is
        // needed.
        SeekBar bar = new SeekBar(page);
        bar.setProgress(50);
        player(page).onStartTrackingTouch(bar);
        player(page).onStopTrackingTouch(bar);
        Served.settle(server);
        assertEquals(702L, playing(service));
        // After the seek the service must stand at 300000 or later and still be on 702; on failure
        // the message prints the position it actually reached.
        assertTrue(String.valueOf(service.getCurrentPosition()), service.getCurrentPosition() >= 300000);
    }

    @Test
    public void opensInAudioModeOnTheLessonPlayingAndKeepsLockedLessonsShut() throws Exception {
        Served.signIn();
        JDXKMediaService service = Served.services(JDXKMediaService.class);
        lessons(701, 702, 703);
        StudyAudioVideoActivity first = page();
        // A first visit opens in video mode, because its label still offers the switch to audio.
        assertEquals("切换音频模式", mode(first));
        AudioServiceClient.playList(first.musicInfoArrayList, 0); // as the player page does
        until("lesson one playing", () -> playing(service) == 701);

        StudyAudioVideoActivity page = page();
        // The second page starts on 701, the lesson the service plays, rather than the last
        // studied one, and then moves to audio mode without a click.
        assertEquals(701L, page.selectCourseId);
        until("audio mode", () -> "返回视频模式".equals(mode(page)));

        tap(page, 2);
        // Lesson three is locked, so the tap only brings a toast whose text ends in 开课. The
        // assertion message shows the toast text, or null when no toast was shown.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("开课"));
        Served.settle(server);
        // The assertion follows Served.settle so that a late switch away from 701, caused by the
        // locked tap, would still be seen.
        assertEquals(701L, playing(service));
    }

    /** The sources the player prepares; the host's player knows only this one (30 s). */
    private static List<DataSource> known(String url) {
        // A copy-on-write list lets the test read the sources while the provider may still be
        // adding to it.
        List<DataSource> asked = new CopyOnWriteArrayList<>();
        // The provider is global to ShadowMediaPlayer. Only the given url gets media info (30000
        // ms long, no preparation delay), and every other source gets null, so each test that
        // calls known() decides which URL can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            asked.add(source);
            return source.equals(DataSource.toDataSource(url)) ? new ShadowMediaPlayer.MediaInfo(30000, 0) : null;
        });
        return asked;
    }

    private static AliLaoYuVideoPlayer player(StudyAudioVideoActivity page) {
        // The player shown can differ from the view itself (getCurrentPlayer), so the state and
        // error cover are always read from the current one.
        return (AliLaoYuVideoPlayer) page.top_laoyu_video_mode.getCurrentPlayer();
    }

    @Test
    public void playsAVideoLessonOnTheUrlTheVodServiceGivesForItsPlayAuth() throws Exception {
        Served.signIn();
        Served.services();
        String url = server.base() + "/vod/files/v701_fd.mp4"; // the quality the player keeps (FD)
        List<DataSource> asked = known(url);
        StudyAudioVideoActivity page = page();
        assertEquals("切换音频模式", mode(page)); // video mode

        // Counting the requests before the tap lets Served.since report only those the tap caused.
        int before = server.received().size();
        tap(page, 0);
        until("lesson one's video playing", () -> player(page).getCurrentState() == AliBaseVideoPlayer.STATE_PLAYING);
        // The first source the player prepared must be the FD file. An earlier prepare of any
        // other quality would take index 0 and fail here.
        assertEquals(DataSource.toDataSource(url), asked.get(0));
        // The VOD play request must carry the playAuth the page was given; on failure the message
        // lists every request since the tap.
        assertTrue(Served.since(server, before).toString(),
                Served.since(server, before).contains("GET /vod/play/v701?playAuth=pa-mixed"));
    }

    @Test
    public void aPlayAuthTheVodServiceRefusesShowsThePlayersError() throws Exception {
        Served.signIn();
        Served.services();
        List<DataSource> asked = known(server.base() + "/vod/files/v702_fd.mp4");
        StudyAudioVideoActivity page = page();

        tap(page, 1); // lesson two's document accepts another playAuth than the page is given
        // Waits for the error cover rather than a state, because the cover is what the user sees
        // once the VOD service refuses the playAuth.
        until("the error cover", () -> player(page).findViewById(R.id.ali_error_cover).getVisibility() == View.VISIBLE);
        assertEquals(AliBaseVideoPlayer.STATE_ERROR, player(page).getCurrentState());
        assertEquals("播放失败，点击重试", ((TextView) player(page).findViewById(R.id.error_cover_tv)).getText().toString());
        // No source was prepared: the refused playAuth stops the player before it asks for any
        // file.
        assertTrue(asked.isEmpty());
    }
}
