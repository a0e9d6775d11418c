// Stand-in for ijkplayer's Java API (tv.danmaku.ijk.media.player, not served by a registry): own
// code, written from the project's callers; playback is handed on to android.media.MediaPlayer.
package tv.danmaku.ijk.media.player;

import android.media.PlaybackParams;
import android.os.Build;

/**
 * The ijk player's API over android.media.MediaPlayer. Options are taken as given: MediaPlayer
 * never starts on its own when prepared, and changes speed without changing pitch.
 */
public class IjkMediaPlayer extends AndroidMediaPlayer {
    public static final int OPT_CATEGORY_PLAYER = 4;

    private float speed = 1f;

    public void setOption(int category, String name, long value) {
        // MediaPlayer has no such options; see the class comment.
    }

    /** Applies now while playing; otherwise on the next start (setting it would start playback). */
    public void setSpeed(float speed) {
        this.speed = speed;
        if (isPlaying()) {
            applySpeed();
        }
    }

    @Override
    public void start() {
        super.start();
        applySpeed();
    }

    private void applySpeed() {
        // Below API 23 the speed is kept but never applied, unlike ijkplayer, whose setSpeed works
        // on any API level.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                PlaybackParams params = player.getPlaybackParams();
                if (params == null) {
                    // a player that keeps no params yet plays at normal speed
                    params = new PlaybackParams().setSpeed(1f);
                }
                if (params.getSpeed() != speed) {
                    player.setPlaybackParams(params.setSpeed(speed));
                }
            } catch (IllegalStateException | IllegalArgumentException e) {
                // not in a state that takes a speed; kept for the next start
            }
        }
    }
}
