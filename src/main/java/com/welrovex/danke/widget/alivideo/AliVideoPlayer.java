/*
 * Drives the player's on-screen controls from the playback state kept by AliBaseVideoPlayer. init
 * inflates the subclass's layout, looks up the views (any of which may be null), and wires clicks,
 * the seek bar and a touch listener on the picture. Every state change goes through
 * updateUiForState, which clears both handler timers, applies that state's visibility, then
 * restarts progress polling for playing, buffering and pause, and the auto-hide timer for playing
 * only. A drag on the picture is classified once per gesture and commits a seek only on release;
 * the seek bar commits on let-go, and both report through fire events.
 */
package com.welrovex.danke.widget.alivideo;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.widget.alivideo.base.AliBaseVideoPlayer;
import com.welrovex.danke.widget.alivideo.listener.LockClickListener;
import com.welrovex.danke.widget.alivideo.listener.VideoProgressListener;

import java.util.Locale;

/**
 * The player's controls over AliBaseVideoPlayer: the layout's top bar (back, title), bottom bar
 * (start, times, seek bar, fullscreen), thin bottom progress bar, loading view and thumbnail. The
 * controls follow the state and hide a while after playing starts; a tap toggles them, a
 * sideways drag seeks, an up/down drag on the right changes the volume and on the left the
 * brightness.
 */
public abstract class AliVideoPlayer extends AliBaseVideoPlayer implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Milliseconds from startDismissTimer until dismissRunnable hides the controls.
     */
    private static final int DISMISS_DELAY = 2500;
    /**
     * Milliseconds between progress polls while progressRunnable keeps reposting itself.
     */
    private static final int PROGRESS_INTERVAL = 300;

    protected ViewGroup topContainer;
    protected ViewGroup bottomContainer;
    protected ViewGroup thumbContainer;
    protected ImageView backButton;
    protected TextView titleText;
    protected View startButton;
    protected View playIcon;
    protected ImageView fullscreenButton;
    protected SeekBar progressBar;
    protected ProgressBar bottomProgressBar;
    protected TextView currentTimeText;
    protected TextView totalTimeText;
    protected View loadingView;
    /** The fullscreen lock button, where the layout has one. */
    protected ImageView lockScreen;
    /** The same controls under the names the audio mode gives them. */
    protected View playPauseView;
    protected View audioTitleView;
    protected View audioBottomView;
    protected View topControlsView;
    protected View centerControlsView;
    protected View sideControlsView;
    protected View audioToggleIcon;
    protected TextView audioTotalText;
    protected boolean audioEnabled = true;
    protected boolean audioFileReady = true;
    private LockClickListener lockClickListener;
    private VideoProgressListener progressListener;

    /**
     * These settings are copied into the fullscreen copy by cloneParams, so both players behave
     * alike.
     */
    protected boolean showBack = true;
    protected boolean lockEnabled;
    protected boolean needLockFull;
    protected boolean screenLocked;
    /**
     * Enables picture drags (seek, volume, brightness) outside fullscreen; isTouchWigetFull does
     * the same in fullscreen. Taps reach the gesture detector either way.
     */
    protected boolean isTouchWiget = true;
    protected boolean isTouchWigetFull = true;
    /**
     * True while a finger holds the seek bar. updateProgress and setAudioPosition then leave the
     * bar alone so polling does not pull the thumb back under the finger.
     */
    private boolean seekTouching;
    private GestureDetector gestureDetector;
    /** 0 none, 1 seek, 2 volume, 3 brightness, for the drag under way. */
    private int dragMode;
    /**
     * The position a sideways drag points at, in ms, clamped to 0..duration; it is applied only in
     * endDrag.
     */
    private long dragSeekPosition;
    /**
     * Values captured when a drag's mode is chosen. Each move recomputes from them plus the total
     * offset, so steps never accumulate rounding.
     */
    private long dragStartPosition;
    private int dragStartVolume;
    private float dragStartBrightness;

    /**
     * Leaves the controls up in the normal, error and complete states, so a timer still pending
     * from playing cannot hide them there.
     */
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentState != STATE_NORMAL && currentState != STATE_ERROR && currentState != STATE_COMPLETE) {
                hideAllWidget();
            }
        }
    };

    /**
     * Reposts itself every PROGRESS_INTERVAL and stops on its own once the state leaves playing,
     * pause and buffering. updateUiForState removes any pending post before posting again, so only
     * one chain runs.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentState == STATE_PLAYING || currentState == STATE_PAUSE || currentState == STATE_BUFFERING) {
                updateProgress();
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public AliVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public AliVideoPlayer(Context context) {
        super(context);
    }

    public AliVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        // Any id missing from the layout gives a null field, which is why every later use of these
        // views checks for null first.
        inflate(context, getLayoutId(), this);
        textureViewContainer = (ViewGroup) findViewById(R.id.surface_container);
        thumbContainer = (ViewGroup) findViewById(R.id.thumb);
        topContainer = (ViewGroup) findViewById(R.id.layout_top);
        bottomContainer = (ViewGroup) findViewById(R.id.layout_bottom);
        backButton = (ImageView) findViewById(R.id.back);
        titleText = (TextView) findViewById(R.id.title);
        startButton = findViewById(R.id.start);
        playIcon = startButton;
        fullscreenButton = (ImageView) findViewById(R.id.fullscreen);
        progressBar = (SeekBar) findViewById(R.id.progress);
        bottomProgressBar = (ProgressBar) findViewById(R.id.bottom_progressbar);
        currentTimeText = (TextView) findViewById(R.id.current);
        totalTimeText = (TextView) findViewById(R.id.total);
        loadingView = findViewById(R.id.loading);
        lockScreen = (ImageView) findViewById(R.id.lock_screen);
        // The audio-mode names are aliases of views already found, not separate views; changing
        // one changes the other.
        playPauseView = startButton;
        audioTitleView = topContainer;
        audioBottomView = bottomContainer;
        topControlsView = thumbContainer;
        centerControlsView = loadingView;
        sideControlsView = lockScreen;
        audioToggleIcon = findViewById(R.id.ali_only_audio);
        audioTotalText = totalTimeText;

        setClick(startButton);
        setClick(lockScreen);
        setClick(fullscreenButton);
        setClick(backButton);
        setClick(thumbContainer);
        if (progressBar != null) {
            progressBar.setOnSeekBarChangeListener(this);
        }
        if (fullscreenButton != null) {
            // Starts with the icon for the opposite screen mode: shrink when created as
            // fullscreen, enlarge otherwise.
            fullscreenButton.setImageResource(isFullScreen() ? getShrinkImageRes() : getEnlargeImageRes());
        }
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // onDown must return true or GestureDetector drops the rest of the gesture and
                // never confirms a tap.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onSingleTap();
                return true;
            }
        });
        if (textureViewContainer != null) {
            textureViewContainer.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Routes every touch on the picture to onSurfaceTouch, which feeds taps and
                    // drags.
                    return onSurfaceTouch(v, event);
                }
            });
        }
    }

    private void setClick(View view) {
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    public int getShrinkImageRes() {
        return R.drawable.jdxk_shrink;
    }

    public int getEnlargeImageRes() {
        return R.drawable.jdxk_enlarge;
    }

    public void setShowBack(boolean showBack) {
        this.showBack = showBack;
    }

    public void setNeedLockFull(boolean needLockFull) {
        this.needLockFull = needLockFull;
        // The lock button's visibility in updateUiForState follows lockEnabled, which this keeps
        // equal to needLockFull.
        this.lockEnabled = needLockFull;
    }

    public void setIsTouchWiget(boolean isTouchWiget) {
        this.isTouchWiget = isTouchWiget;
    }

    public void setIsTouchWigetFull(boolean isTouchWigetFull) {
        this.isTouchWigetFull = isTouchWigetFull;
    }

    /** Whether the item can be played: it has a play auth, or plays from a URL or as audio. */
    public boolean hasPlayAuth() {
        // False for a null item; a URL or audio item counts even without a play auth.
        return currentVideoBean != null && (!TextUtils.isEmpty(currentVideoBean.playAuth) || currentVideoBean.isPlayUrlMode || currentVideoBean.isAudioPlayMode);
    }

    @Override
    public boolean setUp(com.welrovex.danke.net.data.GetVideoDetailData.VideoDetail.ListBean bean, boolean isChange) {
        // The title and progress are touched only when the base accepted the item, so a rejected
        // call keeps the previous display.
        boolean set = super.setUp(bean, isChange);
        if (set) {
            if (titleText != null) {
                titleText.setText(bean.title);
            }
            // Zeroes the bars and times so the previous item's progress does not show before the
            // first poll.
            resetProgress();
            onStateRefresh();
        }
        return set;
    }

    /** Refreshes what the player shows of its settings; a subclass adds its labels. */
    protected void onStateRefresh() {
    }

    public void refreshControls(boolean isShare) {
        // Reapplies the current state's controls, restarting polling and the dismiss timer exactly
        // as a state change would.
        updateUiForState(currentState);
    }

    @Override
    @com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
    public void onClick(View v) {
        int id = v.getId();
        // Start goes through the base's login check before anything plays.
        if (id == R.id.start) {
            onNeedLoginCheck(false);
        } else if (id == R.id.fullscreen) {
            if (isFullScreen()) {
                exitFullscreenIfShowing(getActivityContext());
            } else {
                startWindowFullscreen(getActivityContext(), true, true, true);
            }
        } else if (id == R.id.back) {
            if (isFullScreen()) {
                // Outside fullscreen, back is forwarded to the activity only when the context is
                // an Activity; otherwise it does nothing.
                exitFullscreenIfShowing(getActivityContext());
            } else if (getActivityContext() instanceof Activity) {
                ((Activity) getActivityContext()).onBackPressed();
            }
        } else if (id == R.id.thumb) {
            // In the normal state the thumbnail starts playback; in any other state it acts as a
            // tap on the picture.
            if (currentState == STATE_NORMAL) {
                fire(EVENT_START_THUMB);
                startPlay(false);
            } else {
                onSingleTap();
            }
        } else if (id == R.id.lock_screen) {
            toggleLock();
        } else if (id == R.id.ali_error_cover) {
            fire(EVENT_START_ERROR);
            startPlay(false);
        }
    }

    // ======================== state to controls ========================

    @Override
    protected void updateUiForState(int state) {
        // Both timers are cleared first so each state starts with none running. Pause posts
        // polling again but not the dismiss timer, so paused controls stay up.
        handler.removeCallbacks(progressRunnable);
        cancelDismissTimer();
        switch (state) {
            case STATE_NORMAL:
                changeUiToNormal();
                break;
            case STATE_PREPARING:
                changeUiToPreparing();
                break;
            case STATE_PLAYING:
                changeUiToPlaying();
                handler.post(progressRunnable);
                startDismissTimer();
                break;
            case STATE_BUFFERING:
                changeUiToBuffering();
                handler.post(progressRunnable);
                break;
            case STATE_PAUSE:
                changeUiToPause();
                handler.post(progressRunnable);
                break;
            case STATE_COMPLETE:
                changeUiToComplete();
                // Polling has stopped by now and the last poll can lag the end by up to
                // PROGRESS_INTERVAL, so the bar is forced to 100 and the played time to the total.
                if (progressBar != null) {
                    progressBar.setProgress(100);
                }
                if (currentTimeText != null && totalTimeText != null) {
                    currentTimeText.setText(totalTimeText.getText());
                }
                break;
            case STATE_ERROR:
                changeUiToError();
                break;
        }
        // The lock button shows only in fullscreen with locking enabled, and never in normal or
        // error, where nothing is playing to lock.
        boolean lockShown = isFullScreen() && lockEnabled && state != STATE_NORMAL && state != STATE_ERROR;
        setViewVisibility(lockScreen, lockShown ? VISIBLE : GONE);
        // Runs last so a subclass sees and can override the final visibility set above.
        updateStateUi(state);
    }

    /** Runs after the state's controls are shown; a subclass adds its own states. */
    protected void updateStateUi(int state) {
    }

    // ======================== lock ========================

    public void setLockClickListener(LockClickListener listener) {
        this.lockClickListener = listener;
    }

    public boolean isLockedNow() {
        return screenLocked;
    }

    /** Locks the controls (only the lock button answers) or unlocks them. */
    protected void toggleLock() {
        // Locking hides every control and then shows only the lock button. Unlocking reruns
        // updateUiForState, which also restarts the timers for the current state. The listener
        // receives the new locked value.
        screenLocked = !screenLocked;
        if (lockScreen != null) {
            lockScreen.setImageResource(screenLocked ? R.drawable.ali_lock_closed : R.drawable.ali_lock_open);
        }
        if (screenLocked) {
            hideAllWidget();
            setViewVisibility(lockScreen, VISIBLE);
        } else {
            updateUiForState(currentState);
        }
        if (lockClickListener != null) {
            lockClickListener.onLockClick(lockScreen, screenLocked);
        }
    }

    protected void changeUiToNormal() {
        setViewVisibility(topContainer, VISIBLE);
        // Before playback the bottom bar stays hidden while the thumbnail and start button show.
        setViewVisibility(bottomContainer, INVISIBLE);
        setViewVisibility(startButton, VISIBLE);
        setViewVisibility(loadingView, INVISIBLE);
        setViewVisibility(thumbContainer, VISIBLE);
        setViewVisibility(bottomProgressBar, INVISIBLE);
        updateStartImage();
    }

    protected void changeUiToPreparing() {
        changeUiToPreparingShow();
    }

    protected void changeUiToPreparingShow() {
        setViewVisibility(topContainer, VISIBLE);
        setViewVisibility(bottomContainer, VISIBLE);
        setViewVisibility(startButton, INVISIBLE);
        setViewVisibility(loadingView, VISIBLE);
        setViewVisibility(thumbContainer, INVISIBLE);
        setViewVisibility(bottomProgressBar, INVISIBLE);
    }

    protected void changeUiToPlaying() {
        changeUiToPlayingShow();
    }

    protected void changeUiToPlayingShow() {
        setViewVisibility(topContainer, VISIBLE);
        setViewVisibility(bottomContainer, VISIBLE);
        setViewVisibility(startButton, VISIBLE);
        setViewVisibility(loadingView, INVISIBLE);
        setViewVisibility(thumbContainer, INVISIBLE);
        setViewVisibility(bottomProgressBar, INVISIBLE);
        updateStartImage();
    }

    protected void changeUiToPause() {
        changeUiToPauseShow();
    }

    protected void changeUiToPauseShow() {
        setViewVisibility(topContainer, VISIBLE);
        setViewVisibility(bottomContainer, VISIBLE);
        setViewVisibility(startButton, VISIBLE);
        setViewVisibility(loadingView, INVISIBLE);
        setViewVisibility(thumbContainer, INVISIBLE);
        setViewVisibility(bottomProgressBar, INVISIBLE);
        updateStartImage();
        updatePauseCover();
    }

    protected void changeUiToBuffering() {
        changeUiToBufferingShow();
    }

    protected void changeUiToBufferingShow() {
        setViewVisibility(topContainer, VISIBLE);
        setViewVisibility(bottomContainer, VISIBLE);
        setViewVisibility(startButton, INVISIBLE);
        setViewVisibility(loadingView, VISIBLE);
        setViewVisibility(thumbContainer, INVISIBLE);
        setViewVisibility(bottomProgressBar, INVISIBLE);
    }

    protected void changeUiToBufferingClear() {
        changeUiToClear();
        // Keeps the loading view while hiding the rest, so clearing the controls during loading
        // still shows that something is loading.
        setViewVisibility(loadingView, VISIBLE);
    }

    protected void changeUiToComplete() {
        changeUiToCompleteShow();
    }

    protected void changeUiToCompleteShow() {
        setViewVisibility(topContainer, VISIBLE);
        setViewVisibility(bottomContainer, VISIBLE);
        setViewVisibility(startButton, VISIBLE);
        setViewVisibility(loadingView, INVISIBLE);
        setViewVisibility(thumbContainer, VISIBLE);
        setViewVisibility(bottomProgressBar, INVISIBLE);
        updateStartImage();
    }

    protected void changeUiToError() {
        // On error both bars are hidden and only the start button remains; the lock button is
        // hidden by updateUiForState too.
        setViewVisibility(topContainer, INVISIBLE);
        setViewVisibility(bottomContainer, INVISIBLE);
        setViewVisibility(startButton, VISIBLE);
        setViewVisibility(loadingView, INVISIBLE);
        setViewVisibility(thumbContainer, INVISIBLE);
        setViewVisibility(bottomProgressBar, INVISIBLE);
        updateStartImage();
    }

    /** Hides the controls; the thin progress bar shows while something plays. */
    protected void changeUiToClear() {
        // The thumbnail is not touched here, so it keeps whatever the current state gave it.
        setViewVisibility(topContainer, INVISIBLE);
        setViewVisibility(bottomContainer, INVISIBLE);
        setViewVisibility(startButton, INVISIBLE);
        setViewVisibility(loadingView, INVISIBLE);
        setViewVisibility(bottomProgressBar, isInPlayingState() ? VISIBLE : INVISIBLE);
    }

    protected void hideAllWidget() {
        changeUiToClear();
    }

    /** The start icon: pause while playing, play otherwise. */
    protected void updateStartImage() {
        if (startButton instanceof ImageView) {
            ((ImageView) startButton).setImageResource(currentState == STATE_PLAYING ? R.drawable.ali_video_pause : R.drawable.ali_video_play);
        }
    }

    /** The paused frame stays on the render view, which keeps its last picture. */
    protected void updatePauseCover() {
    }

    /** A tap on the picture shows the controls when hidden and hides them when shown. */
    protected void onClickUiToggle() {
        // The bottom bar's visibility is the test for "controls shown". Showing goes through
        // updateUiForState, which re-arms the dismiss timer when playing.
        if (bottomContainer != null && bottomContainer.getVisibility() == VISIBLE) {
            if (currentState == STATE_BUFFERING || currentState == STATE_PREPARING) {
                changeUiToBufferingClear();
            } else {
                changeUiToClear();
            }
        } else {
            updateUiForState(currentState);
        }
    }

    protected void onSingleTap() {
        if (screenLocked) {
            // While locked, a tap only shows or hides the lock button and sends no EVENT_BLANK.
            setViewVisibility(lockScreen, lockScreen != null && lockScreen.getVisibility() == VISIBLE ? GONE : VISIBLE);
            return;
        }
        onClickUiToggle();
        fire(EVENT_BLANK);
    }

    public void startDismissTimer() {
        // Cancelling first keeps repeated calls from stacking; only the latest post counts.
        cancelDismissTimer();
        handler.postDelayed(dismissRunnable, DISMISS_DELAY);
    }

    public void cancelDismissTimer() {
        handler.removeCallbacks(dismissRunnable);
    }

    public boolean isAnyDialogShowing() {
        return false;
    }

    // ======================== progress ========================

    protected void updateProgress() {
        long position = getCurrentPositionWhenPlaying();
        int duration = getDuration();
        // A zero or unknown duration skips the update, which also avoids dividing by zero.
        if (seekTouching || duration <= 0) {
            return;
        }
        // The long position times 100 cannot overflow an int. E.g. 45000 ms of 180000 gives 25,
        // with texts 00:45 and 03:00.
        int progress = (int) (position * 100 / duration);
        // The buffered percent becomes the secondary progress on both bars.
        int buffer = getController().getBufferPercent();
        if (progressBar != null) {
            progressBar.setProgress(progress);
            progressBar.setSecondaryProgress(buffer);
        }
        if (bottomProgressBar != null) {
            bottomProgressBar.setProgress(progress);
            bottomProgressBar.setSecondaryProgress(buffer);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(stringForTime(position));
        }
        if (totalTimeText != null) {
            totalTimeText.setText(stringForTime(duration));
        }
        if (progressListener != null) {
            progressListener.onProgress(progress, (int) position, buffer, duration);
        }
    }

    public void setAliVideoProgressListener(VideoProgressListener listener) {
        this.progressListener = listener;
    }

    /** The played part, in percent. */
    public int getProgress() {
        // Reads the seek bar, so during a user drag it returns the dragged value rather than the
        // played one.
        return progressBar != null ? progressBar.getProgress() : 0;
    }

    protected void refreshProgressUi() {
        updateProgress();
    }

    /** The length the bar stands for, in ms. */
    protected int getAudioRemainTime() {
        // setAudioPosition and onStopTrackingTouch scale percentages by this length, so a subclass
        // changing it changes both.
        return getDuration();
    }

    /** Shows position (ms) on the bar and the played time. */
    public void setAudioPosition(long position) {
        int duration = getAudioRemainTime();
        if (duration > 0 && !seekTouching) {
            int progress = (int) (position * 100 / duration);
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
            if (bottomProgressBar != null) {
                bottomProgressBar.setProgress(progress);
            }
        }
        // The played time is written even when the duration is unknown or the bar is being held.
        if (currentTimeText != null) {
            currentTimeText.setText(stringForTime(position));
        }
    }

    protected void resetProgress() {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setSecondaryProgress(0);
        }
        if (bottomProgressBar != null) {
            bottomProgressBar.setProgress(0);
            bottomProgressBar.setSecondaryProgress(0);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(stringForTime(0));
        }
        if (totalTimeText != null) {
            totalTimeText.setText(stringForTime(0));
        }
    }

    /** "mm:ss", or "h:mm:ss" from an hour on. */
    public static String stringForTime(long millis) {
        // Whole seconds, truncated. E.g. 3725000 ms gives 1:02:05 and 65000 ms gives 01:05;
        // minutes are not wrapped below an hour.
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the played-time preview, and the duration is cast to long before
        // multiplying. E.g. duration 200000 at 30 gives 60000 ms, shown as 01:00.
        if (fromUser && currentTimeText != null) {
            currentTimeText.setText(stringForTime((long) getDuration() * progress / 100));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Records where the seek began for the EVENT_SEEK report and keeps the controls up while
        // the finger is down.
        seekTouching = true;
        seekStartPosition = readSeekStartPosition();
        cancelDismissTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seekTouching = false;
        // Outside a playing state letting go only moves the bar; nothing seeks. E.g. length 180000
        // ms at 50 percent targets 90000.
        if (isInPlayingState()) {
            seekTargetPosition = (long) getAudioRemainTime() * seekBar.getProgress() / 100;
            seekToTarget();
            fire(EVENT_SEEK, seekStartPosition, (int) seekTargetPosition);
        }
        // Re-armed in every state; dismissRunnable itself skips the states where the controls must
        // stay.
        startDismissTimer();
    }

    private int seekStartPosition;

    /** The position when a seek begins, in ms. */
    protected int readSeekStartPosition() {
        return (int) getCurrentPositionWhenPlaying();
    }

    /** Goes to seekTargetPosition when the seek bar is let go. */
    protected void seekToTarget() {
        seekTo(seekTargetPosition);
    }

    // ======================== gestures ========================

    private boolean onSurfaceTouch(View v, MotionEvent event) {
        // Every event reaches the gesture detector before the checks below, so taps still toggle
        // the controls when drags are off, locked or not playing.
        gestureDetector.onTouchEvent(event);
        boolean touchEnabled = isFullScreen() ? isTouchWigetFull : isTouchWiget;
        if (!touchEnabled || screenLocked || !isInPlayingState()) {
            // Always consuming keeps the whole touch stream on this view even when drags are
            // ignored.
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts unclassified, measured from its own down point.
                dragMode = 0;
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Offsets are measured from the down point, not the previous move, so each move
                // recomputes from the values captured at classification.
                onDrag(v, event.getX() - downX, event.getY() - downY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return true;
    }

    private float downX;
    private float downY;

    private void onDrag(View v, float deltaX, float deltaY) {
        // Raw pixels from the event coordinates. A sideways move over 40 that exceeds the vertical
        // one selects seek; otherwise a vertical move over 40 selects volume on the right half and
        // brightness on the left, judged by where the finger went down.
        int threshold = 40;
        if (dragMode == 0) {
            if (Math.abs(deltaX) > threshold && Math.abs(deltaX) > Math.abs(deltaY)) {
                dragMode = 1;
                dragStartPosition = getCurrentPositionWhenPlaying();
            } else if (Math.abs(deltaY) > threshold) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (downX > v.getWidth() / 2f) {
                    dragMode = 2;
                    dragStartVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                } else {
                    dragMode = 3;
                    dragStartBrightness = currentBrightness();
                }
            } else {
                return;
            }
        }
        if (dragMode == 1) {
            int duration = getDuration();
            // The view's full width spans the whole duration. E.g. width 1000, duration 200000 ms
            // and a 250px move give 50000 ms past the start. Math.max(1, ...) avoids dividing by
            // zero in an unmeasured view.
            dragSeekPosition = dragStartPosition + (long) (deltaX / Math.max(1, v.getWidth()) * duration);
            dragSeekPosition = Math.max(0, Math.min(duration, dragSeekPosition));
            int progress = duration > 0 ? (int) (dragSeekPosition * 100 / duration) : 0;
            showProgressDialog(deltaX, stringForTime(dragSeekPosition), (int) dragSeekPosition, stringForTime(duration), duration, progress);
        } else if (dragMode == 2) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Dragging up raises the volume. E.g. height 600, maximum 15 and dy -200 give -5 after
            // truncation, so the volume rises by 5 and is then clamped to 0..max.
            int volume = dragStartVolume - (int) (deltaY / Math.max(1, v.getHeight()) * max);
            volume = Math.max(0, Math.min(max, volume));
            // Flag 0 sets the volume without the system volume panel; showVolumeDialog is the only
            // feedback.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            showVolumeDialog(-deltaY, max > 0 ? volume * 100 / max : 0);
        } else if (dragMode == 3 && getActivityContext() instanceof Activity) {
            // The full height spans brightness 0 to 1, applied to this activity's window only, not
            // the system setting; the 0.01 floor keeps the value positive.
            float brightness = dragStartBrightness - deltaY / Math.max(1, v.getHeight());
            brightness = Math.max(0.01f, Math.min(1f, brightness));
            Activity activity = (Activity) getActivityContext();
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.screenBrightness = brightness;
            activity.getWindow().setAttributes(params);
            showBrightnessDialog(brightness);
        }
    }

    private float currentBrightness() {
        if (getActivityContext() instanceof Activity) {
            // A negative window brightness means no override, so the drag then starts from 0.5.
            float brightness = ((Activity) getActivityContext()).getWindow().getAttributes().screenBrightness;
            if (brightness >= 0) {
                return brightness;
            }
        }
        return 0.5f;
    }

    private void endDrag() {
        // A drag seeks only here, on release or cancel, sending EVENT_SEEK_POSITION and EVENT_SEEK
        // with the same from and to.
        if (dragMode == 1) {
            dismissProgressDialog();
            int from = (int) dragStartPosition;
            int to = (int) dragSeekPosition;
            seekTo(to);
            fire(EVENT_SEEK_POSITION, from, to);
            fire(EVENT_SEEK, from, to);
        } else if (dragMode == 2) {
            dismissVolumeDialog();
            fire(EVENT_SEEK_VOLUME);
        } else if (dragMode == 3) {
            dismissBrightnessDialog();
            fire(EVENT_SEEK_LIGHT);
        }
        // Reset so the next gesture must cross the threshold again before anything changes.
        dragMode = 0;
    }

    /** Shows where a sideways drag would seek to; a subclass draws it. */
    public void showProgressDialog(float deltaX, String seekTime, int seekTimePosition, String totalTime, int totalTimeDuration, int progress) {
    }

    protected void dismissProgressDialog() {
    }

    /** Shows the volume (0-100) an up/down drag set; a subclass draws it. */
    protected void showVolumeDialog(float deltaY, int volumePercent) {
    }

    protected void dismissVolumeDialog() {
    }

    /** Shows the brightness (0-1) an up/down drag set; a subclass draws it. */
    protected void showBrightnessDialog(float brightness) {
    }

    protected void dismissBrightnessDialog() {
    }

    /** Asked before playing over a mobile network; plays on. */
    protected void showWifiDialog() {
        // By default no dialog is shown and playback starts at once.
        startPlay(false);
    }

    /** Moves the player's picture back from the fullscreen copy. */
    protected void attachPlayerView(View fullView, ViewGroup content, AliVideoPlayer fullPlayer) {
        // Calls the base's version directly; calling restoreNormalView here would loop back into
        // the override below.
        super.restoreNormalView(fullView, content, fullPlayer);
    }

    @Override
    protected void restoreNormalView(View fullView, ViewGroup content, AliVideoPlayer fullPlayer) {
        // Routed through attachPlayerView so a subclass can change the restore by overriding that
        // one method.
        attachPlayerView(fullView, content, fullPlayer);
    }

    @Override
    protected void cloneParams(AliBaseVideoPlayer from, AliBaseVideoPlayer to) {
        super.cloneParams(from, to);
        // screenLocked is not copied, so a new copy always starts unlocked; the title text is
        // copied only where both layouts have one.
        if (from instanceof AliVideoPlayer && to instanceof AliVideoPlayer) {
            AliVideoPlayer src = (AliVideoPlayer) from;
            AliVideoPlayer dst = (AliVideoPlayer) to;
            dst.showBack = src.showBack;
            dst.lockEnabled = src.lockEnabled;
            dst.needLockFull = src.needLockFull;
            dst.isTouchWiget = src.isTouchWiget;
            dst.isTouchWigetFull = src.isTouchWigetFull;
            if (dst.titleText != null && src.titleText != null) {
                dst.titleText.setText(src.titleText.getText());
            }
        }
    }

    @Override
    protected void onScreenChanged(boolean vertical) {
        super.onScreenChanged(vertical);
        if (fullscreenButton != null) {
            // Upright shows the enlarge icon and sideways shows shrink, matching the icon chosen
            // in init.
            fullscreenButton.setImageResource(vertical ? getEnlargeImageRes() : getShrinkImageRes());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Both runnables are removed so the handler stops posting progress and hide work to a
        // detached view.
        handler.removeCallbacks(progressRunnable);
        cancelDismissTimer();
        super.onDetachedFromWindow();
    }
}
