/*
 * Drives StudyAudioActivity with the studyaudio documents. startStudyAudioActivity asks the server
 * for album 42's mode and starts a page from a host activity; the tests check which page is
 * started, that no page starts when the lookup fails, the listed lessons, the playback of a tapped
 * lesson in JDXKMediaService, and the chosen newest-first order on a reopened page. The lessons
 * helper registers the lesson URLs with ShadowMediaPlayer so playback can start, and until pumps
 * the main looper while waiting. After each test the server's documents, the static sort order and
 * the session are reset, since all three outlive a test.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.bean.TextAudioBean;
import com.welrovex.danke.widget.audio.JDXKMediaService;
import com.welrovex.stub.server.ApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** An audio album's page: opened by the album's mode, its lessons listed, a tapped one played. */
@RunWith(RobolectricTestRunner.class)
public class StudyAudioActivityTest {

    /**
     * Root of the documents; the mixed and albums subfolders change what the mode request returns.
     */
    private static final String DOCUMENTS = "src/test/resources/studyaudio";
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve(DOCUMENTS);
    }

    @After
    public void signOut() {
        // Restored because a test switches to a subfolder.
        server.serve(new File(DOCUMENTS));
        // The sort choice is kept in static state, so it is reset to the default for the next
        // test.
        StudyAudioActivity.addAudioSort(false, false);
        Served.signOut();
    }

    /** Runs the main looper until the condition holds, at most 20 seconds. */
    static void until(String what, BooleanSupplier done) throws InterruptedException {
        // A 20-second wall-clock deadline; a condition that never holds fails with the "what"
        // text.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            // Advances the main looper by 50 ms of simulated time so posted work and delays run;
            // the short real sleep lets background work, such as server replies, arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The lessons' URLs, known to the host's MediaPlayer as ten minutes long. */
    static void lessons(long... ids) {
        for (long id : ids) {
            // Each id maps to a fixed host URL, e.g. 602 gives ".../602.mp3", declared as 600000
            // ms (ten minutes) long with 0 preparation delay, so the player can prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:9/" + id + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
    }

    /** What the album's mode starts from the screen that asks for album 42. */
    private static Intent opened(Activity host) throws InterruptedException {
        StudyAudioActivity.startStudyAudioActivity(host, 42);
        // The array lets the lambda keep the intent it polled; getNextStartedActivity removes the
        // intent it returns, so it must not be read twice.
        final Intent[] next = new Intent[1];
        until("a page started", () -> (next[0] = shadowOf(host).getNextStartedActivity()) != null);
        return next[0];
    }

    private static StudyAudioActivity page(Intent intent) throws InterruptedException {
        // Ready once the count text has its prefix, which shows the lesson list has loaded.
        StudyAudioActivity page = Robolectric.buildActivity(StudyAudioActivity.class, intent).setup().get();
        TextView count = page.findViewById(R.id.safh_tv_course_count);
        until("the lessons listed", () -> count.getText().toString().startsWith("全部课程"));
        return page;
    }

    /** Taps the row of the lesson with this id, as a finger on the list does. */
    private static void tap(ListView list, long courseId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are children of the visible part only, so the item is looked up at the first
            // visible position plus the child index.
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof TextAudioBean && ((TextAudioBean) item).audioCoursesBean.id == courseId) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        // Thrown when the lesson is not among the visible rows.
        throw new AssertionError("no row for lesson " + courseId);
    }

    private static long playing(JDXKMediaService service) {
        // Returns -1 unless the service is playing something with current info, so a paused or
        // empty service never matches a lesson id.
        return service.isPlaying() && service.getCurrentInfo() != null ? service.getCurrentInfo().courseId : -1;
    }

    @Test
    public void opensTheAudioAlbumAndPlaysATappedLesson() throws Exception {
        Served.signIn();
        // Signed in and services bound before the page opens, so playback goes through this
        // service instance.
        JDXKMediaService service = Served.services(JDXKMediaService.class);
        lessons(601, 602, 603);
        Activity host = host();
        Intent intent = opened(host);
        assertEquals(StudyAudioActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(42L, intent.getLongExtra("albumId", -1));

        StudyAudioActivity page = page(intent);
        assertEquals("Listening Club", ((TextView) page.findViewById(R.id.title_text)).getText().toString());
        assertEquals("全部课程 (3)", ((TextView) page.findViewById(R.id.safh_tv_course_count)).getText().toString());

        tap(page.listView, 602);
        until("lesson two playing", () -> playing(service) == 602);
        // Three lessons are listed but only two enter the queue, so one is locked.
        assertEquals(2, service.getQueueSize()); // the locked lesson stays out
    }

    @Test
    public void theAlbumsModeChoosesThePage() throws Exception {
        Activity host = host();
        // The mixed documents answer the mode lookup with a mode that starts the audio-and-video
        // page.
        server.serve(new File(DOCUMENTS, "mixed"));
        Intent intent = opened(host);
        assertEquals(StudyAudioVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(42L, intent.getLongExtra("albumId", -1));

        // With no mode document the lookup fails; the test waits for the request, settles it, and
        // then expects no page to start.
        server.serve(new File(DOCUMENTS, "albums")); // no mode document: the lookup fails
        int from = server.received().size();
        StudyAudioActivity.startStudyAudioActivity(host, 42);
        until("the mode asked", () -> server.received().size() > from);
        Served.settle(server);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void newestFirstIsKeptForTheUserAndATappedLessonStillPlaysItself() throws Exception {
        Served.signIn();
        JDXKMediaService service = Served.services(JDXKMediaService.class);
        lessons(601, 602, 603);
        Intent intent = new Intent(host(), StudyAudioActivity.class).putExtra("albumId", 42L);
        StudyAudioActivity page = page(intent);
        // Tapping the sort control flips it to the reverse order shown by its text.
        page.findViewById(R.id.safh_tv_chooose_sort).performClick();
        assertEquals("倒序", ((TextView) page.findViewById(R.id.safh_tv_chooose_sort)).getText().toString());
        // Idling lets the reordered list be applied before its first row is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The first row after the headers is now lesson 603, the last in the default order.
        assertEquals(603L, ((TextAudioBean) page.listView.getItemAtPosition(page.listView.getHeaderViewsCount())).audioCoursesBean.id);

        tap(page.listView, 602);
        until("a lesson playing", () -> playing(service) != -1);
        // Even in reversed order, the tapped row plays its own lesson and not the one at the same
        // index in the default order.
        assertEquals(602L, playing(service));

        // A page built again from the same intent must show the kept reverse order without another
        // tap.
        StudyAudioActivity again = page(intent);
        assertEquals("倒序", ((TextView) again.findViewById(R.id.safh_tv_chooose_sort)).getText().toString());
        assertEquals(603L, ((TextAudioBean) again.listView.getItemAtPosition(again.listView.getHeaderViewsCount())).audioCoursesBean.id);
    }

    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }
}
