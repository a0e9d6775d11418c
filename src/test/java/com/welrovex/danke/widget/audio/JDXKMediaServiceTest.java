/*
 * Robolectric tests of JDXKMediaService's play queue. Each test builds a service, loads a
 * three-track album with a chosen track length, and starts at position 0. It then either advances
 * the clocks with idle or calls playNext and playPrevious, and checks getQueuePosition, isPlaying
 * and the broadcasts the application sent. The last test saves the queue to a file and checks that
 * a newly created service reads all three entries back.
 */
package com.welrovex.danke.widget.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welrovex.danke.Served;
import com.welrovex.danke.activity.PlayerDetailActivityTest;
import com.welrovex.danke.activity.PunchActivityTest;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.util.SharedPrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The play queue's rules: the album's end, repeat, shuffle; the queue kept over a restart. */
@RunWith(RobolectricTestRunner.class)
public class JDXKMediaServiceTest {

    /**
     * Ids are passed in album order and keyed to their MusicInfo, so queue positions 0 to 2 follow
     * the album; the one-second idle lets playback start before any test asserts isPlaying.
     */
    private JDXKMediaService playing(int seconds) {
        JDXKMediaService service = Robolectric.buildService(JDXKMediaService.class).create().get();
        List<MusicInfo> album = PlayerDetailActivityTest.album(3, seconds);
        HashMap<Long, MusicInfo> infos = new HashMap<>();
        long[] ids = new long[album.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = album.get(i).courseId;
            infos.put(ids[i], album.get(i));
        }
        service.setPlaylist(infos, ids, 0);
        idle(Duration.ofSeconds(1));
        return service;
    }

    /**
     * The main looper's clock runs on, and after each step the service's handler thread (which
     * starts the next track when one ends) runs what has come due, however slow the machine.
     */
    private static void idle(Duration time) {
        // With 250 ms steps, idle(Duration.ofSeconds(6)) makes 24 passes.
        Served.run(time, Duration.ofMillis(250), "MusicPlayerHandler");
    }

    /**
     * Matches on the action alone across every broadcast sent so far in the test, returning at the
     * first hit.
     */
    private static boolean sent(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void finishedTracksAdvanceUntilTheAlbumEnds() throws Exception {
        // Traced with 5-second tracks: 1 s in playing() plus 6 s is 7 s, past track 0's end at 5
        // s, so position 1 plays; 12 more seconds reach 19 s, past the album's end at 15 s, so the
        // queue stops at 2.
        JDXKMediaService service = playing(5);
        assertTrue(service.isPlaying());
        idle(Duration.ofSeconds(6));
        assertEquals(1, service.getQueuePosition());
        assertTrue(service.isPlaying());
        idle(Duration.ofSeconds(12));
        assertEquals(2, service.getQueuePosition());
        assertTrue(service.isQueueFinished());
        assertFalse(service.isPlaying());
        assertTrue(sent(JDXKMediaService.NON_EXIST_NEXT));
    }

    @Test
    public void repeatModesDecideWhatComesNextAndBefore() {
        // 600-second tracks cannot end during the test, so only the explicit calls move the
        // position.
        JDXKMediaService service = playing(600);
        service.playPrevious(false); // first track, no repeat: nothing before it
        assertEquals(0, service.getQueuePosition());
        assertTrue(sent(JDXKMediaService.NON_EXIST_PRE));

        // REPEAT_ALL wraps both ways: previous from 0 goes to 2, and next from 2 goes back to 0.
        service.setRepeatMode(JDXKMediaService.REPEAT_ALL);
        service.playPrevious(false);
        assertEquals(2, service.getQueuePosition());
        service.playNext(false, false);
        assertEquals(0, service.getQueuePosition());

        // REPEAT_CURRENT keeps position 0 for both next and previous.
        service.setRepeatMode(JDXKMediaService.REPEAT_CURRENT);
        service.playNext(false, false);
        assertEquals(0, service.getQueuePosition());
        service.playPrevious(false);
        assertEquals(0, service.getQueuePosition());

        service.setRepeatMode(JDXKMediaService.REPEAT_NONE);
        service.setQueuePosition(2);
        service.playNext(false, false);
        assertEquals(2, service.getQueuePosition());
        // Pressing next on the last track under REPEAT_NONE keeps playing, unlike a track ending
        // by itself in the first test.
        assertTrue(service.isPlaying());
    }

    @Test
    public void shufflePlaysEachTrackOnceAndStepsBackThroughItsHistory() {
        JDXKMediaService service = playing(600);
        service.setShuffleMode(JDXKMediaService.SHUFFLE_NORMAL);
        Set<Integer> played = new HashSet<>();
        played.add(service.getQueuePosition());
        service.playNext(false, false);
        int second = service.getQueuePosition();
        played.add(second);
        service.playNext(false, false);
        played.add(service.getQueuePosition());
        // The set holds three positions only if the shuffled round repeated none of them.
        assertEquals(3, played.size());

        int last = service.getQueuePosition();
        service.playNext(false, false); // the round is done
        assertEquals(last, service.getQueuePosition());

        // Previous walks back through the shuffle history (second, then the starting 0), not
        // through neighbouring indexes.
        service.playPrevious(false);
        assertEquals(second, service.getQueuePosition());
        service.playPrevious(false);
        assertEquals(0, service.getQueuePosition());
    }

    @Test
    public void aQueuePlayedAfterSigningOutIsBackWhenTheServiceStartsAgain() throws Exception {
        // user 7 has signed out: the uid is cleared, last_uid still names 7
        SharedPrefsStore.getInstance().putLong("last_login", "last_uid", 7L);
        try {
            JDXKMediaService service = playing(600);
            File files = RuntimeEnvironment.getApplication().getFilesDir();
            // saving starts once the service has read what was saved before
            PunchActivityTest.until(() -> {
                // saveQueue is retried on every poll until a file appears; either file name is
                // accepted.
                service.saveQueue(true);
                return new File(files, "audioSerBean-1").exists() || new File(files, "audioSerBean7").exists();
            });

            // A fresh service on the same files directory.
            JDXKMediaService again = Robolectric.buildService(JDXKMediaService.class).create().get();
            // Three entries are the album's three tracks, read back from the saved file.
            PunchActivityTest.until(() -> again.getAudioSerBean().lastPlaylists.size() == 3);
        } finally {
            // Restored in finally so later tests never see last_uid 7, even when this test fails.
            SharedPrefsStore.getInstance().putLong("last_login", "last_uid", -1L);
        }
    }
}
