/*
 * Wraps an IjkMediaPlayer for a media service that it holds through a weak reference. It handles
 * track opening, playback start, progress polling, saved resume positions, unlock and points
 * countdowns, and a sleep timer. play() opens a source asynchronously through a proxy URL,
 * onPrepared sets opened and restores a cached position, and startProgress() posts CMDOPEN, which
 * keeps retrying until opened is true and then starts sound and the 600 ms progress loop. The
 * state these methods share (opened, completed, shouldPlay, progressPercent) is reset by
 * release(). Progress, points-timer and sleep-timer events go out to remote listeners through
 * three RemoteCallbackLists.
 */
package com.welrovex.danke.widget.audio;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.welrovex.danke.CompleteListener;
import com.welrovex.danke.PlaybackListener;
import com.welrovex.danke.ProgressListener;
import com.welrovex.danke.bean.AudioDataPositionBean;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseJsonRequest;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetStudyRecordUploadData;
import com.welrovex.danke.net.data.GetTextAudioMarkData;
import com.welrovex.danke.net.data.GetVideoMarkData;
import com.welrovex.danke.other.CountdownTimer;
import com.welrovex.danke.util.JsonUtils;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Listens to its own player and to the points timer; player callbacks always concern whichever
 * IjkMediaPlayer openSource last created.
 */
public class AudioPlayer
        implements MessageHandlerCallback, CountdownTimer.TimerListener,
        IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnPreparedListener {
    /**
     * Message codes for playbackHandler, handled in handleMessage; the three sleep codes equal the
     * sleep modes 2, 3 and 4 that setSleepMode posts them for.
     */
    private static final int CMDTIMECHANGED = 0;
    private static final int CMDOPEN = 1;
    private static final int CMDSLEEPONE = 2;
    private static final int CMDSLEEPTHREE = 3;
    private static final int CMDSLEEPSIX = 4;
    /**
     * Weak so the player doesn't keep the service alive; every use calls get() again because it
     * can turn null.
     */
    private final WeakReference<JDXKMediaService> serviceRef;
    private final ServiceListener serviceListener;
    /**
     * True when the last openSource call reached prepareAsync; cleared by stop() or an
     * IOException, while release() alone leaves it unchanged.
     */
    private boolean ready = false;
    /**
     * Set only in onPrepared and cleared in release(); gates getDuration, getPosition, the save in
     * release and the start in CMDOPEN.
     */
    private boolean opened = false;
    /**
     * Last buffering percent: 100 for a cached track, otherwise the latest non-zero value from
     * onBufferingUpdate.
     */
    public int bufferPercent;
    private String dataSource = "";
    private IjkMediaPlayer mediaPlayer;
    private Handler handler;
    private MusicInfo musicInfo;
    private final HandlerHolder.WeakHandler playbackHandler = new HandlerHolder.WeakHandler(this);
    /**
     * -1 means no pending seek; onPrepared fills it from the cache, clamps it, seeks, and puts
     * back -1.
     */
    private long seekPosition = -1;
    /**
     * Last percent computed by updateProgress, read through getProgress and reset to 0 by
     * release().
     */
    private long progressPercent;
    /**
     * Points countdown started in CMDOPEN when isPointsRequired holds; its finish triggers
     * verifyBook through onFinish.
     */
    private final CountdownTimer positionTimer;
    /**
     * Sleep countdown driven by setSleepMode; its ticks and finish go to serviceListener, not to
     * this class.
     */
    private final CountdownTimer sleepTimer;
    private final RemoteCallbackList<ProgressListener> progressCallbacks = new RemoteCallbackList<>();
    private final RemoteCallbackList<PlaybackListener> positionCallbacks = new RemoteCallbackList<>();
    private final RemoteCallbackList<CompleteListener> serviceCallbacks = new RemoteCallbackList<>();
    /**
     * Non-null while an unlock request is pending, and for video also after a successful one;
     * requestUnlock uses it to keep at most one in flight.
     */
    private BaseJsonRequest markRequest;
    /**
     * Cleared by pause() and set again by release(); canPlay reports it.
     */
    private boolean shouldPlay = true;
    /**
     * True when the proxy reported the track cached, so onBufferingUpdate can't override the 100
     * percent set in play().
     */
    private boolean fromCache;
    /**
     * Set in onCompletion, saved as isComplet by release(), then cleared there.
     */
    public boolean completed;
    /**
     * -1 means no sleep timer; setSleepMode stores the chosen mode.
     */
    private int sleepMode = -1;
    /**
     * Mirrors the last speed passed to setSpeed.
     */
    private float speed = 1.0f;

    /**
     * Creates a first player so calls such as pause or setVolume have a target before any track is
     * opened; openSource replaces it with a new instance per track.
     */
    public AudioPlayer(JDXKMediaService service) {
        serviceRef = new WeakReference<>(service);
        mediaPlayer = new IjkMediaPlayer();
        positionTimer = new CountdownTimer();
        sleepTimer = new CountdownTimer();
        serviceListener = new ServiceListener(service, this);
    }

    /**
     * Stores the track, cancels any pending unlock request so it can't act for the new track,
     * checks whether the proxy has the track cached, and opens the proxy URL. If the service is
     * gone nothing is opened and ready keeps its old value. A cached track reports 100 percent
     * buffering at once.
     */
    public void play(String dataSource, MusicInfo musicInfo) {
        this.dataSource = dataSource;
        this.musicInfo = musicInfo;
        if (markRequest != null) {
            markRequest.cancelRequest();
            markRequest = null;
        }
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            if (AudioProxyManager.getInstance(serviceRef.get()).isCached(this.dataSource, this.musicInfo.courseId)) {
                fromCache = true;
                bufferPercent = 100;
                if (EmptyUtils.isNotEmpty(serviceRef.get())) {
                    serviceRef.get().sendBufferProgress(bufferPercent);
                }
            } else {
                fromCache = false;
                bufferPercent = 0;
            }
            // Announces that preparation has begun; onPrepared and CMDOPEN later send
            // broadcastPreparing(false).
            serviceRef.get().broadcastPreparing(true);
            ready = openSource(AudioProxyManager.getInstance(serviceRef.get()).getProxyUrl(this.dataSource, this.musicInfo.courseId));
        }
    }

    /**
     * Tears down the previous player through release(), which also saves its position, then builds
     * a new one and starts asynchronous preparation. Returns false only when setDataSource throws
     * IOException.
     */
    private boolean openSource(final String dataSource) {
        try {
            release();
            mediaPlayer = new IjkMediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // With start-on-prepared at 0 the player waits after preparing, so sound starts only
            // when CMDOPEN calls start().
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
            mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);
            if (EmptyUtils.isNotEmpty(serviceRef.get())) {
                mediaPlayer.setWakeMode(serviceRef.get(), PowerManager.PARTIAL_WAKE_LOCK);
                // Reapplies the speed last saved by setSpeed so a new track keeps the chosen rate.
                setSpeed(AudioProxyManager.getInstance(serviceRef.get()).loadSpeed());
            }
            // All five listeners point back here, so the callbacks below always refer to the
            // current player.
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setDataSource(dataSource);
            mediaPlayer.prepareAsync();
            return true;
        } catch (final IOException e) {
            ThrowableExtension.printStackTrace(e);
            return false;
        }
    }

    /**
     * External handler that onCompletion and onError post message codes to; it has to be set
     * before either of them fires.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Posts CMDOPEN after 50 ms; handleMessage reposts it every 700 ms until onPrepared has set
     * opened, so this can be called right after play().
     */
    public void startProgress() {
        playbackHandler.sendEmptyMessageDelayed(1, 50);
    }

    /**
     * Unlike release() alone, also clears ready, so isReady reports false until play succeeds
     * again.
     */
    public void stop() {
        release();
        ready = false;
        opened = false;
    }

    /**
     * First saves state for the outgoing track when it was prepared and the service is alive, then
     * tears down the player and resets the shared flags. With repeat mode 1 the cached position
     * bean is reset through init, so the track starts over. Otherwise position, duration and
     * completed are stored for a later onPrepared to resume from.
     */
    public void release() {
        if (opened && EmptyUtils.isNotEmpty(serviceRef.get())) {
            if (serviceRef.get().getRepeatMode() == 1) {
                final AudioDataPositionBean bean = serviceRef.get().cacheManager.audioSerBean.getCachePos(dataSource, musicInfo.courseId);
                if (EmptyUtils.isNotEmpty(bean)) {
                    bean.init();
                }
            } else {
                final AudioDataPositionBean bean = new AudioDataPositionBean();
                bean.currentPosition = getPosition();
                bean.duration = getDuration();
                bean.isComplet = completed;
                serviceRef.get().cacheManager.audioSerBean.addCachePos(dataSource, musicInfo.courseId, bean);
            }
            // A book or themed book not yet completed but at 99 percent or more counts as
            // finished. For example, 59500 of 60000 ms gives 5950000 / 60000 = 99 in integer
            // division, so the FINISH mark is requested.
            if (("BOOK".equalsIgnoreCase(musicInfo.albumType) || "THEME_BOOK".equalsIgnoreCase(musicInfo.albumType)) && !completed && ((getPosition() * 100) / getDuration()) >= 99) {
                serviceRef.get().cacheManager.requestBookMark(musicInfo.courseId, "FINISH");
            }
            // Ends the play-time measurement that reportPlayEvent(true) started in CMDOPEN.
            reportPlayEvent(false);
        }
        // Drops any queued CMDOPEN so a pending start can't run against the released player.
        playbackHandler.removeMessages(1);
        mediaPlayer.reset();
        mediaPlayer.release();
        opened = false;
        completed = false;
        positionTimer.cancel();
        stopUpdates();
        progressPercent = 0;
        // The next track plays unless pause() is called again.
        shouldPlay = true;
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().loading = false;
        }
    }

    /**
     * With true, sends the start of the audioPlayTime measurement with no properties; with false,
     * sends its end with album and lesson properties. The content property is set only for the
     * listed album types. The type property is always set, with one label for FREE and another for
     * every other type. Exceptions while building the JSON are printed and swallowed.
     */
    private void reportPlayEvent(boolean isPlay) {
        if (EmptyUtils.isEmpty(serviceRef.get())) {
            return;
        }
        if (isPlay) {
            serviceRef.get().sendSensorEvent("audioPlayTime", null, "start");
        } else {
            try {
                HashMap<String, String> map = new HashMap<>();
                if ("AUDIO".equalsIgnoreCase(musicInfo.albumType)) {
                    map.put("content", "课程");
                } else if ("BOOK".equalsIgnoreCase(musicInfo.albumType) || "THEME_BOOK".equalsIgnoreCase(musicInfo.albumType)) {
                    map.put("content", "听好书");
                } else if ("RECOMMEND".equalsIgnoreCase(musicInfo.albumType) || "THEME_RECOMMEND".equalsIgnoreCase(musicInfo.albumType)) {
                    map.put("content", "推荐页");
                }
                if ("FREE".equalsIgnoreCase(musicInfo.albumType)) {
                    map.put("type", "免费专栏");
                } else {
                    map.put("type", "普通课");
                }
                map.put("album_name", musicInfo.albumTitle);
                map.put("lesson_name", musicInfo.courseTitle);
                serviceRef.get().sendSensorEvent("audioPlayTime", JsonUtils.toJson(map), "end");
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Besides pausing the player, removes a queued CMDOPEN so a start still waiting on preparation
     * doesn't resume sound. It pauses rather than cancels the points timer, so CMDOPEN can resume
     * it with its remaining time, and it stops the progress loop.
     */
    public void pause() {
        shouldPlay = false;
        reportPlayEvent(false);
        playbackHandler.removeMessages(1);
        mediaPlayer.pause();
        positionTimer.pause();
        stopUpdates();
    }

    /**
     * Both getters return 0 until onPrepared has run, so callers such as updateProgress get 0
     * instead of querying an unprepared player.
     */
    public long getDuration() {
        if (opened) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    public long getPosition() {
        if (opened) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Returns the requested position, not the one the player actually lands on.
     */
    public long seekTo(final long whereto) {
        mediaPlayer.seekTo(((int) whereto));
        return whereto;
    }

    /**
     * Persists the speed through AudioProxyManager so openSource applies it to later tracks.
     */
    public void setSpeed(final float speed) {
        mediaPlayer.setSpeed(speed);
        AudioProxyManager.getInstance(serviceRef.get()).saveSpeed(speed);
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    public void setVolume(final float vol) {
        mediaPlayer.setVolume(vol, vol);
    }

    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    /**
     * Marks the player opened and restores the saved position for this track and course. If the
     * saved entry belongs to a completed track, it is reset through init instead, so the track
     * plays from the start.
     */
    @Override
    public void onPrepared(IMediaPlayer arg0) {
        opened = true;
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            final AudioDataPositionBean bean = serviceRef.get().cacheManager.audioSerBean.getCachePos(dataSource, musicInfo.courseId);
            if (EmptyUtils.isNotEmpty(bean)) {
                if (bean.isComplet) {
                    bean.init();
                } else {
                    // resume from the cached position, kept inside the track
                    seekPosition = bean.currentPosition;
                    if (seekPosition != -1) {
                        final long duration = getDuration();
                        // A position at or past the end moves 3 seconds before it, so a cached
                        // 62000 ms on a 60000 ms track seeks to 57000; a negative position becomes
                        // 0.
                        if (seekPosition >= duration) {
                            seekPosition = duration - 3000;
                        } else if (seekPosition < 0) {
                            seekPosition = 0;
                        }
                        seekTo(seekPosition);
                        seekPosition = -1;
                    }
                }
            }
            serviceRef.get().broadcastPreparing(false);
            serviceRef.get().notifyChange("com.welrovex.danke.metachanged");
        }
    }

    /**
     * Keeps the CPU awake for 30 seconds while completion is handled, stops the progress loop and
     * pushes a final 100 percent, which may also start an unlock request. Setting completed makes
     * release save the track as complete, so the next onPrepared starts it from the beginning.
     * Book types also get a FINISH mark, and an audioEnd event is sent.
     */
    @Override
    public void onCompletion(IMediaPlayer arg0) {
        serviceRef.get().wakeLock.acquire(30000);
        stopUpdates();
        updateProgress(true);
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            completed = true;
            serviceRef.get().broadcastComplete();
            if ("BOOK".equalsIgnoreCase(musicInfo.albumType) || "THEME_BOOK".equalsIgnoreCase(musicInfo.albumType)) {
                serviceRef.get().cacheManager.requestBookMark(musicInfo.courseId, "FINISH");
            }
            try {
                HashMap<String, String> map = new HashMap<>();
                if ("AUDIO".equalsIgnoreCase(musicInfo.albumType)) {
                    map.put("content", "课程");
                } else if ("BOOK".equalsIgnoreCase(musicInfo.albumType) || "THEME_BOOK".equalsIgnoreCase(musicInfo.albumType)) {
                    map.put("content", "听好书");
                } else if ("RECOMMEND".equalsIgnoreCase(musicInfo.albumType) || "THEME_RECOMMEND".equalsIgnoreCase(musicInfo.albumType)) {
                    map.put("content", "推荐页");
                }
                if ("FREE".equalsIgnoreCase(musicInfo.albumType)) {
                    map.put("type", "免费专栏");
                } else {
                    map.put("type", "普通课");
                }
                map.put("album_name", musicInfo.albumTitle);
                map.put("lesson_name", musicInfo.courseTitle);
                serviceRef.get().sendSensorEvent("audioEnd", JsonUtils.toJson(map), null);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        // Posts codes 1 and 3 to the handler from setHandler.
        handler.sendEmptyMessage(1);
        handler.sendEmptyMessage(3);
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        // Ignores updates for cached tracks, which keep 100 percent, and 0 percent updates, so a 0
        // never overwrites the stored value.
        if (!fromCache && percent != 0) {
            if (EmptyUtils.isNotEmpty(serviceRef.get())) {
                serviceRef.get().sendBufferProgress(percent);
            }
            bufferPercent = percent;
        }
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        LogUtils.log("JDXKMediaService", "Music Server Error what: " + what + " extra: " + extra);
        if (what == -38 || what == 38) {
            return true;
        }
        stop();
        handler.sendEmptyMessageDelayed(4, 2000);
        return true;
    }

    /**
     * True when the track has a points token, the service is alive and the cache holds no book
     * verification for the course; a null musicInfo gives false.
     */
    private boolean isPointsRequired() {
        return EmptyUtils.isNotEmpty(musicInfo) && EmptyUtils.isNotEmpty(musicInfo.pointsToken) && EmptyUtils.isNotEmpty(serviceRef.get()) && EmptyUtils.isEmpty(serviceRef.get().cacheManager.audioNoSerBean.getBookVerify(musicInfo.courseId));
    }

    /**
     * CMDTIMECHANGED pushes progress and reposts itself every 600 ms until stopUpdates removes it.
     * CMDOPEN waits for preparation, then starts playback unless the service holds
     * preparingLocked, records study progress and broadcasts the change. The sleep codes start the
     * sleep timer.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case CMDTIMECHANGED:
                updateProgress(false);
                playbackHandler.sendEmptyMessageDelayed(0, 600);
                break;
            case CMDOPEN:
                if (opened) {
                    // With preparingLocked set, the track stays prepared but silent: progress is
                    // pushed, a pause notice goes out and the lock is cleared, so a later CMDOPEN
                    // starts it.
                    if (EmptyUtils.isNotEmpty(serviceRef.get()) && serviceRef.get().preparingLocked) {
                        updateProgress(false);
                        serviceRef.get().notifyChange("com.welrovex.danke.pause");
                        serviceRef.get().setPreparingLocked(false);
                    } else {
                        mediaPlayer.start();
                        startUpdates();
                        // Starts the points countdown for tracks that need it. A paused timer
                        // keeps its remaining time; a fresh one gets pointsSeconds, so 30 becomes
                        // 30000 ms.
                        if (isPointsRequired() && !positionTimer.isRunning()) {
                            if (!positionTimer.isPaused()) {
                                positionTimer.setDuration(musicInfo.pointsSeconds * 1000L);
                                positionTimer.setListener(this);
                            }
                            positionTimer.start();
                        }
                        reportPlayEvent(true);
                    }
                    // Uploads a study record for videos and for every album type other than the
                    // two recommend types.
                    if (EmptyUtils.isNotEmpty(serviceRef.get())) {
                        if ("VIDEO".equalsIgnoreCase(musicInfo.albumType)) {
                            final GetStudyRecordUploadData data = new GetStudyRecordUploadData();
                            data.targetType = "VIDEO";
                            data.liveId = musicInfo.albumId;
                            data.indexId = musicInfo.videoIndex;
                            serviceRef.get().cacheManager.uploadStudyRecord(data);
                        } else if (!"RECOMMEND".equalsIgnoreCase(musicInfo.albumType) && !"THEME_RECOMMEND".equalsIgnoreCase(musicInfo.albumType)) {
                            final GetStudyRecordUploadData data = new GetStudyRecordUploadData();
                            data.targetType = "AUDIO";
                            data.albumId = musicInfo.albumId;
                            data.courseId = musicInfo.courseId;
                            serviceRef.get().cacheManager.uploadStudyRecord(data);
                        }
                    }
                    // The audioPlay event is sent only while canPlay holds, which pause() clears.
                    if (canPlay() && EmptyUtils.isNotEmpty(serviceRef.get())) {
                        try {
                            HashMap<String, String> map = new HashMap<>();
                            if ("AUDIO".equalsIgnoreCase(musicInfo.albumType)) {
                                map.put("content", "课程");
                            } else if ("BOOK".equalsIgnoreCase(musicInfo.albumType) || "THEME_BOOK".equalsIgnoreCase(musicInfo.albumType)) {
                                map.put("content", "听好书");
                            } else if ("RECOMMEND".equalsIgnoreCase(musicInfo.albumType) || "THEME_RECOMMEND".equalsIgnoreCase(musicInfo.albumType)) {
                                map.put("content", "推荐页");
                            }
                            if ("FREE".equalsIgnoreCase(musicInfo.albumType)) {
                                map.put("type", "免费专栏");
                            } else {
                                map.put("type", "普通课");
                            }
                            map.put("album_name", musicInfo.albumTitle);
                            map.put("lesson_name", musicInfo.courseTitle);
                            serviceRef.get().sendSensorEvent("audioPlay", JsonUtils.toJson(map), null);
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                    if (EmptyUtils.isNotEmpty(serviceRef.get())) {
                        serviceRef.get().broadcastPreparing(false);
                        serviceRef.get().notifyChange("com.welrovex.danke.change_music");
                        serviceRef.get().notifyChange("com.welrovex.danke.metachanged");
                    }
                } else {
                    // not prepared yet, try again later
                    playbackHandler.sendEmptyMessageDelayed(CMDOPEN, 700);
                }
                break;
            // 900000, 1800000 and 3600000 ms are 15, 30 and 60 minutes.
            case CMDSLEEPONE:
                sleepTimer.setDuration(900000);
                sleepTimer.setListener(serviceListener);
                sleepTimer.start();
                break;
            case CMDSLEEPTHREE:
                sleepTimer.setDuration(1800000);
                sleepTimer.setListener(serviceListener);
                sleepTimer.start();
                break;
            case CMDSLEEPSIX:
                sleepTimer.setDuration(3600000);
                sleepTimer.setListener(serviceListener);
                sleepTimer.start();
                break;
            default:
                break;
        }
    }

    /**
     * Relays each points-timer tick to every registered ProgressListener. beginBroadcast and
     * finishBroadcast must be paired, and a RemoteException from one listener is printed so the
     * others still get the tick.
     */
    @Override
    public void onProgress(long millisUntilFinished) {
        if (EmptyUtils.isNotEmpty(progressCallbacks)) {
            final int count = progressCallbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                final ProgressListener progressListener = progressCallbacks.getBroadcastItem(i);
                try {
                    progressListener.onTick(millisUntilFinished);
                } catch (RemoteException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            progressCallbacks.finishBroadcast();
        }
    }

    /**
     * When the points countdown ends, verifies the book if points are still required, then tells
     * every ProgressListener that the countdown has finished.
     */
    @Override
    public void onFinish() {
        if (EmptyUtils.isNotEmpty(serviceRef.get()) && isPointsRequired()) {
            serviceRef.get().cacheManager.verifyBook(musicInfo);
        }
        if (EmptyUtils.isNotEmpty(progressCallbacks)) {
            final int count = progressCallbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                final ProgressListener progressListener = progressCallbacks.getBroadcastItem(i);
                try {
                    progressListener.onFinish();
                } catch (RemoteException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            progressCallbacks.finishBroadcast();
        }
    }

    /**
     * Removing the queued CMDTIMECHANGED is what ends the 600 ms loop in handleMessage.
     */
    public void stopUpdates() {
        playbackHandler.removeMessages(AudioPlayer.CMDTIMECHANGED);
    }

    /**
     * Clears first so that calling it twice doesn't run two progress loops.
     */
    public void startUpdates() {
        stopUpdates();
        playbackHandler.sendEmptyMessage(AudioPlayer.CMDTIMECHANGED);
    }

    /**
     * Computes percent as position * 100 / duration in integer division, forced to 100 when
     * finished and to 0 when duration is 0; 45000 of 60000 ms gives 75. At 90 or more, while the
     * service flags isAudioOrVideo, an unlock is requested. The value is then stored and sent to
     * every PlaybackListener.
     */
    private void updateProgress(final boolean finished) {
        final long position = getPosition();
        final long duration = getDuration();
        long percent;
        if (finished) {
            percent = 100;
        } else if (duration == 0) {
            percent = 0;
        } else {
            percent = (position * 100) / duration;
        }

        if (percent >= 90 && EmptyUtils.isNotEmpty(serviceRef.get()) && serviceRef.get().isAudioOrVideo) {
            requestUnlock();
        }
        progressPercent = percent;
        if (EmptyUtils.isNotEmpty(positionCallbacks)) {
            final int count = positionCallbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                final PlaybackListener listener = positionCallbacks.getBroadcastItem(i);
                try {
                    listener.onProgress(percent);
                } catch (RemoteException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            positionCallbacks.finishBroadcast();
        }
    }

    /**
     * Sends one UNLOCK mark for an audio or video track; other album types send nothing. On code 0
     * the service clears isAudioOrVideo, which stops further triggers from updateProgress, and
     * unlocks the course. The audio callback clears markRequest after any response, the video
     * callback only after a failure. After a video success, no further request goes out until
     * play() clears it.
     */
    private void requestUnlock() {
        if (markRequest != null) {
            return;
        }
        if ("AUDIO".equalsIgnoreCase(musicInfo.albumType)) {
            final GetTextAudioMarkData data = new GetTextAudioMarkData();
            data.type = "UNLOCK";
            data.courseId = musicInfo.courseId;
            data.toParams();
            markRequest = RequestApi.getInstance().postAudioMark(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData requestData, int code, String message, BaseResponse<BaseResponseData> response) {
                    if (code == 0) {
                        serviceRef.get().isAudioOrVideo = false;
                        serviceRef.get().unlockCourse();
                    }
                    markRequest = null;
                }
            });
        } else if ("VIDEO".equalsIgnoreCase(musicInfo.albumType)) {
            final GetVideoMarkData data = new GetVideoMarkData();
            data.index = musicInfo.videoIndex;
            data.videoId = musicInfo.albumId;
            data.type = "UNLOCK";
            data.toParams();
            markRequest = RequestApi.getInstance().postVideoMark(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData requestData, int code, String message, BaseResponse<BaseResponseData> response) {
                    if (code == 0) {
                        serviceRef.get().isAudioOrVideo = false;
                        serviceRef.get().unlockCourse();
                    } else {
                        markRequest = null;
                    }
                }
            });
        }
    }

    /**
     * Each register and unregister method ignores null listeners.
     */
    public void registerProgressCallback(ProgressListener listener) {
        if (EmptyUtils.isEmpty(listener)) {
            return;
        }
        progressCallbacks.register(listener);
    }

    public void unregisterProgressCallback(ProgressListener listener) {
        if (EmptyUtils.isEmpty(listener)) {
            return;
        }
        progressCallbacks.unregister(listener);
    }

    public void registerPositionCallback(PlaybackListener listener) {
        if (EmptyUtils.isEmpty(listener)) {
            return;
        }
        positionCallbacks.register(listener);
    }

    public void unregisterPositionCallback(PlaybackListener listener) {
        if (EmptyUtils.isEmpty(listener)) {
            return;
        }
        positionCallbacks.unregister(listener);
    }

    public void registerServiceCallback(CompleteListener listener) {
        if (EmptyUtils.isEmpty(listener)) {
            return;
        }
        serviceCallbacks.register(listener);
    }

    public void unregisterServiceCallback(CompleteListener listener) {
        if (EmptyUtils.isEmpty(listener)) {
            return;
        }
        serviceCallbacks.unregister(listener);
    }

    public long getProgress() {
        return progressPercent;
    }

    /**
     * kill unregisters every listener in all three lists, and RemoteCallbackList accepts no
     * registrations after it.
     */
    public void killCallbacks() {
        positionCallbacks.kill();
        progressCallbacks.kill();
        serviceCallbacks.kill();
    }

    /**
     * True while the points countdown is running or paused and the course has no book verification
     * cached.
     */
    public boolean isPayRequired() {
        return (positionTimer.isPaused() || positionTimer.isRunning()) && EmptyUtils.isNotEmpty(serviceRef.get()) && EmptyUtils.isEmpty(serviceRef.get().cacheManager.audioNoSerBean.getBookVerify(musicInfo.courseId));
    }

    public boolean canPlay() {
        return shouldPlay;
    }

    public long getPositionTimerValue() {
        return positionTimer.getRemainingTime();
    }

    /**
     * Receives the sleep timer's events and holds the service and player weakly, so a running
     * timer keeps neither alive. Each tick goes to every CompleteListener in the player's
     * serviceCallbacks.
     */
    private static class ServiceListener implements CountdownTimer.TimerListener {
        private final WeakReference<JDXKMediaService> serviceRef;
        private final WeakReference<AudioPlayer> playerRef;

        public ServiceListener(JDXKMediaService service, AudioPlayer player) {
            serviceRef = new WeakReference<>(service);
            playerRef = new WeakReference<>(player);
        }

        @Override
        public void onProgress(long millisUntilFinished) {
            if (EmptyUtils.isNotEmpty(playerRef.get())) {
                if (EmptyUtils.isNotEmpty(playerRef.get().serviceCallbacks)) {
                    final int count = playerRef.get().serviceCallbacks.beginBroadcast();
                    for (int i = 0; i < count; i++) {
                        final CompleteListener listener = playerRef.get().serviceCallbacks.getBroadcastItem(i);
                        try {
                            listener.onTick(millisUntilFinished);
                        } catch (RemoteException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                    playerRef.get().serviceCallbacks.finishBroadcast();
                }
            }
        }

        @Override
        public void onFinish() {
            if (EmptyUtils.isNotEmpty(serviceRef.get())) {
                serviceRef.get().broadcastTimeModeFinish();
                serviceRef.get().notifyChange("com.welrovex.danke.pause");
                // When the sleep timer ends, listeners get a time-mode-finish broadcast and a
                // pause notice, then stopSleepTimer is called.
                serviceRef.get().stopSleepTimer();
            }
            // The CompleteListener onFinish calls come last, after the service has been told, and
            // are skipped if the player is already gone.
            if (EmptyUtils.isNotEmpty(playerRef.get()) && EmptyUtils.isNotEmpty(playerRef.get().serviceCallbacks)) {
                final int count = playerRef.get().serviceCallbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    final CompleteListener listener = playerRef.get().serviceCallbacks.getBroadcastItem(i);
                    try {
                        listener.onFinish();
                    } catch (RemoteException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
                playerRef.get().serviceCallbacks.finishBroadcast();
            }
        }
    }

    public int getSleepMode() {
        return sleepMode;
    }

    /**
     * Choosing the current mode again does nothing, so a running timer isn't restarted. Otherwise
     * the old timer is cancelled first, and modes 2, 3 and 4 post their sleep code. Any other mode
     * is still stored but leaves no timer running.
     */
    public void setSleepMode(int mode) {
        if (sleepMode == mode) {
            return;
        }
        stopSleepTimer();
        sleepMode = mode;
        switch (sleepMode) {
            case 2:
                playbackHandler.sendEmptyMessage(CMDSLEEPONE);
                break;
            case 3:
                playbackHandler.sendEmptyMessage(CMDSLEEPTHREE);
                break;
            case 4:
                playbackHandler.sendEmptyMessage(CMDSLEEPSIX);
                break;
            default:
                break;
        }
    }

    public long getSleepTimerValue() {
        return sleepTimer.getRemainingTime();
    }

    /**
     * Resets sleepMode to -1, so any later setSleepMode call with a real mode starts a new timer.
     */
    public void stopSleepTimer() {
        sleepTimer.cancel();
        sleepMode = -1;
    }

    /**
     * Shows loading at buffering start only if the service is playing, and hides it at buffering
     * end; returns false in every case.
     */
    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        if (EmptyUtils.isEmpty(serviceRef.get())) {
            return false;
        }
        if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
            if (EmptyUtils.isNotEmpty(serviceRef.get()) && serviceRef.get().isPlaying()) {
                serviceRef.get().setLoading(true);
            }
        } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
            if (EmptyUtils.isNotEmpty(serviceRef.get())) {
                serviceRef.get().setLoading(false);
            }
        }
        return false;
    }
}
