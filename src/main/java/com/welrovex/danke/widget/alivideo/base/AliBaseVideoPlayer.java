/*
 * Plays one ListBean item through the shared controller's engine and shows it in a render view,
 * keeping a small state value whose every change redraws the subclass's controls and reaches the
 * event listener. setUp stores the item, and startPlay makes this view the controller's player
 * view, prepares the engine, adds the render view and takes audio focus. The engine then calls
 * back onPrepared, onCompletion, onError and onVideoSizeChanged. Fullscreen builds a second
 * instance by reflection, adds it over android.R.id.content, copies the state to it with
 * cloneParams and moves the engine's picture to it; exitFullscreen reverses every step. Many
 * public methods only delegate to one another.
 */
package com.welrovex.danke.widget.alivideo.base;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.aliyun.vodplayer.media.IAliyunVodPlayer;
import com.welrovex.danke.R;
import com.welrovex.danke.net.data.GetVideoDetailData.VideoDetail.ListBean;
import com.welrovex.danke.widget.alivideo.AliVideoFullController;
import com.welrovex.danke.widget.alivideo.VideoRenderController;
import com.welrovex.danke.widget.alivideo.listener.AliVideoManager;
import com.welrovex.danke.widget.alivideo.listener.PlayerEventListener;
import com.welrovex.danke.widget.alivideo.listener.RenderConfig;
import com.welrovex.danke.widget.alivideo.render.ViewSettings;

/**
 * A player view that plays one item through its controller's engine and shows it in a render
 * view. States: 0 normal, 1 preparing, 2 playing, 3 buffering, 5 paused, 6 complete, 7 error.
 * Fullscreen is a copy of the same class added over the activity's content; the windowed player
 * takes the picture back when it closes.
 */
public abstract class AliBaseVideoPlayer extends FrameLayout implements RenderConfig, ViewSettings.SurfaceCallback {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_PAUSE = 5;
    public static final int STATE_COMPLETE = 6;
    public static final int STATE_ERROR = 7;

    protected Context context;
    protected Context mContext;
    protected Handler handler;
    /**
     * Starts at -1, but setup sets STATE_NORMAL before the constructor returns. onNeedLoginCheck
     * still treats any negative value like the normal state.
     */
    protected int currentState = -1;
    protected ListBean currentVideoBean;
    /** The item whose audio positions are kept (the item set up, until cleared). */
    protected ListBean audioBean;
    protected float audioSpeed = 1;
    /** A restored position being sought to, or -1. */
    protected long pendingSeekPosition = -1;
    /** Where the seek bar was let go, in ms. */
    protected long seekTargetPosition;
    /**
     * Set by onHostStop when it pauses a playing item, so onHostStart resumes only what the host
     * stop paused and not what the user paused.
     */
    private boolean pausedByHost;
    protected boolean videoChanged;
    protected float speed = 1;
    /** Where the next start seeks to, or -1. */
    protected long seekPosition = -1;
    /**
     * When false, the next onPrepared leaves the item paused and sets this back to true, so it
     * covers one preparation only.
     */
    protected boolean startAfterPrepared = true;
    /**
     * True only on a fullscreen copy; fire uses it to pick the fullscreen variant of the pause,
     * resume, seek and blank callbacks.
     */
    protected boolean ifCurrentIsFullscreen;
    /** Set on the windowed player while its fullscreen copy shows. */
    public boolean fullscreenShowing;
    /** False for a player never shown in a window: its fullscreen copy doesn't hand back on exit. */
    protected boolean smallScreen = true;
    /**
     * Chooses sensor landscape (either landscape side) over fixed landscape when the fullscreen
     * copy opens.
     */
    protected boolean autoRotate = true;
    /**
     * On a permanent loss of audio focus, release the engine instead of only pausing.
     */
    protected boolean releaseWhenLossAudio = true;
    protected PlayerEventListener videoAllCallBack;
    /**
     * Never assigned in this class, so a subclass has to set it in init; addTextureView and
     * onReleased dereference it.
     */
    protected ViewGroup textureViewContainer;
    protected final VideoRenderController renderController = new VideoRenderController();
    /**
     * Video size as last reported by the engine, served to the render view through RenderConfig
     * and copied between the windowed and fullscreen instances.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * The decor view's system UI flags taken just before fullscreen, restored on exit; they are
     * kept on the windowed instance.
     */
    private int systemUiBeforeFullscreen;

    /**
     * A permanent loss releases or pauses depending on releaseWhenLossAudio, and a transient loss
     * pauses. Both pause without firing EVENT_PAUSE. Ducking and regained focus are ignored, so
     * playback does not resume by itself.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                if (releaseWhenLossAudio) {
                    releaseVideo();
                } else {
                    pauseVideo(false);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                pauseVideo(false);
            }
        }
    };

    public AliBaseVideoPlayer(Context context, Boolean fullFlag) {
        super(context);
        // A null flag counts as false. The flag is set before setup so that init and the first UI
        // update already see it.
        ifCurrentIsFullscreen = fullFlag != null && fullFlag;
        setup(context);
    }

    public AliBaseVideoPlayer(Context context) {
        super(context);
        setup(context);
    }

    public AliBaseVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * The order matters: init builds the views, initView and initExtra adjust them, and only then
     * does the normal state run updateUiForState against existing views.
     */
    private void setup(Context context) {
        this.context = context;
        this.mContext = context;
        // Messages posted to this main-thread handler go to the overridable handleMessage;
        // onDetachedFromWindow clears its queue.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                AliBaseVideoPlayer.this.handleMessage(msg);
            }
        };
        init(context);
        initView(context);
        initExtra();
        setStateAndUi(STATE_NORMAL);
    }

    /** Builds the views. */
    protected abstract void init(Context context);

    /** Runs after init, for a subclass to change the views built. */
    protected void initView(Context context) {
    }

    protected void initExtra() {
    }

    public abstract int getLayoutId();

    public void handleMessage(Message message) {
    }

    // ======================== controller ========================

    public AliVideoManager getAliVideoManager() {
        // Every instance gets the same AliVideoFullController instance, so all players share one
        // engine, one player view and one surface.
        return AliVideoFullController.getInstance();
    }

    protected BasePlayerController getController() {
        return (BasePlayerController) getAliVideoManager();
    }

    protected boolean exitFullscreenIfShowing(Context context) {
        return AliVideoFullController.exitFullscreenIfShowing(context);
    }

    /** Releases the controller's engine. */
    public void release() {
        // Releases the controller's engine whichever view owns it; releaseVideo calls this only
        // when this view is the owner.
        AliVideoFullController.release();
    }

    protected int getFullId() {
        return R.id.ali_full_id;
    }

    protected int getSmallId() {
        return R.id.ali_small_id;
    }

    protected IAliyunVodPlayer getMediaPlayer() {
        return getController().getMediaPlayer();
    }

    /**
     * Unwraps ContextWrapper layers until an Activity appears. With no Activity in the chain, it
     * returns the innermost context, and the fullscreen methods then give up. For example, a
     * ContextThemeWrapper around an Activity yields the Activity.
     */
    public Context getActivityContext() {
        Context c = context;
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c;
    }

    public void setVideoAllCallBack(PlayerEventListener callBack) {
        this.videoAllCallBack = callBack;
    }

    /**
     * Does nothing without a listener. Otherwise it passes this at index 0 followed by the extras,
     * so fire(EVENT_ERROR, 3, "x") passes [this, 3, "x"], always with the current item. An unknown
     * event code calls nothing.
     */
    protected void fire(int event, Object... extra) {
        if (videoAllCallBack == null) {
            return;
        }
        Object[] args = new Object[extra.length + 1];
        args[0] = this;
        System.arraycopy(extra, 0, args, 1, extra.length);
        ListBean bean = currentVideoBean;
        switch (event) {
            case EVENT_PREPARE_START: videoAllCallBack.onPrepareStart(bean, args); break;
            case EVENT_PREPARED: videoAllCallBack.onPrepared(bean, args); break;
            case EVENT_START_ICON: videoAllCallBack.onClickStartIcon(bean, args); break;
            case EVENT_START_ERROR: videoAllCallBack.onClickStartError(bean, args); break;
            case EVENT_START_THUMB: videoAllCallBack.onClickStartThumb(bean, args); break;
            case EVENT_PAUSE:
                if (ifCurrentIsFullscreen) videoAllCallBack.onClickPauseFullscreen(bean, args);
                else videoAllCallBack.onClickPause(bean, args);
                break;
            case EVENT_RESUME:
                if (ifCurrentIsFullscreen) videoAllCallBack.onClickResumeFullscreen(bean, args);
                else videoAllCallBack.onClickResume(bean, args);
                break;
            case EVENT_SEEK:
                if (ifCurrentIsFullscreen) videoAllCallBack.onSeekFullscreen(bean, args);
                else videoAllCallBack.onSeek(bean, args);
                break;
            case EVENT_BLANK:
                if (ifCurrentIsFullscreen) videoAllCallBack.onClickBlankFullscreen(bean, args);
                else videoAllCallBack.onClickBlank(bean, args);
                break;
            case EVENT_COMPLETE: videoAllCallBack.onAutoComplete(bean, args); break;
            case EVENT_ERROR: videoAllCallBack.onPlayError(bean, args); break;
            case EVENT_STOPPED: videoAllCallBack.onPlayStopped(bean, args); break;
            case EVENT_STATE: videoAllCallBack.onStateChanged(bean, args); break;
            case EVENT_ENTER_FULL: videoAllCallBack.onEnterFullscreen(bean, args); break;
            case EVENT_QUIT_FULL: videoAllCallBack.onQuitFullscreen(bean, args); break;
            case EVENT_REPLAY: videoAllCallBack.onReplayClick(bean, args); break;
            case EVENT_CHANGED: videoAllCallBack.onVideoChanged(bean, args); break;
            case EVENT_SEEK_POSITION: videoAllCallBack.onTouchScreenSeekPosition(bean, args); break;
            case EVENT_SEEK_VOLUME: videoAllCallBack.onTouchScreenSeekVolume(bean, args); break;
            case EVENT_SEEK_LIGHT: videoAllCallBack.onTouchScreenSeekLight(bean, args); break;
        }
    }

    /**
     * Used only by fire's switch; the values only need to be distinct.
     */
    protected static final int EVENT_PREPARE_START = 1, EVENT_PREPARED = 2, EVENT_START_ICON = 3,
            EVENT_START_ERROR = 4, EVENT_START_THUMB = 5, EVENT_PAUSE = 6, EVENT_RESUME = 7, EVENT_SEEK = 8,
            EVENT_BLANK = 9, EVENT_COMPLETE = 10, EVENT_ERROR = 11, EVENT_STOPPED = 12, EVENT_STATE = 13,
            EVENT_ENTER_FULL = 14, EVENT_QUIT_FULL = 15, EVENT_REPLAY = 16, EVENT_CHANGED = 17,
            EVENT_SEEK_POSITION = 18, EVENT_SEEK_VOLUME = 19, EVENT_SEEK_LIGHT = 20;

    // ======================== item and playback ========================

    /**
     * Takes bean as the item to play (isChange: it replaces another) and shows the normal state.
     * False when there is no item.
     */
    public boolean setUp(ListBean bean, boolean isChange) {
        // A null item leaves the current item, state and listener untouched.
        if (bean == null) {
            return false;
        }
        currentVideoBean = bean;
        audioBean = bean;
        videoChanged = isChange;
        // Nothing is prepared here; startPlay does that. The state change fires EVENT_STATE before
        // EVENT_CHANGED.
        setStateAndUi(STATE_NORMAL);
        fire(EVENT_CHANGED);
        return true;
    }

    /**
     * This and the set-up methods that follow only pass their arguments to setUp.
     */
    public boolean setUpVideo(ListBean bean, boolean isChange) {
        return setUp(bean, isChange);
    }

    public boolean setUpCourse(ListBean bean, boolean isChange) {
        return setUp(bean, isChange);
    }

    public boolean setVideoData(ListBean bean, boolean isChange) {
        return setUp(bean, isChange);
    }

    public boolean playVideo(ListBean bean, boolean isChange) {
        return setUp(bean, isChange);
    }

    public boolean playVideoBean(ListBean bean, boolean isChange) {
        return setUp(bean, isChange);
    }

    public void setVideoBean(ListBean bean, boolean isChange) {
        setUp(bean, isChange);
    }

    public ListBean getListBean() {
        return currentVideoBean;
    }

    /** Called when the engine is about to be built, before it prepares. */
    protected void onPlayerInit() {
        initAudioState();
    }

    /** Loads the audio settings (speed) a subclass keeps. */
    protected void initAudioState() {
    }

    /** Builds the engine for the item and starts preparing it. */
    public void startPlay(boolean withoutLoading) {
        // Without an item, nothing happens, and there is no state change or event.
        if (currentVideoBean == null) {
            return;
        }
        BasePlayerController controller = getController();
        // Registered before prepare so that the engine's listeners, which read the player view
        // when each event arrives, reach this instance.
        controller.setPlayerView(this);
        onPlayerInit();
        // prepare releases any earlier engine first; looping and caching are both off.
        controller.prepare(context, currentVideoBean, false, false);
        // Added after prepare so that, once the new surface is available, onSurfaceAvailable finds
        // this view as the owner and hands the surface to the new engine.
        addTextureView();
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // onPrepared acts only in this state, so a view that has moved on ignores late prepared
        // events.
        setStateAndUi(STATE_PREPARING);
        fire(EVENT_PREPARE_START);
    }

    public void setStartAfterPrepared(boolean startAfterPrepared) {
        this.startAfterPrepared = startAfterPrepared;
    }

    public void setSeekOnStart(long position) {
        this.seekPosition = position;
    }

    /** Seeks to where the start should be and says where; 0 plays from the beginning. */
    protected long getStartPosition() {
        // A position restored by a subclass wins. Otherwise a positive seekPosition is sought to
        // and consumed: after setSeekOnStart(15000), this start seeks to 15000 and the next starts
        // from 0. Zero or negative means the beginning. The cast to int limits positions to about
        // 24 days in milliseconds.
        long restored = restoreCachedPosition();
        if (restored >= 0) {
            return restored;
        }
        if (seekPosition > 0) {
            long position = seekPosition;
            getMediaPlayer().seekTo((int) position);
            seekPosition = -1;
            return position;
        }
        return 0;
    }

    /** Seeks to a position a subclass kept for the item and returns it, or -1 when none. */
    protected long restoreCachedPosition() {
        return -1;
    }

    /** The engine has prepared: seek to the start, then play or wait paused. */
    protected void onPrepared() {
        // Ignores a prepared callback once the state has left preparing, for example after a
        // release reset it to normal.
        if (currentState != STATE_PREPARING) {
            return;
        }
        IAliyunVodPlayer player = getMediaPlayer();
        if (player == null) {
            return;
        }
        // Called for its seek, which must happen before start; the returned position is not used
        // here.
        getStartPosition();
        if (startAfterPrepared) {
            player.start();
            setStateAndUi(STATE_PLAYING);
            fire(EVENT_PREPARED);
        } else {
            // The item waits paused; pressing start then goes through onResumeCheck.
            startAfterPrepared = true;
            setStateAndUi(STATE_PAUSE);
        }
    }

    protected void onCompletion() {
        // Saves the position before the state changes, so the item is kept even when the state
        // listener starts something else.
        savePlayPosition(currentVideoBean);
        setStateAndUi(STATE_COMPLETE);
        fire(EVENT_COMPLETE);
    }

    public void onError(int code, String message) {
        setStateAndUi(STATE_ERROR);
        // The listener gets [this, code, message].
        fire(EVENT_ERROR, code, message);
    }

    public void onVideoSizeChanged(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // The render view re-measures using the new size from getCurrentVideoWidth and
        // getCurrentVideoHeight.
        renderController.requestRenderLayout();
    }

    /** A hook for what the engine reports while playing. */
    public void onPlayingInfo(String message) {
    }

    /** Told by the controller that its engine was released. */
    public void onReleased() {
        // The controller has already dropped its engine, so focus is given up, the position is
        // saved and the render view is removed for the next startPlay to rebuild.
        abandonAudioFocus();
        savePlayPosition(currentVideoBean);
        setStateAndUi(STATE_NORMAL);
        textureViewContainer.removeAllViews();
        fire(EVENT_STOPPED);
    }

    /** Keeps the played position of bean; a subclass stores it. */
    protected void savePlayPosition(ListBean bean) {
        // A null item saves nothing.
        if (bean != null) {
            saveAudioProgress(bean);
        }
    }

    /** Keeps the played position of bean for its audio; a subclass stores it. */
    protected void saveAudioProgress(ListBean bean) {
    }

    /** Keeps the position when playback pauses; a subclass stores it. */
    protected void savePlaybackPosition() {
    }

    public void pauseVideo(boolean byUser) {
        IAliyunVodPlayer player = getMediaPlayer();
        // Only a playing or buffering item pauses; in any other state, or with no engine, nothing
        // happens at all.
        if (player != null && (currentState == STATE_PLAYING || currentState == STATE_BUFFERING)) {
            player.pause();
            // Two save hooks run: the item's position before the state becomes paused, then the
            // playback position after.
            savePlayPosition(currentVideoBean);
            setStateAndUi(STATE_PAUSE);
            savePlaybackPosition();
            // Only user pauses fire EVENT_PAUSE; focus loss, host stop and the timer pause without
            // telling the listener.
            if (byUser) {
                fire(EVENT_PAUSE);
            }
        }
    }

    public void setPaused(boolean byUser) {
        pauseVideo(byUser);
    }

    public void resumeVideo() {
        onResumeCheck();
    }

    /** Resumes a paused item. */
    protected void onResumeCheck() {
        IAliyunVodPlayer player = getMediaPlayer();
        // Resumes only from the paused state and fires no event; onNeedLoginCheck fires
        // EVENT_RESUME itself.
        if (player != null && currentState == STATE_PAUSE) {
            player.start();
            setStateAndUi(STATE_PLAYING);
        }
    }

    public void resumePlayback() {
        resumeVideo();
    }

    /** The next resume is left to the audio; a subclass keeps the mark. */
    public void markAudioResumePending() {
    }

    /** The host screen started: resumes what its stop paused. */
    public void onHostStart() {
        if (pausedByHost) {
            pausedByHost = false;
            resumeVideo();
        }
    }

    /** The host screen stopped: pauses a playing item unless keepPlaying. */
    public void onHostStop(boolean keepPlaying) {
        // A user-paused item isn't in a playing state, so it is not marked and stays paused when
        // the host starts again.
        if (!keepPlaying && (currentState == STATE_PLAYING || currentState == STATE_BUFFERING)) {
            pauseVideo(false);
            pausedByHost = true;
        }
    }

    /** Whether the device offers picture-in-picture. */
    public boolean supportsPip() {
        // The version check comes first, so the feature query only runs on Android 8.0 and later.
        return Build.VERSION.SDK_INT >= 26 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /** Whether the player can go to picture-in-picture now: supported, and an item is playing. */
    public boolean canEnterPip() {
        return supportsPip() && isInPlayingState();
    }

    /** The screen turned: landscape opens the fullscreen copy, portrait closes it. */
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Only a windowed player with no copy showing and an item in progress opens
            // fullscreen; the bars are hidden and the copy's hand-back is requested.
            if (!fullscreenShowing && !ifCurrentIsFullscreen && isInPlayingState()) {
                startWindowFullscreen(activity, true, true, true);
            }
        } else if (fullscreenShowing) {
            exitFullscreen();
        }
    }

    /**
     * The start button: starts an item not playing (and replays a completed one), pauses a playing
     * one, resumes a paused one.
     */
    public void onNeedLoginCheck(boolean withoutLoading) {
        // Covers the initial -1 as well. The start or error event fires before startPlay, while
        // the replay event fires after it. In the preparing state the button does nothing.
        if (currentState == STATE_NORMAL || currentState == STATE_ERROR || currentState < 0) {
            fire(currentState == STATE_ERROR ? EVENT_START_ERROR : EVENT_START_ICON);
            startPlay(withoutLoading);
        } else if (currentState == STATE_COMPLETE) {
            startPlay(withoutLoading);
            fire(EVENT_REPLAY);
        } else if (currentState == STATE_PLAYING || currentState == STATE_BUFFERING) {
            pauseVideo(true);
        } else if (currentState == STATE_PAUSE) {
            resumeVideo();
            fire(EVENT_RESUME);
        }
    }

    public void togglePlay(boolean withoutLoading) {
        onNeedLoginCheck(withoutLoading);
    }

    /** Releases the engine and goes back to the normal state. */
    public void releaseVideo() {
        // Releases the engine only when this view owns it, so releasing an idle view doesn't stop
        // another view's playback. Focus and state are reset regardless.
        if (getController().getPlayerView() == this) {
            release();
        }
        abandonAudioFocus();
        setStateAndUi(STATE_NORMAL);
    }

    public void releasePlayer() {
        releaseVideo();
    }

    public boolean isPlayerCreated() {
        // False when another view owns the engine, even if one exists.
        return getController().getPlayerView() == this && getMediaPlayer() != null;
    }

    public boolean isInPlayingState() {
        // States 1, 2, 3 and 5 count as in progress; -1, 0, 6 and 7 don't.
        return currentState > STATE_NORMAL && currentState != STATE_COMPLETE && currentState != STATE_ERROR;
    }

    public int getCurrentState() {
        return currentState;
    }

    public long getCurrentPositionWhenPlaying() {
        IAliyunVodPlayer player = getMediaPlayer();
        // Returns 0 when the engine belongs to another view, so a view never reports someone
        // else's position.
        if (player == null || getController().getPlayerView() != this) {
            return 0;
        }
        return player.getCurrentPosition();
    }

    public int getDuration() {
        IAliyunVodPlayer player = getMediaPlayer();
        // The engine's duration is cast to int; without an engine the result is 0.
        return player != null ? (int) player.getDuration() : 0;
    }

    public void seekTo(long position) {
        IAliyunVodPlayer player = getMediaPlayer();
        if (player != null) {
            player.seekTo((int) position);
        }
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        // Always stored, and copied by cloneParams; applied to the engine only when this view owns
        // it.
        this.speed = speed;
        if (getController().getPlayerView() == this) {
            getController().setSpeed(speed);
        }
    }

    public void setSmallScreen(boolean smallScreen) {
        this.smallScreen = smallScreen;
    }

    public void setAutoRotate(boolean autoRotate) {
        this.autoRotate = autoRotate;
    }

    public void setReleaseWhenLossAudio(boolean releaseWhenLossAudio) {
        this.releaseWhenLossAudio = releaseWhenLossAudio;
    }

    // ======================== state ========================

    public void setStateAndUi(int state) {
        // Runs even when the state is unchanged, which the fullscreen enter and exit use to redraw
        // the controls for the copied state. Every call fires EVENT_STATE.
        currentState = state;
        onStateChange(state);
        fire(EVENT_STATE);
    }

    /** Shows the state's controls. */
    protected void onStateChange(int state) {
        updateUiForState(state);
    }

    protected abstract void updateUiForState(int state);

    // ======================== timer (time mode) ========================

    public void updateCountdownText(long millis) {
        onTimerTick(millis);
    }

    /**
     * Set when the countdown should stop playback; refreshPlayback consumes it once.
     */
    private boolean timerStopped;

    public void setTimerStopped(boolean timerStopped) {
        this.timerStopped = timerStopped;
    }

    /** After the countdown: stops playback if it said so, then refreshes. */
    public void refreshPlayback() {
        // Cleared before pausing, so a second refresh won't pause again.
        if (timerStopped) {
            timerStopped = false;
            pauseVideo(false);
        }
        onTimerFinished();
    }

    public void onTimerTick(long millis) {
    }

    public void onTimerFinished() {
    }

    // ======================== render ========================

    protected void addTextureView() {
        renderController.createRenderView(context, textureViewContainer, 0, this, this, null, null, null, 0);
    }

    @Override
    public int getCurrentVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getCurrentVideoHeight() {
        return videoHeight;
    }

    @Override
    public void onSurfaceAvailable(Surface surface) {
        // Only the owning view passes surfaces on, so a leftover instance's surface never replaces
        // the engine's display.
        if (getController().getPlayerView() == this) {
            getController().setDisplay(surface);
        }
    }

    @Override
    public void onSurfaceSizeChanged(Surface surface, int width, int height) {
        if (getController().getPlayerView() == this) {
            getController().onSurfaceChanged(surface);
        }
    }

    @Override
    public boolean onSurfaceDestroyed(Surface surface) {
        if (getController().getPlayerView() == this) {
            // Takes the picture off the engine; the controller then holds no surface until a new
            // one is available.
            getController().setDisplay(null);
        }
        return true;
    }

    @Override
    public void onSurfaceUpdated(Surface surface) {
    }

    // ======================== fullscreen ========================

    public boolean isFullScreen() {
        // True only on a fullscreen copy; isFullscreen also counts a windowed player whose copy is
        // showing.
        return ifCurrentIsFullscreen;
    }

    public boolean isCurrentFullscreen() {
        return ifCurrentIsFullscreen;
    }

    public boolean isFullscreen() {
        return ifCurrentIsFullscreen || fullscreenShowing;
    }

    public boolean isInFullscreen() {
        return isFullscreen();
    }

    public boolean isPlayerReady() {
        return isFullscreen();
    }

    /** The player shown now: the fullscreen copy while it shows, else this one. */
    public AliBaseVideoPlayer getCurrentPlayer() {
        // Entering fullscreen moves the player view to the copy, so while one shows, the
        // controller's player view is that copy. A non-null player view is returned even when it
        // is another view.
        BasePlayerController controller = getController();
        if (fullscreenShowing && controller.getPlayerView() != null) {
            return controller.getPlayerView();
        }
        return this;
    }

    /** Copies what the other copy of this player needs to go on where this one stands. */
    protected void cloneParams(AliBaseVideoPlayer from, AliBaseVideoPlayer to) {
        // Copies the item, state, speeds, size and listener. It does not copy the seek positions,
        // pausedByHost, smallScreen or the saved system UI, which stay on each instance. Copying
        // the state lets the target redraw the same controls on its next setStateAndUi.
        to.currentVideoBean = from.currentVideoBean;
        to.videoChanged = from.videoChanged;
        to.speed = from.speed;
        to.startAfterPrepared = from.startAfterPrepared;
        to.autoRotate = from.autoRotate;
        to.releaseWhenLossAudio = from.releaseWhenLossAudio;
        to.videoAllCallBack = from.videoAllCallBack;
        to.videoWidth = from.videoWidth;
        to.videoHeight = from.videoHeight;
        to.currentState = from.currentState;
        to.audioBean = from.audioBean;
        to.audioSpeed = from.audioSpeed;
        copyAudioListener(from, to);
    }

    /** Copies the audio listeners a subclass keeps to the other copy. */
    protected void copyAudioListener(AliBaseVideoPlayer from, AliBaseVideoPlayer to) {
    }

    /**
     * Shows this player's item in a fullscreen copy over the activity's content, landscape, with
     * the bars hidden; returns the copy, or null if the activity can't be had.
     */
    public AliBaseVideoPlayer startWindowFullscreen(Context context, boolean hideActionBar, boolean hideStatusBar, boolean recover) {
        // Without an Activity, this returns null and changes nothing.
        Context activityContext = getActivityContext();
        if (!(activityContext instanceof Activity)) {
            return null;
        }
        Activity activity = (Activity) activityContext;
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // A copy left from an earlier entry is removed, so the content holds at most one view with
        // the full id.
        View old = content.findViewById(getFullId());
        if (old != null) {
            content.removeView(old);
        }
        AliBaseVideoPlayer full;
        try {
            // getConstructor finds only public constructors of the concrete class, so a subclass
            // needs a public (Context, Boolean) constructor for this path.
            full = getClass().getConstructor(Context.class, Boolean.class).newInstance(activity, Boolean.TRUE);
        } catch (NoSuchMethodException e) {
            // a player with no fullscreen constructor is made windowed, then marked fullscreen
            try {
                full = getClass().getConstructor(Context.class).newInstance(activity);
                // Marked after construction, so this copy's init and first state ran as if
                // windowed.
                full.ifCurrentIsFullscreen = true;
            } catch (Exception e2) {
                e2.printStackTrace();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        full.setId(getFullId());
        full.setBackgroundColor(0xFF000000);
        // Saved before any flag changes so that exit can restore the pre-fullscreen flags.
        systemUiBeforeFullscreen = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (hideStatusBar) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        activity.setRequestedOrientation(autoRotate ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        content.addView(full, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs after the copy is constructed and attached, so the copied state overwrites the
        // normal state its constructor set.
        cloneParams(this, full);
        fullscreenShowing = true;
        BasePlayerController controller = getController();
        controller.setFullscreenController(this);
        // The picture moves only if this view owns the engine. The old render view is removed and
        // the copy builds its own, whose new surface reaches the engine through
        // onSurfaceAvailable.
        if (controller.getPlayerView() == this) {
            controller.setPlayerView(full);
            textureViewContainer.removeAllViews();
            full.addTextureView();
        }
        // Redraws the copy's controls for the copied state.
        full.setStateAndUi(full.currentState);
        full.onScreenChanged(false);
        full.fire(EVENT_ENTER_FULL);
        return full;
    }

    public AliBaseVideoPlayer startFullscreen(Context context, boolean hideActionBar, boolean hideStatusBar, boolean recover) {
        return startWindowFullscreen(context, hideActionBar, hideStatusBar, recover);
    }

    public AliBaseVideoPlayer startPlayback(Context context, boolean hideActionBar, boolean hideStatusBar, boolean recover) {
        return startWindowFullscreen(context, hideActionBar, hideStatusBar, recover);
    }

    /** Closes this windowed player's fullscreen copy and takes the picture back. */
    public void exitFullscreen() {
        Context activityContext = getActivityContext();
        if (!(activityContext instanceof Activity)) {
            return;
        }
        ViewGroup content = (ViewGroup) ((Activity) activityContext).findViewById(android.R.id.content);
        View full = content.findViewById(getFullId());
        // Only a copy of the AliVideoPlayer type is restored; if none is found, the screen stays
        // as it is.
        if (full instanceof com.welrovex.danke.widget.alivideo.AliVideoPlayer) {
            restoreNormalView(full, content, (com.welrovex.danke.widget.alivideo.AliVideoPlayer) full);
        }
    }

    /**
     * Takes the place of the fullscreen copy fullView (in content): removes it, takes on its item,
     * state and picture, and turns the screen back to portrait.
     */
    protected void restoreNormalView(View fullView, ViewGroup content, com.welrovex.danke.widget.alivideo.AliVideoPlayer fullPlayer) {
        Activity activity = (Activity) getActivityContext();
        content.removeView(fullView);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(systemUiBeforeFullscreen);
        // Always returns to fixed portrait, whatever orientation was requested before fullscreen.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Takes back whatever changed in fullscreen, such as a pause, the speed or a new item.
        cloneParams(fullPlayer, this);
        fullscreenShowing = false;
        BasePlayerController controller = getController();
        controller.setFullscreenController(null);
        // With smallScreen false, the engine stays attached to the removed copy and no render view
        // is rebuilt here.
        if (smallScreen && controller.getPlayerView() == fullPlayer) {
            controller.setPlayerView(this);
            addTextureView();
        }
        setStateAndUi(currentState);
        onScreenChanged(true);
        fire(EVENT_QUIT_FULL);
    }

    /** The screen turned to portrait (vertical) or to fullscreen landscape. */
    protected void onScreenChanged(boolean vertical) {
    }

    public void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public void setViewShowState(View view, int visibility) {
        setViewVisibility(view, visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending messages are dropped and focus is given up, but the engine is not released here.
        handler.removeCallbacksAndMessages(null);
        abandonAudioFocus();
    }

    private void abandonAudioFocus() {
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(audioFocusListener);
    }
}
