/*
 * Wraps one AndroidMediaPlayer behind a process-wide singleton so that only one audio source plays
 * at a time, given either as a path string or as a Uri, and reports progress and state to a single
 * OnProgressUpdataListener. start() either resumes the same prepared source or discards the player
 * and calls reSet(), which loads the source, requests audio focus and calls prepareAsync.
 * onPrepared() then starts playback and a 20 ms Timer whose ticks go through the main-thread
 * handler and become progress callbacks. isPrepare is true while a prepare is pending and prepared
 * is true once it has finished; stop, pause, error and reload paths clear them. Audio-focus loss,
 * app backgrounding, seek-bar touches and a recording flag all lead back into the same stop, pause
 * and start calls.
 */
package com.welrovex.jdxkcompoents;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.utils.Util;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Media播放管理器 提供了整个播放的基本功能，播放暂停、拖动、开始等控制
 */
public class CompoentMediaManager implements IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnPreparedListener {

    /**
     * Only stored and returned by setTag and getTag; no playback method here reads it.
     */
    public enum MEDIA {
        HELP, EXERCISE, CHAT
    }

    private static final int UPDATE_PROGRESS = 8888;
    private static CompoentMediaManager instance;
    private static AndroidMediaPlayer mMediaPlayer;// 让播放器只有一个实例
    /**
     * True from just before prepareAsync until onPrepared runs. If pause(), stop() or destory()
     * clears it first, the late onPrepared returns without starting playback.
     */
    private static boolean isPrepare;
    /**
     * Holds the source last loaded by reSet; stop() and destory() set it to an empty string, not
     * null.
     */
    private static String path;

    /**
     * Only one listener is held: start() with a different one replaces it, and stop() or destory()
     * drop it, so callbacks after stop() go nowhere.
     */
    private OnProgressUpdataListener mOnProgressUpdataListener;
    private AudioManager audioManager;
    private MEDIA tag = MEDIA.EXERCISE;

    // 播放进度控制
    private Timer mTimer;
    private TimerTask mTimerTask;

    private boolean isTrackingTouch = false, isRecording = false;

    private int mode = 0;// 1按Uri加载，其他按路径加载

    /**
     * True only after onPrepared has run for the current source; seekTo and the resume branch of
     * start() depend on it.
     */
    private boolean prepared = false;

    /**
     * Bound to the main looper so that ticks fired on the Timer thread reach the listener on the
     * UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_PROGRESS:
                    if (mOnProgressUpdataListener != null && mMediaPlayer != null) {
                        // Ticks keep arriving after a pause or completion, so this check
                        // suppresses progress reports until playback resumes.
                        if (mMediaPlayer.isPlaying())
                            pulishMediaProgress();
                    }
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Set only when onAppBackToBackground paused active playback, so the foreground call resumes
     * only in that case.
     */
    private boolean backgroundPause = false;

    /**
     * 无参构造方法 单例模式
     */
    private CompoentMediaManager() {
        initMediaPlayer();
        registeListener();
    }

    /**
     * 同步静态方法，获取CompoentMediaManager实例
     *
     * @return MediaManager实例
     */
    public synchronized static CompoentMediaManager getInstance() {
        if (instance == null)
            instance = new CompoentMediaManager();
        if (mMediaPlayer == null) {
            instance.registeListener();
        }

        return instance;
    }

    private void initMediaPlayer() {
        // Each new player gets completion and error callbacks here; the prepared callback is
        // attached later in reSet, just before prepareAsync.
        mMediaPlayer = new AndroidMediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnCompletionListener(CompoentMediaManager.this);
        mMediaPlayer.setOnErrorListener(CompoentMediaManager.this);
    }

    // 发布进度信息
    protected void pulishMediaProgress() {
        int current = (int) mMediaPlayer.getCurrentPosition();
        int duration = (int) mMediaPlayer.getDuration();
        // Progress is in thousandths of the duration: 30000 ms of 120000 ms gives 30000 / 120000 *
        // 1000 = 250. A duration of 0 gives Infinity (or NaN when current is also 0), which the
        // int cast turns into Integer.MAX_VALUE (or 0).
        double progress = current * 1.0 / duration * 1000;
        if (mOnProgressUpdataListener != null)
            mOnProgressUpdataListener.onProgressUpdate((int) progress, (long) duration);
    }

    public void onAppBackToBackground() {
        boolean playing = false;
        try {
            playing = mMediaPlayer.isPlaying();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        if (mMediaPlayer != null && playing) {
            if (mOnProgressUpdataListener != null) {
                mOnProgressUpdataListener.onStop();
            }
            pause();
            backgroundPause = true;
        }
    }

    public void onAppBackToFroeground() {
        if (backgroundPause && path != null) {
            // A pause of playing audio leaves prepared true, so this call with the unchanged path
            // normally just resumes the player rather than reloading it.
            start(path, mOnProgressUpdataListener, mode);
            if (mOnProgressUpdataListener != null) {
                mOnProgressUpdataListener.onStart();
            }
        }
        backgroundPause = false;
    }

    public void stop() {
        isPrepare = false;
        prepared = false;
        AudioManager audioManager = (AudioManager) CompoentsConfig.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(mAudioFocusListener);
        try {
            // 停止播放
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            // The finally block runs even if stopping throws; clearing path and the listener
            // forces the next start() to reload from scratch.
            if (mOnProgressUpdataListener != null)
                mOnProgressUpdataListener.onStop();
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            path = "";
            mOnProgressUpdataListener = null;
        }

    }

    /**
     * If the player is not playing, it is stopped and prepared is cleared, so a later start()
     * reloads the source. Any exception replaces the player with a fresh, unloaded one.
     */
    public void pause() {
        isPrepare = false;
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            } else {
                prepared = false;
                mMediaPlayer.stop();
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            mMediaPlayer = null;
            initMediaPlayer();
        }
    }

    /**
     * While recording, the listener gets onStop, a toast is shown and nothing plays. The same path
     * with prepared true just resumes playback; anything else reloads the source. A null mPath
     * throws in equals, and the outer catch prints it.
     */
    public void start(String mPath, OnProgressUpdataListener mOnProgressUpdataListener, int mode) {
        if (isRecording) {
            if (mOnProgressUpdataListener != null) {
                mOnProgressUpdataListener.onStop();
            }
            T.showShort(CompoentsConfig.getContext(), "正在录音，请先完成录音。");
            return;
        }
        try {
            // 开始播放,如果是重新装载路径则要释放资源
            if (mPath.equals(path) && prepared) {
                mMediaPlayer.start();
            } else {
                if (this.mOnProgressUpdataListener != null && this.mOnProgressUpdataListener != mOnProgressUpdataListener
                        && !TextUtils.isEmpty(path))
                    stop();
                // Guarded so that a player which is already released, as after destory(), does not
                // abort the reload.
                try {
                    // 避免二次回收异常
                    if (mMediaPlayer != null) {
                        mMediaPlayer.reset();
                        mMediaPlayer.release();
                    }
                } catch (Exception e) {

                }
                mMediaPlayer = null;
                initMediaPlayer();
                // Stored before reSet so that the prepare and error callbacks of the new load
                // reach this listener.
                this.mOnProgressUpdataListener = mOnProgressUpdataListener;
                reSet(mPath, mode);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public int seekTo(int progress) {
        if (prepared) {
            // Takes the same thousandths scale as onProgressUpdate: 250 on a 120000 ms duration
            // seeks to 30000 ms and returns it. -1 means nothing is prepared and no seek happened.
            int pos = (int) (mMediaPlayer.getDuration() * (progress / 1000.0));
            mMediaPlayer.seekTo(pos);
            return pos;
        } else {
            return -1;
        }
    }

    private void reSet(String mPath, int mode) {
        prepared = false;
        try {
            // path still holds the previous source here, so reset runs whenever something was
            // loaded before, including the empty string left by stop().
            if (path != null)
                mMediaPlayer.reset();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            mMediaPlayer = null;
            initMediaPlayer();
        }
        path = mPath;
        this.mode = mode;
        try {
            if (mode == 1) {
                Uri uri = Uri.parse(path);
                mMediaPlayer.setDataSource(CompoentsConfig.getContext(), uri);
            } else {
                mMediaPlayer.setDataSource(mPath);
            }
            AudioManager audioManager = (AudioManager) CompoentsConfig.getContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            mMediaPlayer.setOnPreparedListener(this);
            // Set before prepareAsync so that onPrepared, whenever it arrives, sees this load as
            // current.
            isPrepare = true;
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {

            // Regaining focus does nothing, so playback stopped by a focus loss is not restarted
            // here.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus: stop playback
                    stop();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Ducking is allowed: keep playing
                    break;
            }
        }

        ;
    };

    /**
     * Unlike stop(), this method also resets and releases the player, and it sends no onStop
     * because the listener is dropped first.
     */
    public void destory() {
        path = "";
        mOnProgressUpdataListener = null;
        isPrepare = false;
        prepared = false;
        if (mTimer != null)
            mTimer.cancel();
        try {
            // 停止播放
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
                mMediaPlayer.release();
            }
        }

    }

    public MEDIA getTag() {
        return tag;
    }

    public void setTag(MEDIA tag) {
        this.tag = tag;
    }

    public void setIsTrackingTouch(boolean isTrackingTouch) {
        // Only acts while prepared: a touch pauses playing audio, and the release resumes through
        // start(). The flag is stored even when nothing is prepared.
        if (prepared) {
            if (isTrackingTouch) {
                try {
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                        mMediaPlayer.pause();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else
                start(path, mOnProgressUpdataListener, mode);
        }
        this.isTrackingTouch = isTrackingTouch;
    }

    public boolean isTrackingTouch() {
        return isTrackingTouch;
    }

    public void setIsRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * True only between reSet's prepareAsync and onPrepared, whereas isPrepared is true after that
     * point.
     */
    public boolean isPreparing() {
        return isPrepare;
    }

    public String getCurrentPath() {
        return path;
    }

    public interface OnProgressUpdataListener {
        /**
         * total is the player's duration, and progress is that duration's fraction in thousandths.
         */
        void onProgressUpdate(int progress, long total);

        void onStart();

        void onStop();

        void onError();

        void onCompletion();

        void onSucess();
    }

    public void setmOnProgressUpdataListener(OnProgressUpdataListener mOnProgressUpdataListener) {
        this.mOnProgressUpdataListener = mOnProgressUpdataListener;
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {

        // Rewinds to the start while prepared stays true, so a later start() with the same path
        // replays from 0 without reloading; onStop is sent before onCompletion.
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.seekTo(0);
            } catch (Exception e) {
            }
        }
        if (mOnProgressUpdataListener != null)
            mOnProgressUpdataListener.onStop();

        if (mOnProgressUpdataListener != null)
            mOnProgressUpdataListener.onCompletion();
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        if (mOnProgressUpdataListener != null)
            mOnProgressUpdataListener.onError();

        // mp is the player that reported the error, so it and mMediaPlayer are each stopped if
        // active.
        if (mp != null && (mp.isPlaying() || mp.isLooping())) {
            try {
                mp.stop();
            } catch (Exception e) {
            }
        }
        try {
            // A toast appears only if playback was active or still preparing. A result of -1 from
            // Util.getCurrentNetType selects the network-unavailable message, and any other value
            // selects the generic error message.
            if (mMediaPlayer.isPlaying() || isPrepare) {
                try {
                    if (mMediaPlayer.isPlaying() || mMediaPlayer.isLooping()) {
                        mMediaPlayer.stop();
                    }
                } catch (Exception e) {
                }
                int net = Util.getCurrentNetType(CompoentsConfig.getContext());
                if (net == -1) {
                    T.showShort(CompoentsConfig.getContext(), "网络不可用,请检查网络后重试");
                } else {
                    T.showShort(CompoentsConfig.getContext(), "播放出错了");
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        // Cleared so that the next start() reloads the source rather than resuming the failed
        // player.
        prepared = false;
        if (mOnProgressUpdataListener != null)
            mOnProgressUpdataListener.onStop();
        return true; // 返回false将调用onCompletion
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {

        if (!isPrepare) {
            return;
        }
        prepared = true;
        isPrepare = false;
        // Cancels any timer left from an earlier source, so only one stream of ticks runs.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mMediaPlayer.start();
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(UPDATE_PROGRESS);
            }
        };
        // The first tick fires at once, then one every 20 ms; a tick only posts a message and does
        // no player work on the timer thread.
        mTimer.schedule(mTimerTask, 0, 20);
        if (mOnProgressUpdataListener != null)
            mOnProgressUpdataListener.onSucess();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public String getDataSource() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getDataSource();
        }
        return "";
    }

    public void registeListener() {
    }

}
