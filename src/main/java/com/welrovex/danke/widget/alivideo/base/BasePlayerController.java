/*
 * Owns one engine wrapper at a time, built fresh by each prepare, and routes that engine's
 * prepared, completion, error and size events to whichever player view is current when each event
 * arrives. Player views register with setPlayerView before preparing and hand over their surface
 * through setDisplay. The surface is kept, so a later engine gets it before it prepares. The
 * fullscreen controller field records the windowed player behind a fullscreen copy.
 * releaseController drops the engine, the surface and both views together.
 */
package com.welrovex.danke.widget.alivideo.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.aliyun.vodplayer.media.IAliyunVodPlayer;
import com.welrovex.danke.net.data.GetVideoDetailData.VideoDetail.ListBean;
import com.welrovex.danke.widget.alivideo.AliyunVodPlayerWrapper;
import com.welrovex.danke.widget.alivideo.listener.AliVideoManager;
import com.welrovex.danke.widget.alivideo.listener.AliVideoOperator;

/**
 * Holds the one player engine of a family of player views and the view it plays in. The engine's
 * events go to the player view (the fullscreen copy while one is showing); the windowed player
 * behind a fullscreen copy is the fullscreen controller, which takes the picture back on exit.
 */
public abstract class BasePlayerController implements AliVideoManager {
    protected Handler handler;
    private AliVideoOperator operator;
    /**
     * Read at event time, so switching it (as fullscreen does) redirects the running engine's
     * events without re-registering listeners.
     */
    private AliBaseVideoPlayer playerView;
    private AliBaseVideoPlayer fullscreenController;
    /**
     * The last surface given to setDisplay, including null; prepare applies it to each new engine.
     */
    private Surface surface;
    /**
     * Last buffering percent reported by the engine; each prepare resets it to 0.
     */
    private int bufferPercent;

    protected void init() {
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IAliyunVodPlayer getMediaPlayer() {
        // Null before the first prepare and after a release.
        return operator != null ? operator.getPlayer() : null;
    }

    @Override
    public AliVideoOperator getOperator() {
        return operator;
    }

    @Override
    public void changeQuality(String quality) {
        if (operator != null) {
            operator.changeQuality(quality);
        }
    }

    public AliBaseVideoPlayer getPlayerView() {
        return playerView;
    }

    public void setPlayerView(AliBaseVideoPlayer playerView) {
        this.playerView = playerView;
    }

    public AliBaseVideoPlayer getFullscreenController() {
        return fullscreenController;
    }

    public void setFullscreenController(AliBaseVideoPlayer fullscreenController) {
        this.fullscreenController = fullscreenController;
    }

    /**
     * Builds a new engine for bean (the one before is released) and starts preparing it; the
     * events go to the player view.
     */
    public void prepare(Context context, ListBean bean, boolean loop, boolean cacheWithPlaying) {
        // The previous engine is released first, so at most one engine exists per controller.
        releaseEngine();
        bufferPercent = 0;
        operator = new AliyunVodPlayerWrapper();
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putSerializable("listBean", bean);
        bundle.putBoolean("loop", loop);
        bundle.putBoolean("cacheWithPlaying", cacheWithPlaying);
        msg.setData(bundle);
        // Receives the application context rather than the caller's.
        operator.setup(context.getApplicationContext(), msg);
        IAliyunVodPlayer player = operator.getPlayer();
        player.setOnPreparedListener(new IAliyunVodPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                // Every listener checks for a missing player view, so events arriving after the
                // view was cleared are dropped.
                if (playerView != null) {
                    playerView.onPrepared();
                }
            }
        });
        player.setOnCompletionListener(new IAliyunVodPlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                if (playerView != null) {
                    playerView.onCompletion();
                }
            }
        });
        player.setOnErrorListener(new IAliyunVodPlayer.OnErrorListener() {
            @Override
            public void onError(int arg0, int arg1, String message) {
                if (playerView != null) {
                    // Only the first code and the message reach the view; the second code is not
                    // passed on.
                    playerView.onError(arg0, message);
                }
            }
        });
        player.setOnBufferingUpdateListener(new IAliyunVodPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(int percent) {
                bufferPercent = percent;
            }
        });
        player.setOnVideoSizeChangedListener(new IAliyunVodPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(int width, int height) {
                if (playerView != null) {
                    playerView.onVideoSizeChanged(width, height);
                }
            }
        });
        // A surface that already exists is applied before preparing, so the new engine draws on
        // the current render view right away.
        if (surface != null) {
            setDisplay(surface);
        }
        operator.prepare(player);
    }

    /** Shows the picture on surface (null takes it off). */
    public void setDisplay(Surface surface) {
        // Stored even when there is no engine, for the next prepare to apply.
        this.surface = surface;
        if (operator != null) {
            Message msg = Message.obtain();
            msg.obj = surface;
            operator.updateSurface(msg);
        }
    }

    public void onSurfaceChanged(Surface surface) {
        if (operator != null) {
            Message msg = Message.obtain();
            msg.obj = surface;
            operator.onSurfaceChanged(msg);
        }
    }

    public int getBufferPercent() {
        return bufferPercent;
    }

    public void setSpeed(float speed) {
        if (operator != null) {
            operator.setSpeed(speed, false);
        }
    }

    private void releaseEngine() {
        if (operator != null) {
            operator.release();
            operator = null;
        }
    }

    /** Releases the engine; the views are forgotten. */
    public void releaseController() {
        // After this, every engine call here is skipped and engine events can no longer reach a
        // view until setPlayerView and prepare run again.
        releaseEngine();
        surface = null;
        playerView = null;
        fullscreenController = null;
    }
}
