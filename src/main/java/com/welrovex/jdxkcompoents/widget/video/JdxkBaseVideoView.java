/*
 * Implements an abstract FrameLayout video player view that inflates a subclass layout, wires its
 * controls and drives one process-wide JdxkMediaPlayer through the integer states declared below.
 * JdxkMediaManager keeps a stack of listeners, and the view on top (getFirst) is treated as the
 * owner of the shared player, its render view and the player callbacks. Entering fullscreen builds
 * a second instance of the same runtime class on the activity content root and pushes it on that
 * stack; back press removes it, pops it and lets the inline view rebuild its render view. Playback
 * position is saved per url when a view returns to NORMAL and restored in onPrepared. A handler
 * message with what 0 refreshes the seek bar and time labels every 500 ms, while static fields
 * (cover bitmap, fullscreen timestamp, click flag, wifi flag) are shared by all instances.
 */
package com.welrovex.jdxkcompoents.widget.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.CompoentsConfig;
import com.welrovex.jdxkcompoents.HandlerIMPL;
import com.welrovex.jdxkcompoents.JdxkMediaManager;
import com.welrovex.jdxkcompoents.JdxkVideoCacheManager;
import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.SAHandler;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Subclasses supply the layout, which must contain every id looked up in init, and may override
 * the empty wifi, progress, volume and light dialog hooks.
 */
@TargetApi(14)
public abstract class JdxkBaseVideoView extends FrameLayout
        implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener, View.OnClickListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener, HandlerIMPL, JdxkMediaPlayerListener {

    /**
     * 当前的状态
     */
    public int currentState = -1;

    /**
     * Idle state; entering it saves the position and releases the shared player, but only when
     * this view is the top listener.
     */
    public static final int CURRENT_STATE_NORMAL = 0;

    /**
     * Set by prepareVideo; onPrepared starts playback only from this state.
     */
    public static final int CURRENT_STATE_PREPARING = 1;

    /**
     * Playing, paused and buffering are the three states in which the progress timer keeps
     * rescheduling itself.
     */
    public static final int CURRENT_STATE_PLAYING = 2;

    /**
     * Entered on a buffering-start info event; the state before it is kept in backUpBufferState
     * and restored on buffering end.
     */
    public static final int CURRENT_STATE_PLAYING_BUFFERING_START = 3;

    public static final int CURRENT_STATE_PAUSE = 4;

    /**
     * Entering this state stops the timer and pins the seek bar at 100; the start button then
     * prepares the video again.
     */
    public static final int CURRENT_STATE_AUTO_COMPLETE = 5;

    /**
     * Entering this state stops the timer and releases the player if this view is on top; clicking
     * the start button or the render container retries.
     */
    public static final int CURRENT_STATE_ERROR = 6;

    /**
     * 屏幕状态
     */
    public int currentScreen = -1;

    /**
     * Values of currentScreen, chosen by the screenType argument of assembleVideo.
     */
    public static final int SCREEN_WINDOW_NORMAL = 0;

    public static final int SCREEN_WINDOW_FULLSCREEN = 1;

    public static final int FULLSCREEN_ORIENTATION = 4;

    public static final int NORMAL_ORIENTATION = 1;

    public static final boolean SHOWADJUSTLAYOUT = false;

    /**
     * Static, so it applies to every instance; while false, starting an uncached video on a
     * connected non-wifi network calls showWifiDialog instead of preparing.
     */
    protected static boolean wifi_tip_dialog_showed = false;

    /**
     * Millisecond timestamp set when fullscreen is entered or left; release() ignores calls made
     * within FULL_SCREEN_NORMAL_DELAY of it.
     */
    public static long CLICK_QUIT_FULLSCREEN_TIME = 0;

    /**
     * 传入数据
     */

    public String url;

    /**
     * Passed with url to the cache manager, both for isCached and for getProxyUrl.
     */
    public long courseId;

    /**
     * Passed to JdxkMediaPlayer.prepare as the looping flag.
     */
    public boolean looping = false;

    /**
     * Filled only by the header overload of assembleVideo, which clears it first; sent with every
     * prepare.
     */
    public Map<String, String> requestHeader = new HashMap<>();

    /**
     * Extra arguments from assembleVideo, kept so they can be handed on to the fullscreen copy.
     */
    private Object[] objects;

    /**
     * data
     */
    public boolean mChangeVolume;

    /**
     * The three gesture flags are reset on each ACTION_DOWN; a gesture sets at most one of them,
     * because the move check needs all three false.
     */
    public boolean mChangePosition;

    public boolean mChangeLight;

    /**
     * Touch-down point; mDownX also picks volume (right of mScreenWidth / 2) or brightness (left
     * half).
     */
    private float mDownX;

    private float mDownY;


    /**
     * Playback position captured when a horizontal seek gesture starts.
     */
    public long mDownPosition;

    /**
     * Music stream volume captured when a vertical gesture on the right half starts.
     */
    private int mGestureDownVolume;

    /**
     * Seek target in ms previewed while dragging: progress 25 with a 200000 ms duration gives
     * 50000.
     */
    public long mSeekTimePosition;

    /**
     * Position restored in onPrepared; -1 means nothing to restore and is written back after the
     * seek.
     */
    private long seekToInAdvance = -1;

    /**
     * Used both as the progress tick period and as the guard window in release(), in milliseconds.
     */
    private final static int FULL_SCREEN_NORMAL_DELAY = 500;

    /**
     * view
     */
    public ViewGroup RenderViewContainer;

    /**
     * Toggles play and pause; autoPause drives it through performClick.
     */
    public TextView startButton;

    public TextView currentTimeTextView;

    public TextView totalTimeTextView;

    public ViewGroup topContainer;

    public ViewGroup bottomContainer;

    public ImageView fullscreenButton;

    /**
     * Works on a 0 to 100 percent scale; secondary progress shows the buffered percent.
     */
    public SeekBar seekBar;

    /**
     * Shows tempCoverBitmap over the render view while playback is paused or moves between views;
     * hidden again on a texture frame update.
     */
    public JdxkCacheImageView cacheImageView;

    public ProgressBar mProgressBar;

    /**
     * While true, setProgressAndTime leaves the primary seek bar progress untouched.
     */
    private boolean mTouchingProgressBar;

    /**
     * Runs on the main looper; message 0 is the progress tick, delivered to handleMessage through
     * HandlerIMPL.
     */
    public SAHandler.SafeHandler mHandler;

    private AudioManager mAudioManager;

    /**
     * Screen size read once in init; only the width is used, to split the surface into volume and
     * brightness halves.
     */
    private int mScreenWidth;

    private int mScreenHeight;

    /**
     * Set when the texture size changes so the next onSurfaceTextureUpdated is consumed without
     * touching the cover.
     */
    private boolean textureSizeChanged;


    /**
     * state
     */

    private float defaultscreenBrightness;


    /**
     * Window brightness captured when a brightness gesture starts, clamped to the range 0.01 to 1.
     */
    private float mGestureDownLight;


    /**
     * Static, so the normal view and its fullscreen copy share it; written by obtainCache, shown
     * by refreshCache and cleared by clearCacheImage.
     */
    protected static Bitmap tempCoverBitmap;


    /**
     * Each constructor calls init, so getLayoutId runs during super construction, before subclass
     * field initializers; it must not rely on subclass instance fields.
     */
    public JdxkBaseVideoView(Context context) {
        super(context);
        init(context);
    }


    public JdxkBaseVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public JdxkBaseVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    /**
     * Four-argument FrameLayout constructor, available from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public JdxkBaseVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }


    /**
     * Layout inflated into this view by init.
     */
    public abstract int getLayoutId();


    /**
     * Affects every view: listeners are completed first, then the shared player is released and
     * the cache manager shut down.
     */
    public static void releaseAllVideos() {
        JdxkMediaManager.getInstance().completeAll();
        JdxkMediaPlayer.getInstance().releaseMediaPlayer();
        JdxkVideoCacheManager.getInstance().shutDown();

    }


    /**
     * False for an empty list, otherwise true only if this view's current url is in the list.
     */
    public boolean isInAlbum(ArrayList<String> mList) {
        return EmptyUtils.isNotEmpty(mList) && mList.contains(url);
    }


    /**
     * True for states 1 to 6; false for the initial -1 and for NORMAL.
     */
    public boolean isCanReleaseState() {
        return currentState >= 0 && currentState != CURRENT_STATE_NORMAL;
    }


    /**
     * Routes back to the top listener, which is the fullscreen copy while one is shown; false when
     * the stack is empty.
     */
    public static boolean backPress() {
        if (JdxkMediaManager.getInstance().getFirst() != null) {
            return JdxkMediaManager.getInstance().getFirst().onBackPress();
        }
        return false;
    }


    /**
     * Static so the same instance is passed to requestAudioFocus and abandonAudioFocus; permanent
     * loss releases everything, transient loss pauses, gain and ducking do nothing.
     */
    public static AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            releaseAllVideos();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            autoPause();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            break;
                    }
                }
            };


    /**
     * ISTOUCHCLICK is cleared before the simulated click so the next texture update keeps the
     * paused cover visible; a view still preparing is released instead, and other states are left
     * alone.
     */
    public static void autoPause() {
        if (JdxkVideoCacheManager.currentVideoView != null) {
            if (JdxkVideoCacheManager.currentVideoView.currentState == CURRENT_STATE_PLAYING) {
                ISTOUCHCLICK = false;
                JdxkVideoCacheManager.currentVideoView.startButton.performClick();
            } else if (JdxkVideoCacheManager.currentVideoView.currentState == JdxkBaseVideoView.CURRENT_STATE_PREPARING) {
                releaseAllVideos();
            }
        }
    }


    /**
     * Control lookups depend on the inflate call made first; the context must resolve to an
     * activity through Util.getActivity for the brightness read.
     */
    public void init(Context context) {
        View.inflate(context, getLayoutId(), this);
        startButton = (TextView) findViewById(R.id.start);
        fullscreenButton = (ImageView) findViewById(R.id.fullscreen);
        seekBar = (SeekBar) findViewById(R.id.progress);
        currentTimeTextView = (TextView) findViewById(R.id.current);
        totalTimeTextView = (TextView) findViewById(R.id.total);
        RenderViewContainer = (ViewGroup) findViewById(R.id.surface_container);
        topContainer = (ViewGroup) findViewById(R.id.layout_top);
        bottomContainer = (ViewGroup) findViewById(R.id.layout_bottom);
        cacheImageView = (JdxkCacheImageView) findViewById(R.id.cache);
        mProgressBar = (ProgressBar) findViewById(R.id.loading);

        startButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setOnTouchListener(this);
        RenderViewContainer.setOnClickListener(this);
        RenderViewContainer.setOnTouchListener(this);
        // Index 0 of the returned pair is the width and index 1 the height.
        mScreenWidth = Util.getScreenWidthAndSizeInPx()[0];
        mScreenHeight = Util.getScreenWidthAndSizeInPx()[1];
        mAudioManager = (AudioManager) CompoentsConfig.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Restored to the window when fullscreen is left in onBackPress.
        defaultscreenBrightness = Util.getActivity(getContext()).getWindow().getAttributes().screenBrightness;

        mHandler = new SAHandler.SafeHandler(Looper.getMainLooper(), this);

    }


    /**
     * Returns false without changes when the same non-empty url is already bound, so rebinding
     * does not reset playback; otherwise stores the data and moves to NORMAL, which releases the
     * player if this view is then the top listener.
     */
    public boolean assembleVideo(String url, int screenType, Object... objects) {
        if (!TextUtils.isEmpty(this.url) && TextUtils.equals(this.url, url)) {
            return false;
        }
        JdxkMediaManager.getInstance().updateAndPushListener(this);
       this.url = url;
        this.objects = objects;
        this.currentScreen = screenType;
        setUiWitStateAndScreen(CURRENT_STATE_NORMAL);
        return true;
    }


    /**
     * Headers are replaced only when the url actually changed; a null or empty map leaves
     * requestHeader empty.
     */
    public boolean assembleVideo(String url, int screenType, Map<String, String> header, Object... objects) {
        if (assembleVideo(url, screenType, objects)) {
            requestHeader.clear();
            if (header != null && header.size() > 0) {
                requestHeader.putAll(header);
            }
            return true;
        }
        return false;
    }


    @Override
    public void onPrepared() {
        // Late or duplicate prepared callbacks are ignored once the view has left PREPARING.
        if (currentState != CURRENT_STATE_PREPARING) return;

        // 记录当前播放的视图
        JdxkVideoCacheManager.currentVideoView = this;

        // Restores the position saved under this url's key, if any, before starting.
        seekToInAdvance = JdxkVideoCacheManager.getInstance().getCachePos(getCachePosKeyName());
        if (seekToInAdvance != -1) {
            JdxkMediaPlayer.getInstance().mediaPlayer.seekTo(seekToInAdvance);
            seekToInAdvance = -1;
        }

        JdxkMediaPlayer.getInstance().mediaPlayer.start();
        startProgressTimer();
        setUiWitStateAndScreen(CURRENT_STATE_PLAYING);
    }


    /**
     * Order matters: NORMAL is set first so the position is saved and the player released, then
     * render views, shared size, buffer and rotation values, audio focus, keep-screen-on, the
     * fullscreen copy, orientation and the cover are cleared.
     */
    @Override
    public void onRelease() {
        setUiWitStateAndScreen(CURRENT_STATE_NORMAL);
        if (RenderViewContainer.getChildCount() > 0) {
            RenderViewContainer.removeAllViews();
        }
        JdxkMediaPlayer.getInstance().currentVideoWidth = 0;
        JdxkMediaPlayer.getInstance().currentVideoHeight = 0;
        JdxkMediaPlayer.getInstance().bufferPercent = 0;
        JdxkMediaPlayer.getInstance().videoRotation = 0;

        AudioManager mAudioManager =
                (AudioManager) CompoentsConfig.getContext().getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
        Util.getActivity(getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        clearFullscreenLayout();

        Util.getActivity(getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        clearCacheImage();
    }


    /**
     * Removes the fullscreen copy, found by its fullscreen_id on the content root, and drops the
     * fullscreen window flag.
     */
    private void clearFullscreenLayout() {
        ViewGroup vp =
                (ViewGroup) (Util.getActivity(getContext())).findViewById(Window.ID_ANDROID_CONTENT);
        View old = vp.findViewById(R.id.fullscreen_id);
        if (old != null) {
            vp.removeView(old);
        }

        Util.getActivity(getContext()).getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    /**
     * Removing the saved position makes the next play start from the beginning; the listener is
     * then popped and the rest completed.
     */
    @Override
    public void onAutoCompletion() {
        dismissVolumeDialog();
        dismissProgressDialog();
        dismissLightDialog();
        setUiWitStateAndScreen(CURRENT_STATE_AUTO_COMPLETE);
        JdxkVideoCacheManager.getInstance().removeCachePos(getCachePosKeyName());
        JdxkMediaManager.getInstance().popListener();
        JdxkMediaManager.getInstance().completeAll();
    }


    @Override
    public void onBufferingUpdate(int percent) {
        // Buffer percent is stored on the shared player so the progress tick can read it; ignored
        // while NORMAL or PREPARING.
        if (currentState != CURRENT_STATE_NORMAL && currentState != CURRENT_STATE_PREPARING) {
            JdxkMediaPlayer.getInstance().bufferPercent = percent;
            setTextAndProgress(percent);
        }
    }


    @Override
    public void onError(int what, int extra) {
        // Codes 38 and -38 leave the state as it is; any other code moves to ERROR.
        if (what != 38 && what != -38) {//-38和38不处理
            setUiWitStateAndScreen(CURRENT_STATE_ERROR);
        }
    }


    @Override
    public void onInfo(int what, int extra) {
        // Buffering end restores the saved state once and resets it to -1, so a repeated end event
        // does nothing.
        if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
            JdxkMediaPlayer.getInstance().backUpBufferState = currentState;
            setUiWitStateAndScreen(CURRENT_STATE_PLAYING_BUFFERING_START);
        } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
            if (JdxkMediaPlayer.getInstance().backUpBufferState != -1) {
                setUiWitStateAndScreen(JdxkMediaPlayer.getInstance().backUpBufferState);
                JdxkMediaPlayer.getInstance().backUpBufferState = -1;
            }
        } else if (what == IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED) {
            // Rotation is stored on the shared player so render views built later in addRenderView
            // start with it.
            JdxkMediaPlayer.getInstance().videoRotation = extra;
            JdxkMediaPlayer.getInstance().renderView.onSetRotation(extra);
            cacheImageView.setRotation(JdxkMediaPlayer.getInstance().videoRotation);
        }
    }


    @Override
    public void onSeekComplete(IMediaPlayer mp) {

    }


    @Override
    public void onVideoSizeChanged() {
        // Render view and cover get the same size so the cover bitmap lines up with the video.
        JdxkMediaPlayer.getInstance().renderView.onSetVideoSize(JdxkMediaPlayer.getInstance().getVideoSize());
        cacheImageView.setVideoSize(JdxkMediaPlayer.getInstance().getVideoSize());
    }


    @Override
    public boolean onBackPress() {
        // The current frame is captured before anything is torn down; orientation is forced to
        // portrait even when not fullscreen.
        obtainCache();
        Util.getActivity(getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (currentScreen == SCREEN_WINDOW_FULLSCREEN) {
            ViewGroup vp = (ViewGroup) (Util.getActivity(getContext())).findViewById(Window.ID_ANDROID_CONTENT);

            // Only the fullscreen copy runs this branch: it removes itself, hands its state to the
            // inline view through lastState, pops itself, and the view now on top rebuilds its
            // render view.
            vp.removeView(this);

            JdxkMediaPlayer.getInstance().lastState = currentState;
            JdxkMediaManager.getInstance().popListener();
            JdxkMediaManager.getInstance().getFirst().onInnerBackPress();
            CLICK_QUIT_FULLSCREEN_TIME = System.currentTimeMillis();

            // Shows the captured frame on the view now on top while its new surface comes up.
            refreshCache();

            WindowManager.LayoutParams lp = Util.getActivity(getContext()).getWindow().getAttributes();
            lp.screenBrightness = defaultscreenBrightness;
            Util.getActivity(getContext()).getWindow().setAttributes(lp);
            return true;
        }
        // False in normal screen so the caller handles the back press itself.
        return false;
    }


    @Override
    public void onInnerBackPress() {
        // Takes the state the fullscreen copy had and creates a fresh render view, since the old
        // one belonged to the copy.
        setUiWitStateAndScreen(JdxkMediaPlayer.getInstance().lastState);
        addRenderView();
        JdxkVideoCacheManager.currentVideoView = this;
        Util.getActivity(getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    @Override
    public int getScreenType() {
        return currentScreen;
    }


    @Override
    public String getUrl() {
        return url;
    }


    @Override
    public int getState() {
        return currentState;
    }


    /**
     * The state is stored before the side effects, so code called from here sees the new value.
     */
    public void setUiWitStateAndScreen(int state) {
        currentState = state;
        switch (currentState) {
            case CURRENT_STATE_NORMAL:
                // Only the top listener owns the shared player, so other views reaching NORMAL
                // leave it alone.
                if (isCurrentMediaListener()) {
                    JdxkVideoCacheManager.getInstance()
                            .addCachePos(getCachePosKeyName(), JdxkMediaPlayer.getInstance().mediaPlayer.getCurrentPosition());
                    JdxkVideoCacheManager.currentVideoView = null;
                    JdxkMediaPlayer.getInstance().renderView = null;
                    cancelProgressTimer();
                    JdxkMediaPlayer.getInstance().releaseMediaPlayer();
                }
                break;
            case CURRENT_STATE_PREPARING:
                resetProgressAndTime();
                break;
            case CURRENT_STATE_PLAYING:
            case CURRENT_STATE_PAUSE:
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                startProgressTimer();
                break;
            case CURRENT_STATE_ERROR:
                cancelProgressTimer();
                if (isCurrentMediaListener()) {
                    JdxkMediaPlayer.getInstance().releaseMediaPlayer();
                }
                break;
            case CURRENT_STATE_AUTO_COMPLETE:
                cancelProgressTimer();
                // Marks completion by filling the bar and copying the total time into the current
                // time label.
                seekBar.setProgress(100);
                currentTimeTextView.setText(totalTimeTextView.getText());
                break;
        }

    }


    public boolean isCurrentMediaListener() {
        // Reference comparison: true only when this exact instance is on top of the listener
        // stack.
        return JdxkMediaManager.getInstance().getFirst() != null &&
                JdxkMediaManager.getInstance().getFirst() == this;
    }


    /**
     * *****************************************定时器事件*****************************************
     */

    public void cancelProgressTimer() {
        // Drops any pending tick so the loop stops.
        mHandler.removeMessages(0);
    }


    public void startProgressTimer() {
        // Cancelling first keeps a single tick chain; an immediate tick is then sent.
        cancelProgressTimer();
        mHandler.sendEmptyMessage(0);

    }


    /**
     * *****************************************UI显示和隐藏*****************************************
     */

    public void resetProgressAndTime() {
        // Called on entering PREPARING so labels and bars start at zero.
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        currentTimeTextView.setText(Util.stringForTime(0));
        totalTimeTextView.setText(Util.stringForTime(0));
    }


    public void setTextAndProgress(int secProgress) {
        // Skipped while the duration is 0, such as before it is known or when getDuration fails;
        // position 30000 of 120000 ms gives progress 25.
        long position = getCurrentPositionWhenPlaying();
        long duration = getDuration();
        if (duration != 0) {
            long progress = position * 100 / (duration == 0 ? 1 : duration);
            setProgressAndTime(progress, secProgress, position, duration);
        }
    }


    public void setProgressAndTime(long progress, int secProgress, long currentTime, long totalTime) {
        // Zero progress and zero current time are not written, so those values keep what was shown
        // before; the total label is always updated.
        if (!mTouchingProgressBar && currentTime >= 0 && totalTime >= 0 && progress != 0) {
            seekBar.setProgress((int) progress);
        }
        // Buffer above 95, or a fully cached video, is shown as 100: 97 becomes 100.
        if (secProgress > 95 || JdxkVideoCacheManager.getInstance().isCached(url, courseId))
            secProgress = 100;
        if (secProgress != 0) {
            seekBar.setSecondaryProgress(secProgress);
        }
        if (currentTime != 0) {
            currentTimeTextView.setText(Util.stringForTime(currentTime));
        }
        totalTimeTextView.setText(Util.stringForTime(totalTime));
    }


    /**
     * Key is "jdxk_video_" followed by the url, so every view with the same url shares one saved
     * position.
     */
    private String getCachePosKeyName() {
        StringBuffer keyNameSb = new StringBuffer();
        keyNameSb.append("jdxk_video").append("_").append(url);
        return keyNameSb.toString();
    }


    public long getCurrentPositionWhenPlaying() {
        // Returns 0 outside the playing, paused and buffering states, and when the player throws
        // IllegalStateException.
        long position = 0;
        if (currentState == CURRENT_STATE_PLAYING
                || currentState == CURRENT_STATE_PAUSE
                || currentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
            try {
                position = JdxkMediaPlayer.getInstance().mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return 0;
            }
        }
        return position;
    }


    public long getDuration() {
        try {
            // Returns 0 when the player throws IllegalStateException, which setTextAndProgress
            // treats as unknown.
            long duration = JdxkMediaPlayer.getInstance().mediaPlayer.getDuration();
            return duration;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return 0;
        }
    }


    /**
     * *****************************************封面和全屏*****************************************
     */


    @Override
    public void handleMessage(Message message) {
        // The tick reschedules itself only in the playing, paused or buffering states, so any
        // other state ends the loop after at most one more tick.
        if (message.what == 0) {
            if (currentState == CURRENT_STATE_PLAYING ||
                    currentState == CURRENT_STATE_PAUSE ||
                    currentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
                setTextAndProgress(JdxkMediaPlayer.getInstance().bufferPercent);
                mHandler.sendEmptyMessageDelayed(0, FULL_SCREEN_NORMAL_DELAY);
            }
        }
    }


    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {

        int i = v.getId();
        // Start ids: an empty url does nothing; NORMAL or ERROR prepare, after the wifi check;
        // PLAYING pauses; PAUSE resumes; AUTO_COMPLETE prepares again; PREPARING and buffering
        // ignore the click. Every exit reports the click to SensorsDataAutoTrackHelper.
        if (i == R.id.start || i == R.id.small_start || i == R.id.rl_start_cover || i == R.id.tv_smallstart_cover) {
            if (TextUtils.isEmpty(url)) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }

            if (currentState == CURRENT_STATE_NORMAL || currentState == CURRENT_STATE_ERROR) {
                // The wifi hook runs only for an uncached video on a connected network that is not
                // wifi, and only while the static flag is false.
                if (!JdxkVideoCacheManager.getInstance().isCached(url, courseId)
                        && Util.isNetworkConnected(getContext())
                        && Util.getCurrentNetType(getContext()) != ConnectivityManager.TYPE_WIFI
                        && !wifi_tip_dialog_showed) {
                    showWifiDialog();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    return;
                }
                prepareVideo();
            } else if (currentState == CURRENT_STATE_PLAYING) {
                // The frame is captured before pausing and shown as the cover, keeping the paused
                // image visible.
                obtainCache();

                JdxkMediaPlayer.getInstance().mediaPlayer.pause();
                setUiWitStateAndScreen(CURRENT_STATE_PAUSE);
                refreshCache();

            } else if (currentState == CURRENT_STATE_PAUSE) {
                JdxkMediaPlayer.getInstance().mediaPlayer.start();
                setUiWitStateAndScreen(CURRENT_STATE_PLAYING);
            } else if (currentState == CURRENT_STATE_AUTO_COMPLETE) {
                prepareVideo();
            }
        } else if (i == R.id.fullscreen || i == R.id.tv_fullscreen_cover) {
            // Fullscreen is not toggled after completion.
            if (currentState == CURRENT_STATE_AUTO_COMPLETE) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }
            if (currentScreen == SCREEN_WINDOW_FULLSCREEN) {
                //quit fullscreen
                backPress();
            } else {
                startWindowFullscreen();
            }
        } else if (i == R.id.surface_container) {
            // A tap on the render area only retries after an error; the same view also feeds
            // onTouch.
            if (currentState == CURRENT_STATE_ERROR) {
                prepareVideo();
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }


    private void startWindowFullscreen() {
        // Captures the frame and stamps the time first, so release() calls in the next 500 ms are
        // ignored and the cover can be shown afterwards.
        obtainCache();

        CLICK_QUIT_FULLSCREEN_TIME=System.currentTimeMillis();
        Util.getActivity(getContext()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Util.getActivity(getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        ViewGroup vp = (ViewGroup) (Util.getActivity(getContext())).findViewById(Window.ID_ANDROID_CONTENT);
        View old = vp.findViewById(R.id.fullscreen_id);
        if (old != null) {
            vp.removeView(old);
        }


        // Clears this view's render container because the copy builds its own render view and
        // becomes the shared renderView.
        if (RenderViewContainer.getChildCount() > 0) {
            RenderViewContainer.removeAllViews();
        }
        try {
            // Needs a public (Context) constructor on the runtime subclass; any failure is only
            // printed, and refreshCache still runs.
            Constructor<JdxkBaseVideoView> constructor =
                    (Constructor<JdxkBaseVideoView>) JdxkBaseVideoView.this.getClass().getConstructor(Context.class);
            JdxkBaseVideoView jcVdeo = (JdxkBaseVideoView) constructor.newInstance(getContext());
            jcVdeo.setId(R.id.fullscreen_id);
            LayoutParams lp =
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            vp.addView(jcVdeo, lp);
            // The new copy takes this view's url, extra objects and current state, then creates
            // its own render view.
            jcVdeo.assembleVideo(url, JdxkBaseVideoView.SCREEN_WINDOW_FULLSCREEN, objects);
            jcVdeo.setUiWitStateAndScreen(currentState);
            jcVdeo.addRenderView();

            // Pushing the copy makes it the top listener, so player callbacks and back presses go
            // to it until it is popped.
            JdxkMediaManager.getInstance().pushListener(jcVdeo);
            JdxkVideoCacheManager.currentVideoView = jcVdeo;

        } catch (Exception e) {
            e.printStackTrace();
        }

        refreshCache();
    }


    public void prepareVideo() {
        // Completing every other listener and pushing this view makes it the sole owner of the
        // player before prepare.
        JdxkMediaManager.getInstance().completeAll();
        JdxkMediaManager.getInstance().pushListener(this);
        // The render view is added before prepare so its surface can be handed to the player.
        addRenderView();

        AudioManager mAudioManager =
                (AudioManager) CompoentsConfig.getContext().getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.requestAudioFocus(onAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        Util.getActivity(getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Plays through the cache manager's proxy url for this url and course, with requestHeader
        // and looping.
        JdxkMediaPlayer.getInstance().prepare(JdxkVideoCacheManager.getInstance().getProxyUrl(url, courseId), requestHeader, looping);
        // PREPARING is set after prepare() is called and resets the progress display; onPrepared
        // acts only in this state.
        setUiWitStateAndScreen(CURRENT_STATE_PREPARING);
    }


    private void obtainCache() {
        Point point = JdxkMediaPlayer.getInstance().getVideoSize();
        RenderViewIMP renderViewIMP = JdxkMediaPlayer.getInstance().renderView;
        // Keeps the previous bitmap when there is no size, no render view or no frame returned.
        if (point != null && renderViewIMP != null) {
            Bitmap cacheBitmap;
            cacheBitmap = renderViewIMP.onGetBitmap(point.x, point.y);
            if (cacheBitmap != null) {
                tempCoverBitmap = cacheBitmap;
            }
        }
    }


    public void refreshCache() {
        if (tempCoverBitmap != null) {
            // Shows the shared bitmap on the current top listener, and only when it is a
            // JdxkVideoView.
            JdxkMediaPlayerListener mediaPlayerListener = JdxkMediaManager.getInstance().getFirst();
            if (mediaPlayerListener instanceof JdxkVideoView) {
                ((JdxkVideoView) mediaPlayerListener).cacheImageView.setVisibility(View.VISIBLE);
                ((JdxkVideoView) mediaPlayerListener).cacheImageView.setImageBitmap(tempCoverBitmap);
            }
        }
    }


    public void clearCacheImage() {
        // Clearing the static bitmap affects every instance, not only this one.
        tempCoverBitmap = null;
        cacheImageView.setImageBitmap(null);
    }


    public void release() {
        // Acts only when the player's data source is this url and more than 500 ms have passed
        // since fullscreen was entered or left: quitting at 1000 and releasing at 1300 gives 300,
        // which is ignored.
        if (url.equals(JdxkMediaPlayer.getInstance().mediaPlayer.getDataSource()) && (System.currentTimeMillis() - CLICK_QUIT_FULLSCREEN_TIME) > FULL_SCREEN_NORMAL_DELAY) {
            //退出全屏的动作，不需要暂停视频
            if (JdxkMediaManager.getInstance().getFirst() != null && (JdxkMediaManager.getInstance().getFirst()).getScreenType() != SCREEN_WINDOW_FULLSCREEN) {
                releaseAllVideos();
            }
        }
    }


    //********************************************mediaInterface*************************************//


    public void addRenderView() {
        // Replaces any existing render view; the new one becomes the shared renderView and reports
        // its surface events to this view.
        if (RenderViewContainer.getChildCount() > 0) {
            RenderViewContainer.removeAllViews();
        }

        JdxkMediaPlayer.getInstance().renderView = null;
        // Below API 14 a SurfaceView is used with holder callbacks, otherwise a TextureView with a
        // texture listener.
        if (Build.VERSION.SDK_INT < 14) {
            JdxkMediaPlayer.getInstance().renderView = new JdxkSurfaceView(getContext());
            JdxkMediaPlayer.getInstance().renderView.onSetVideoSize(JdxkMediaPlayer.getInstance().getVideoSize());
            JdxkMediaPlayer.getInstance().renderView.onSetRotation(JdxkMediaPlayer.getInstance().videoRotation);
            if (JdxkMediaPlayer.getInstance().renderView instanceof SurfaceView) {
                ((SurfaceView) JdxkMediaPlayer.getInstance().renderView).getHolder().addCallback(this);
            }
        } else {
            JdxkMediaPlayer.getInstance().renderView = new JdxkTextureView(getContext());
            JdxkMediaPlayer.getInstance().renderView.onSetVideoSize(JdxkMediaPlayer.getInstance().getVideoSize());
            JdxkMediaPlayer.getInstance().renderView.onSetRotation(JdxkMediaPlayer.getInstance().videoRotation);
            if (JdxkMediaPlayer.getInstance().renderView instanceof TextureView) {
                ((TextureView) JdxkMediaPlayer.getInstance().renderView).setSurfaceTextureListener(this);
            }
        }

        LayoutParams layoutParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                        Gravity.CENTER);
        // Centered at full size; the cover is then given the same video size and rotation.
        RenderViewContainer.addView((View) JdxkMediaPlayer.getInstance().renderView, layoutParams);
        cacheImageView.setVideoSize(JdxkMediaPlayer.getInstance().getVideoSize());
        cacheImageView.setRotation(JdxkMediaPlayer.getInstance().videoRotation);
    }


    /**
     * ****************************** 进度控制 *********************************
     */

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // The time preview changes only in PLAYING or PAUSE and only for user drags; the seek
        // itself happens in onStopTrackingTouch.
        if (currentState != CURRENT_STATE_PLAYING &&
                currentState != CURRENT_STATE_PAUSE) return;

        if (fromUser) {
            long duration = getDuration();
            // Clamped to the duration in case the computed value exceeds it.
            mSeekTimePosition = progress * duration / 100;
            if (mSeekTimePosition > duration) {
                mSeekTimePosition = duration;
            }
            String seekTime = Util.stringForTime(mSeekTimePosition);
            currentTimeTextView.setText(seekTime);
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        // Stops the timer so ticks do not overwrite the bar while it is dragged.
        cancelProgressTimer();
    }


    @Override
    @SensorsDataInstrumented
    public void onStopTrackingTouch(SeekBar seekBar) {
        // After completion the bar snaps back to 100 and no seek is made.
        if (currentState == CURRENT_STATE_AUTO_COMPLETE) {
            seekBar.setProgress(100);
            currentTimeTextView.setText(totalTimeTextView.getText());
        }
        if (!(currentState == CURRENT_STATE_PLAYING ||
                currentState == CURRENT_STATE_PAUSE)) {
            SensorsDataAutoTrackHelper.trackViewOnClick(seekBar);
            return;
        }

        // The int progress is widened to long by the multiplication: 40 percent of 300000 ms seeks
        // to 120000.
        long time = seekBar.getProgress() * getDuration() / 100;
        JdxkMediaPlayer.getInstance().mediaPlayer.seekTo(time);

        // Restarts the timer stopped in onStartTrackingTouch.
        startProgressTimer();
        SensorsDataAutoTrackHelper.trackViewOnClick(seekBar);
    }


    //**************************************touch circle***********************************************

    public static final int THRESHOLD = 80;

    /**
     * 是否已点击
     */
    public static boolean ISTOUCHCLICK = true;


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the render container is handled; returning false lets the click listener still
        // fire.
        int id = v.getId();
        float x = event.getX();
        float y = event.getY();

        if (id == R.id.surface_container) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = x;
                    mDownY = y;
                    mChangeVolume = false;
                    mChangePosition = false;
                    mChangeLight = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = x - mDownX;
                    float deltaY = y - mDownY;
                    float absDeltaX = Math.abs(deltaX);
                    float absDeltaY = Math.abs(deltaY);
                    // Gestures apply only in fullscreen with the display at 90 or 270 degrees,
                    // once per gesture, after more than 80 units of movement on either axis.
                    if (currentScreen == SCREEN_WINDOW_FULLSCREEN) {
                        if ((Util.getActivity(getContext()).getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90 ||
                                Util.getActivity(getContext()).getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) &&
                                (!mChangePosition && !mChangeVolume && !mChangeLight)
                                && (absDeltaX > THRESHOLD || absDeltaY > THRESHOLD)) {
                            cancelProgressTimer();
                            // A horizontal move of at least 80 selects seeking, except in ERROR;
                            // otherwise the side of the touch-down point decides: x 700 with width
                            // 1080 is past 540, so volume.
                            if (absDeltaX >= THRESHOLD) {
                                if (currentState != CURRENT_STATE_ERROR) {
                                    mChangePosition = true;
                                    mDownPosition = getCurrentPositionWhenPlaying();
                                }
                            } else {
                                if (mDownX > mScreenWidth / 2) {
                                    mChangeVolume = true;
                                    mGestureDownVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                } else {
                                    mChangeLight = true;
                                    mGestureDownLight = Util.getActivity(getContext()).getWindow().getAttributes().screenBrightness;
                                    // Window brightness can be -1 (no override), which is raised
                                    // to 0.01 here.
                                    if (mGestureDownLight > 1) {
                                        mGestureDownLight = 1;
                                    } else if (mGestureDownLight < 0.01f) {
                                        mGestureDownLight = 0.01f;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Gesture dialogs close on release and the timer, stopped when a gesture
                    // began, restarts.
                    dismissProgressDialog();
                    dismissVolumeDialog();
                    dismissLightDialog();

                    startProgressTimer();
                    break;
            }
        }
        return false;
    }


    /**
     * Called instead of prepareVideo on a non-wifi network; the base does nothing, so that start
     * click has no effect unless overridden.
     */
    public void showWifiDialog() {
    }


    public void showProgressDialog(float deltaX, String seekTime, long seekTimePosition, String totalTime,
                                   long totalTimeDuration) {

    }


    /**
     * Called on touch release and on completion; the base version does nothing.
     */
    public void dismissProgressDialog() {

    }


    public void showVolumeDialog(float deltaY, int volumePercent) {

    }


    public void dismissVolumeDialog() {

    }


    public void showLightDialog(float deltaY, int lightProgress) {

    }


    public void dismissLightDialog() {

    }


    /**
     * *****************************现在播放页面的一些设置*********************************
     */

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Fills the new surface with black before handing its holder to the player.
        Canvas canvas = holder.lockCanvas();
        canvas.drawColor(Color.BLACK);
        holder.unlockCanvasAndPost(canvas);
        JdxkMediaPlayer.getInstance().setDisplay(holder);
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Unregisters this view and detaches the player from the destroyed surface.
        if (this != null)
            holder.removeCallback(this);
        JdxkMediaPlayer.getInstance().setDisplay(null);
    }


    @Override
    @TargetApi(14)
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Wraps the texture in a Surface because the player takes a Surface rather than the
        // texture.
        Surface s = new Surface(surface);
        JdxkMediaPlayer.getInstance().setDisplay(s);
    }


    @Override
    @TargetApi(14)
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Marks the next frame update as a resize to be consumed.
        textureSizeChanged = true;
    }


    @Override
    @TargetApi(14)
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true tells TextureView the texture is done with; it is released here and the
        // player detached.
        surface.release();
        JdxkMediaPlayer.getInstance().setDisplay(null);
        return true;
    }


    @Override
    @TargetApi(14)
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Normally hides the cover on a new frame, but not after autoPause cleared ISTOUCHCLICK;
        // the flag is reset either way and the render view is told a frame arrived.
        if (!textureSizeChanged) {
            if (ISTOUCHCLICK) {
                cacheImageView.setVisibility(View.INVISIBLE);
            }
            ISTOUCHCLICK = true;
            if (JdxkMediaPlayer.getInstance().renderView != null) {
                JdxkMediaPlayer.getInstance().renderView.onSetHaveUpdated();
            }
        } else {
            textureSizeChanged = false;
        }
    }


}
