/*
 * Singleton that owns the current VideoPlayer, swaps in a new one for each prepare or release, and
 * runs the release and prepare calls on its own handler thread. Player callbacks are posted to the
 * main thread and go to whichever listener JdxkMediaManager.getFirst returns when the post runs,
 * not when the event happened. The last surface from setDisplay is kept, so a fresh player can
 * draw on it at once. mediaPlayer is swapped on the calling thread, while the player it replaced
 * is released later on the work thread.
 */
package com.welrovex.jdxkcompoents.widget.video;

import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.welrovex.jdxkcompoents.CompoentsConfig;
import com.welrovex.jdxkcompoents.JdxkMediaManager;

import java.util.Map;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * The one video player of the components: prepares a url, draws on the render view's surface and
 * reports to the first listener of JdxkMediaManager on the main thread.
 */
public class JdxkMediaPlayer {
    /**
     * Created on first use inside the synchronized getInstance, so only one player thread is ever
     * started.
     */
    private static JdxkMediaPlayer mInstance;

    /**
     * Never null: it is replaced with a new player instead of being set to null or reset.
     */
    public VideoPlayer mediaPlayer = new VideoPlayer();
    public RenderViewIMP renderView;
    /**
     * Reset to 0 by prepare and set by the size-changed callback; getVideoSize treats 0 as
     * unknown.
     */
    public int currentVideoWidth = 0;
    public int currentVideoHeight = 0;
    public int bufferPercent = 0;
    public int videoRotation = 0;
    /** the state to go back to when buffering ends, -1 for none */
    public int backUpBufferState = -1;
    /** the state a fullscreen copy hands back when it closes */
    public int lastState = -1;

    /** the surface last handed over by setDisplay, given to each fresh player */
    private Surface surface;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so each player's release runs before the prepare posted after it, in the
     * order the posts were made.
     */
    private final Handler workHandler;

    private JdxkMediaPlayer() {
        HandlerThread thread = new HandlerThread("JdxkMediaPlayer");
        thread.start();
        workHandler = new Handler(thread.getLooper());
    }

    public static synchronized JdxkMediaPlayer getInstance() {
        if (mInstance == null) {
            mInstance = new JdxkMediaPlayer();
        }
        return mInstance;
    }

    public Point getVideoSize() {
        if (currentVideoWidth > 0 && currentVideoHeight > 0) {
            return new Point(currentVideoWidth, currentVideoHeight);
        }
        // Null until both sides are known, which callers such as VideoSizeHelper treat as no video
        // size.
        return null;
    }

    /** Starts preparing url with a fresh player; onPrepared follows when it can play. */
    public void prepare(final String url, final Map<String, String> headers, final boolean looping) {
        // The old player is captured before the swap, so the posted work releases exactly the
        // instance it replaced, even if prepare is called again before it runs.
        final VideoPlayer old = mediaPlayer;
        final VideoPlayer next = new VideoPlayer();
        // The fresh player gets the kept surface on the calling thread, before its data source is
        // set on the work thread.
        next.setSurface(surface);
        mediaPlayer = next;
        currentVideoWidth = 0;
        currentVideoHeight = 0;
        // On the work thread the old player is released first, then the new one is configured and
        // starts preparing asynchronously.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                old.release();
                try {
                    next.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    next.setLooping(looping);
                    next.setDataSource(url, headers);
                    next.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A data source or prepare failure is reported on the main thread as
                    // onError(1, 0).
                    dispatchError(1, 0);
                }
            }
        });
    }

    public void releaseMediaPlayer() {
        final VideoPlayer old = mediaPlayer;
        // The player that replaces the released one has no data source but carries the callbacks,
        // so later calls on mediaPlayer still find a player.
        mediaPlayer = new VideoPlayer();
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                old.release();
            }
        });
    }

    /** Draws on a SurfaceHolder's or a Surface's surface; null detaches it. */
    public void setDisplay(Object display) {
        // A SurfaceHolder gives its surface and a Surface is used as it is; anything else, null
        // included, detaches the player.
        if (display instanceof SurfaceHolder) {
            surface = ((SurfaceHolder) display).getSurface();
        } else if (display instanceof Surface) {
            surface = (Surface) display;
        } else {
            surface = null;
        }
        // Applies only to the current player; players made later get the kept surface in prepare.
        mediaPlayer.setSurface(surface);
    }

    private JdxkMediaPlayerListener first() {
        // Looked up each time an event is delivered, so events go to whichever listener is first
        // at that moment.
        return JdxkMediaManager.getInstance().getFirst();
    }

    private void dispatchError(final int what, final int extra) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (first() != null) {
                    first().onError(what, extra);
                }
            }
        });
    }

    /** An AndroidMediaPlayer that also draws on a surface and reports size and seek changes. */
    public class VideoPlayer extends AndroidMediaPlayer {
        /**
         * Kept so getDataSource can give back the url string that was set.
         */
        private String url;

        VideoPlayer() {
            // Every VideoPlayer registers the same forwarding callbacks, so a player made by
            // prepare or releaseMediaPlayer reports the same way.
            setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (first() != null) {
                                first().onPrepared();
                            }
                        }
                    });
                }
            });
            setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (first() != null) {
                                first().onAutoCompletion();
                            }
                        }
                    });
                }
            });
            setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(IMediaPlayer mp, final int percent) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (first() != null) {
                                first().onBufferingUpdate(percent);
                            }
                        }
                    });
                }
            });
            setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    dispatchError(what, extra);
                    // Returns true so the error counts as handled by the player.
                    return true;
                }
            });
            setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(IMediaPlayer mp, final int what, final int extra) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (first() != null) {
                                first().onInfo(what, extra);
                            }
                        }
                    });
                    // Returns false so the info event is not marked as consumed.
                    return false;
                }
            });
            // Registered on the wrapped android MediaPlayer; the size is stored before the post,
            // so getVideoSize already gives the new values when the listener runs.
            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    currentVideoWidth = width;
                    currentVideoHeight = height;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (first() != null) {
                                first().onVideoSizeChanged();
                            }
                        }
                    });
                }
            });
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (first() != null) {
                                // The listener gets this VideoPlayer as the IMediaPlayer that
                                // finished seeking.
                                first().onSeekComplete(VideoPlayer.this);
                            }
                        }
                    });
                }
            });
        }

        void setDataSource(String url, Map<String, String> headers) throws Exception {
            this.url = url;
            // Parses the url into a Uri and uses the context from CompoentsConfig; a throw here is
            // caught by prepare and reported as an error.
            player.setDataSource(CompoentsConfig.getContext(), Uri.parse(url), headers);
        }

        @Override
        public String getDataSource() {
            return url;
        }

        void setLooping(boolean looping) {
            player.setLooping(looping);
        }

        void setSurface(Surface surface) {
            player.setSurface(surface);
        }
    }
}
