/*
 * Runs JDXKMediaService under Robolectric with a three-track album and checks how the queue
 * position moves. It covers tracks ending on their own, playNext and playPrevious under each
 * repeat mode, and shuffle. The playing helper builds the service, hands it the ids in album order
 * plus an id-to-info map starting at position 0, and lets a second pass so playback starts. idle
 * advances both the main looper and the service's MusicPlayerHandler thread. sent scans every
 * broadcast the application has seen for the service's end-of-queue actions.
 */
package com.welrovex.danke.widget.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welrovex.danke.Served;
import com.welrovex.danke.activity.PlayerDetailActivityTest;
import com.welrovex.danke.bean.MusicInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The play queue's rules: the end of the album, the repeat modes, shuffle. */
@RunWith(RobolectricTestRunner.class)
public class JDXKMediaServiceTest {

    private JDXKMediaService playing(int seconds) {
        JDXKMediaService service = Robolectric.buildService(JDXKMediaService.class).create().get();
        // The seconds argument sets how long the tracks run: 5 lets them end within the test,
        // while 600 keeps a track playing for the whole test.
        List<MusicInfo> album = PlayerDetailActivityTest.album(3, seconds);
        HashMap<Long, MusicInfo> infos = new HashMap<>();
        long[] ids = new long[album.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = album.get(i).courseId;
            infos.put(ids[i], album.get(i));
        }
        // The map lets the service look up each track by its courseId, and the ids array fixes the
        // queue order; index 0 plays first.
        service.setPlaylist(infos, ids, 0);
        idle(Duration.ofSeconds(1));
        return service;
    }

    /**
     * The main looper's clock runs on, and after each step the service's handler thread (which
     * starts the next track when one ends) runs what has come due, however slow the machine.
     */
    private static void idle(Duration time) {
        Served.run(time, Duration.ofMillis(250), "MusicPlayerHandler");
    }

    private static boolean sent(String action) {
        // Broadcasts are never cleared here, so this reports whether the action was sent at any
        // point in the test, not just since the last step.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void finishedTracksAdvanceUntilTheAlbumEnds() throws Exception {
        JDXKMediaService service = playing(5);
        assertTrue(service.isPlaying());
        // Track 0 is 5 s long and 1 s has already passed in playing(), so 6 more seconds carries
        // playback past its end into track 1.
        idle(Duration.ofSeconds(6));
        assertEquals(1, service.getQueuePosition());
        assertTrue(service.isPlaying());
        // 12 s covers the rest of track 1 and all of track 2. With no repeat, the queue stops at
        // position 2 instead of wrapping, and the no-next broadcast goes out.
        idle(Duration.ofSeconds(12));
        assertEquals(2, service.getQueuePosition());
        assertTrue(service.isQueueFinished());
        assertFalse(service.isPlaying());
        assertTrue(sent(JDXKMediaService.NON_EXIST_NEXT));
    }

    @Test
    public void repeatModesDecideWhatComesNextAndBefore() {
        JDXKMediaService service = playing(600);
        service.playPrevious(false); // first track, no repeat: nothing before it
        assertEquals(0, service.getQueuePosition());
        assertTrue(sent(JDXKMediaService.NON_EXIST_PRE));

        // REPEAT_ALL wraps in both directions: previous from 0 goes to 2, and next from 2 returns
        // to 0.
        service.setRepeatMode(JDXKMediaService.REPEAT_ALL);
        service.playPrevious(false);
        assertEquals(2, service.getQueuePosition());
        service.playNext(false, false);
        assertEquals(0, service.getQueuePosition());

        // REPEAT_CURRENT keeps the same position on both next and previous.
        service.setRepeatMode(JDXKMediaService.REPEAT_CURRENT);
        service.playNext(false, false);
        assertEquals(0, service.getQueuePosition());
        service.playPrevious(false);
        assertEquals(0, service.getQueuePosition());

        service.setRepeatMode(JDXKMediaService.REPEAT_NONE);
        // With no repeat, a manual next from the last track leaves the position at 2 and keeps
        // playing, unlike the natural end in the first test.
        service.setQueuePosition(2);
        service.playNext(false, false);
        assertEquals(2, service.getQueuePosition());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shufflePlaysEachTrackOnceAndStepsBackThroughItsHistory() {
        JDXKMediaService service = playing(600);
        // Starting from 0, the two nexts must reach the other two positions, because a track is
        // not repeated within a shuffle round.
        service.setShuffleMode(JDXKMediaService.SHUFFLE_NORMAL);
        Set<Integer> played = new HashSet<>();
        played.add(service.getQueuePosition());
        service.playNext(false, false);
        int second = service.getQueuePosition();
        played.add(second);
        service.playNext(false, false);
        played.add(service.getQueuePosition());
        assertEquals(3, played.size());

        int last = service.getQueuePosition();
        service.playNext(false, false); // the round is done
        // Once every track has played, next leaves the position where it is.
        assertEquals(last, service.getQueuePosition());

        // Previous walks back through the order in which shuffle played the tracks (second, then
        // 0), not through queue indexes.
        service.playPrevious(false);
        assertEquals(second, service.getQueuePosition());
        service.playPrevious(false);
        assertEquals(0, service.getQueuePosition());
    }
}
