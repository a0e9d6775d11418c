/*
 * Runs audio playback as an Android service that keeps an ordered queue of track ids (playQueue)
 * with their metadata (infoMap), drives an AudioPlayer whose callbacks post to a background
 * HandlerThread, and reports state through broadcasts, a MediaSession and a foreground
 * notification. Commands arrive from start intents, the registered commandReceiver, media session
 * callbacks and clients bound through MediaServiceStub; they go to playNext, playPrevious, play,
 * pauseInternal or stopPlayback, which move queuePosition and call openCurrentTrack to build a
 * one-row cursor for the track and pass its url to the player. Repeat and shuffle modes choose
 * neighbouring indexes, with the static shuffleHistory recording visited positions. notifyChange
 * sends most state broadcasts and saves the queue through PlaybackStore, and an alarm stops the
 * service five minutes after it goes idle while no client is bound.
 */
package com.welrovex.danke.widget.audio;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.welrovex.danke.CompleteListener;
import com.welrovex.danke.PlaybackListener;
import com.welrovex.danke.ProgressListener;
import com.welrovex.danke.R;
import com.welrovex.danke.activity.MainActivity;
import com.welrovex.danke.bean.AlbumCacheBean;
import com.welrovex.danke.bean.AudioDataPositionBean;
import com.welrovex.danke.bean.AudioNoSerBean;
import com.welrovex.danke.bean.AudioSerBean;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.bean.MusicTrack;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.jdxkcompoents.HandlerIMPL;
import com.welrovex.jdxkcompoents.SAHandler;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.NotificationTarget;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Implements HandlerIMPL so SAHandler.SafeHandler can be built with this service as its callback
 * target; handleMessage is empty here, so safeHandler is only used for posting runnables onto the
 * main thread.
 */
public class JDXKMediaService extends Service implements HandlerIMPL {
    public static final String PLAY_CHANGE_MUSIC = "com.welrovex.danke.change_music";
    public static final String REPEATMODECHANGED = "com.welrovex.danke.repeatmodechanged";
    /**
     * Repeat modes: REPEAT_CURRENT makes both the next and previous lookups return the current
     * position, while REPEAT_ALL lets them wrap from one end of the queue to the other.
     */
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_CURRENT = 1;
    public static final int REPEAT_ALL = 2;
    /**
     * Shuffle modes: SHUFFLE_NORMAL picks least-visited positions inside the current queue, while
     * SHUFFLE_AUTO replaces the queue with random tracks from the device music library and keeps
     * topping it up.
     */
    public static final int SHUFFLE_NONE = 0;
    public static final int SHUFFLE_NORMAL = 1;
    public static final int SHUFFLE_AUTO = 2;
    public static final String SHUFFLEMODE = "com.welrovex.danke.shufflemodechanged";
    public static final String BUFFERUP = "com.welrovex.danke.bufferup";
    public static final String AUDIOCOMPLETE = "com.welrovex.danke.audiocomplete";
    public static final String AUDIOPREPAREING = "com.welrovex.danke.prepareding";
    public static final String LOADING = "com.welrovex.danke.loading";
    public static final String PROGRESS = "com.welrovex.danke.progress";
    public static final String POSITION_CHANGED = "com.welrovex.danke.positionchanged";
    public static final String NON_EXIST_NEXT = "com.welrovex.danke.nonextaudio";
    public static final String NON_EXIST_PRE = "com.welrovex.danke.nopreaudio";
    public static final String TIME_MODE_FINISH = "com.welrovex.danke.timemodeaudiofinish";
    public static final String START_STUDY = "com.welrovex.danke.startstudy";
    public static final String START_PLAY = "com.welrovex.danke.startplay";
    public static final String OPEN_CURRENT_MUSIC = "com.welrovex.danke.opencurrentmusic";
    public static final String UNLOCK_COURSE_ACTION = "com.welrovex.danke.unlockcourseaction";
    public static final String MULTI_PROCESS_SENSORS = "com.welrovex.danke.multiprocesssensors";
    public static final String INTENT_EXTRA_TYPE = "type";
    public static final String INTENT_EXTRA_COURSE_ID = "courseId";
    public static final String INTENT_EXTRA_ALBUM_ID = "albumId";
    public static final String INTENT_EXTRA_VIDEO_ID = "videoId";
    public static final String INTENT_EXTRA_VIDEO_INDEX = "index";
    public static final String INTENT_EXTRA_URL = "url";
    public static final String INTENT_BUFFER_PROGRESS = "progress";
    /**
     * The media notification uses id 1000 and the placeholder started in
     * createForegroundNotification uses 1001 (NOTIFICATION_ID + 1); stopForegroundNotification
     * cancels both.
     */
    public static final int NOTIFICATION_ID = 1000;
    public static final String FOREGROUND_NOTIIFY_ID = "jdxk_audioservice";
    public static final String NOTIFY_ID = "jdxk_audio";
    private static final String NAME_TAG = "JDXKMediaService";
    private static final String SERVICE_CMD = "com.welrovex.danke.musicservicecommand";
    private static final String TOGGLE_PAUSE_ACTION = "com.welrovex.danke.togglepause";
    private static final String PAUSE_ACTION = "com.welrovex.danke.pause";
    private static final String STOP_ACTION = "com.welrovex.danke.stop";
    private static final String NEXT_ACTION = "com.welrovex.danke.next";
    private static final String REPEAT_ACTION = "com.welrovex.danke.repeat";
    private static final String SHUFFLE_ACTION = "com.welrovex.danke.shuffle";
    private static final String GET_TRACK_INFO = "com.welrovex.danke.gettrackinfo";
    private static final String LOCK_ACTION = "com.welrovex.danke.lock";
    private static final String SHUTDOWN = "com.welrovex.danke.shutdown";
    /**
     * Five minutes in milliseconds, added to SystemClock.elapsedRealtime() when the shutdown alarm
     * is armed.
     */
    private static final int SHUTDOWN_DELAY = 300000;
    private static final String SERVICE_CMDNAME = "command";
    private static final String CMDNEXT = "next";
    private static final String CMDPREVIOUS = "previous";
    private static final String CMDTOGGLEPAUSE = "togglepause";
    private static final String CMDPAUSE = "pause";
    private static final String CMDPLAY = "play";
    private static final String CMDSTOP = "stop";
    private static final String MUSIC_META_CHANGED = "com.welrovex.danke.metachanged";
    private static final String MUSIC_QUEUE_CHANGED = "com.welrovex.danke.queuechanged";
    private static final String APP_PACKAGE_NAME = "com.welrovex.danke";
    private static final String ANDROID_PACKAGE_NAME = "com.android.music";
    private static final String PLAYSTATE_CHANGED = "com.welrovex.danke.playstatechanged";
    private static final String SET_QUEUE_POSITION = "com.welrovex.danke.setqueue";
    private static final String LAST_LOGIN = "last_login";
    private static final String USER_ID = "uid";
    private static final String EXTRA_PLAYING = "playing";
    private static final String EXTRA_ALBUM_URI = "albumuri";
    private static final String EXTRA_ID = "id";
    private static final String Extra_ALBUM = "album";
    private static final String Extra_TRACK = "track";
    private static final String Extra_ARTIST = "artist";
    private static final String Extra_POSITION = "position";
    private static final String Extra_DURATION = "duration";
    /**
     * Extra set on intents forwarded by MediaButtonIntentReceiver; onStartCommand hands such
     * intents back through completeWakefulIntent after dispatching them.
     */
    private static final String MEDIABUTTON_KNEED = "frommediabutton";
    /**
     * Holds the same string as LOCK_ACTION, so lock broadcasts received under the registered
     * LOCK_ACTION reach the CHANGE_LOCK branch of handleCommandIntent.
     */
    private static final String CHANGE_LOCK = "com.welrovex.danke.lock";
    private static final String SCREEN_OFF = "android.intent.action.SCREEN_OFF";
    private static final String Intent_LOCK = "islock";
    private static final String AUDIOSESSIONID = "android.media.extra.AUDIO_SESSION";
    /**
     * Message codes for playbackHandler: the focus listener sends FOCUSCHANGE with the focus
     * change in arg1, pauseInternal removes pending MSG_PROGRESS, and TRACK_ENDED is checked to
     * tell whether a track end is still waiting to be handled.
     */
    private static final int FOCUSCHANGE = 5;
    private static final int TRACK_ENDED = 1;
    private static final int MSG_PROGRESS = 7;
    private static final String PLAYERCLOSE = "android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION";
    private static final String PKGNAME = "android.media.extra.PACKAGE_NAME";
    /**
     * Column order matches the row loadCursor builds from MusicInfo: courseId, author, albumTitle,
     * name, url, cover, albumId, teacherId, duration. So DATA holds the playable url, MIME_TYPE
     * holds the cover url and ARTIST_ID holds the teacher id, and the getCurrent getters read them
     * by these column names.
     */
    private static final String[] cursorColumns = new String[]{
            "courseid", MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.MIME_TYPE, MediaStore.Audio.AudioColumns.ALBUM_ID, MediaStore.Audio.AudioColumns.ARTIST_ID, MediaStore.Audio.AudioColumns.DURATION
    };
    /**
     * Both are static, so history survives a new service instance in the same process; entries are
     * queue positions, except in auto shuffle where refillShuffleQueue adds indexes into
     * allTrackIds, and the list is trimmed to 1000 entries on each add.
     */
    private static final ShuffleSelector shuffleRandom = new ShuffleSelector();
    private static final LinkedList<Integer> shuffleHistory = new LinkedList<>();
    private final IBinder binder = new MediaServiceStub(this);
    public AudioPlayer playerEngine;
    private boolean shutdownScheduled;
    private NotificationManager notificationManager;
    private AlarmManager alarmManager;
    private PendingIntent shutdownIntent;
    private boolean progressPosting;
    private HandlerThread handlerThread;
    private MediaSession mediaSession;
    private PlaybackHandler playbackHandler;
    private SAHandler.SafeHandler safeHandler;
    /**
     * Changed only by setPlayState; releaseIfIdle, onUnbind, updateMediaSession and the broadcast
     * extras all read it.
     */
    private boolean playing = false;
    private boolean locked;
    /**
     * One-row cursor describing the open track, or null when nothing is open; the getCurrent
     * getters return null or -1 while it is null, and requestFocusAndPlay reopens the current
     * track when it is empty.
     */
    private Cursor currentCursor;
    private AudioManager audioManager;
    private boolean queueFinished;
    private ComponentName mediaButtonReceiver;
    private long lastStopTime;
    /**
     * Focus changes are forwarded as FOCUSCHANGE messages, so they are handled on the playback
     * handler thread rather than on the thread that delivers the callback.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            playbackHandler.obtainMessage(FOCUSCHANGE, focusChange, 0).sendToTarget();
        }
    };
    private Notification foregroundNotification;
    private boolean bound = false;
    /**
     * stopSelf(lastStartId) only stops the service if no newer start command has arrived since
     * this id was recorded.
     */
    private int lastStartId = -1;
    /**
     * queuePosition and nextPosition index into this list; the same track id can appear at more
     * than one position.
     */
    private final ArrayList<MusicTrack> playQueue = new ArrayList<>(100);
    /**
     * Track metadata keyed by track id; setPlaylist swaps in the caller's map itself, appendTracks
     * merges into the current one, and removals drop entries by id.
     */
    private HashMap<Long, MusicInfo> infoMap = new HashMap<>();
    /**
     * Ids of every device track with is_music=1, loaded by loadAllTrackIds and used only by auto
     * shuffle to draw random tracks.
     */
    private long[] allTrackIds = null;
    public PlaybackStore cacheManager;
    public boolean loading;
    public boolean preparingLocked;
    public boolean isAudioOrVideo;
    public boolean playingDownloadedFile;
    public PowerManager.WakeLock wakeLock;
    public boolean pausedByUser = false;
    public int repeatMode = REPEAT_NONE;
    private boolean preparing;
    private MusicInfo currentInfo;
    private final boolean initialized = true;
    /**
     * -1 means no preset next track; playNext uses a non-negative value directly instead of
     * computing one, and appendTracks with position 2 sets it to the inserted block.
     */
    private int nextPosition = -1;
    /**
     * -1 means no current track; removeRangeInternal resets it to -1 when the queue is emptied.
     */
    private int queuePosition = -1;
    private int shuffleMode = SHUFFLE_NONE;
    private final int progressNotificationId = 1000;
    private final int foregroundNotificationId = 1001;
    /**
     * Reposts itself every 1000 ms on playbackHandler and broadcasts PROGRESS each time;
     * handleCommandIntent removes it once a PROGRESS intent arrives while nothing is playing.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            notifyChange(PROGRESS);
            playbackHandler.postDelayed(progressRunnable, 1000);
        }
    };
    /**
     * Latest cover-loading task for the media session; each metadata or queue change cancels the
     * previous one before starting a new one.
     */
    private com.common.async.task.BackgroundTask artworkTask;

    /**
     * The handler thread must exist before AudioPlayer and the focus listener, which post to
     * playbackHandler. The shutdown alarm is armed at creation, so a service that is never used
     * stops after five minutes. loadCache loads the saved state through cacheManager.loadCache.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The handler thread runs at background priority, and its looper backs playbackHandler,
        // which the player and focus listener post to.
        handlerThread = new HandlerThread("MusicPlayerHandler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        playbackHandler = new PlaybackHandler(this, handlerThread.getLooper());
        // Runs on the main looper; buildForegroundNotification posts the Glide cover load through
        // it.
        safeHandler = new SAHandler.SafeHandler(Looper.getMainLooper(), this);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initMediaSession();
        }

        // On Android O and later this puts the service in the foreground at once with a
        // placeholder notification; below O the call returns without doing anything.
        createForegroundNotification();

        playerEngine = new AudioPlayer(this);
        playerEngine.setHandler(playbackHandler);
        cacheManager = new PlaybackStore(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(SERVICE_CMD);
        filter.addAction(TOGGLE_PAUSE_ACTION);
        filter.addAction(PAUSE_ACTION);
        filter.addAction(STOP_ACTION);
        filter.addAction(NEXT_ACTION);
        filter.addAction(REPEAT_ACTION);
        filter.addAction(SHUFFLE_ACTION);
        filter.addAction(GET_TRACK_INFO);
        filter.addAction(SCREEN_OFF);
        filter.addAction(LOCK_ACTION);
        filter.addAction(PROGRESS);
        filter.addAction(SET_QUEUE_POSITION);
        if (Build.VERSION.SDK_INT >= 33) {
            // 33 = TIRAMISU, 4 = Context.RECEIVER_NOT_EXPORTED
            registerReceiver(commandReceiver, filter, 4);
        } else {
            registerReceiver(commandReceiver, filter);
        }

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Not reference counted, so the single release in onDestroy drops the lock however many
        // times it was acquired.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.setReferenceCounted(false);

        Intent shutDownIntent = new Intent(this, JDXKMediaService.class);
        shutDownIntent.setAction(SHUTDOWN);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Restarts this service with the SHUTDOWN action when the alarm fires; onStartCommand
        // recognises that action and stops only if idle.
        shutdownIntent = PendingIntent.getService(this, 0, shutDownIntent, 0);

        scheduleShutdown();
        loadCache();
        // The queue change also runs saveQueue(true) inside notifyChange, and both broadcasts
        // carry whatever the current cursor holds, which is nothing yet at creation.
        notifyChange(MUSIC_QUEUE_CHANGED);
        notifyChange(MUSIC_META_CHANGED);


    }


    /**
     * Creates a silent low-importance channel and starts the foreground with a generic title and
     * text, so the service is foreground before any track is open.
     */
    private void createForegroundNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel defaultChannel = new NotificationChannel(FOREGROUND_NOTIIFY_ID, "音频服务", NotificationManager.IMPORTANCE_LOW);
        defaultChannel.setSound(null, null);
        notificationManager.createNotificationChannel(defaultChannel);
        final Notification.Builder builder = new Notification.Builder(this, FOREGROUND_NOTIIFY_ID);

        final Notification notify = builder
                .setContentTitle("Audioplayer")
                .setContentText("Audioplayer is Running...")
                .build();

        builder.setWhen(DateUtils.getCorrectedTime());
        builder.setShowWhen(false);
        builder.setOnlyAlertOnce(true);

        // Uses 1001 so the media notification with id 1000 can later be placed in the foreground
        // by updateForeground without sharing an id with this placeholder.
        startForeground(NOTIFICATION_ID+1, notify);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.log(NAME_TAG, "Got new intent " + intent + ", startId = " + startId);
        lastStartId = startId;
        if (intent != null) {
            if (SHUTDOWN.equals(intent.getAction())) {
                shutdownScheduled = false;
                releaseIfIdle();
                return START_NOT_STICKY;
            }
            handleCommandIntent(intent);
        }
        scheduleShutdown();

        if (intent != null && intent.getBooleanExtra(MEDIABUTTON_KNEED, false)) {
            MediaButtonIntentReceiver.completeWakefulIntent(intent);
        }
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.log(NAME_TAG, "Service bound");
        cancelShutdown();
        bound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.log(NAME_TAG, "Service unbound");
        bound = false;
        if (playing || pausedByUser) {
            return true;
        } else if (playQueue.size() > 0 || playbackHandler.hasMessages(TRACK_ENDED)) {
            scheduleShutdown();
            return true;
        } else {
            stopSelf(lastStartId);
            return true;
        }
    }

    @Override
    public void onRebind(Intent intent) {
        LogUtils.log(NAME_TAG, "onRebind");
        cancelShutdown();
        bound = true;
    }

    @Override
    public void onDestroy() {
        LogUtils.log(NAME_TAG, "Destroying service");
        super.onDestroy();

        Intent audioEffectsIntent = new Intent(PLAYERCLOSE);
        audioEffectsIntent.putExtra(AUDIOSESSIONID, getAudioSessionId());
        audioEffectsIntent.putExtra(PKGNAME, getPackageName());
        sendBroadcast(audioEffectsIntent);

        stopForegroundNotification();
        alarmManager.cancel(shutdownIntent);


        playbackHandler.removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            handlerThread.quitSafely();
        } else {
            handlerThread.quit();
        }

        playerEngine.stop();

        playerEngine.killCallbacks();
        playerEngine = null;

        audioManager.abandonAudioFocus(focusListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSession.release();
        }

        closeCursor();

        unregisterReceiver(commandReceiver);
        wakeLock.release();

    }

    /**
     * Replaces the whole queue and metadata, then opens and starts the start track. Auto shuffle
     * drops to normal shuffle because the queue no longer comes from the library. A negative
     * startPosition picks a random index from the queue size, and history is cleared so the old
     * queue's positions are not reused.
     */
    public void setPlaylist(HashMap<Long, MusicInfo> infos, long[] trackIds, int startPosition) {
        synchronized (this) {
            infoMap = infos;
            if (shuffleMode == SHUFFLE_AUTO) {
                shuffleMode = SHUFFLE_NORMAL;
            }
            insertTracks(trackIds, -1);
            notifyChange(MUSIC_QUEUE_CHANGED);
            if (startPosition >= 0) {
                queuePosition = startPosition;
            } else {
                queuePosition = shuffleRandom.nextIndex(playQueue.size());
            }
            shuffleHistory.clear();
            openQueueFromStart();
            notifyChange(MUSIC_META_CHANGED);
        }
    }

    /**
     * A negative position clears the queue and inserts at 0; a position past the end is clamped to
     * the end, which is how appendTracks appends with Integer.MAX_VALUE. Example: inserting ids
     * [7, 8] at 3 into a five-track queue puts them at 3 and 4 and shifts the old 3 and 4 to 5 and
     * 6; each MusicTrack gets its index within the inserted batch.
     */
    private void insertTracks(long[] list, int position) {
        int len = list.length;
        if (position < 0) {
            playQueue.clear();
            position = 0;
        }
        playQueue.ensureCapacity(playQueue.size() + len);
        if (position > playQueue.size()) {
            position = playQueue.size();
        }
        ArrayList<MusicTrack> toBeInserted = new ArrayList<MusicTrack>(len);
        for (int i = 0; i < list.length; i++) {
            toBeInserted.add(new MusicTrack(list[i], i));
        }
        playQueue.addAll(position, toBeInserted);
        // Only an empty id list with a negative position leaves the queue empty here; the cursor
        // is then closed and listeners told that metadata changed.
        if (playQueue.size() == 0) {
            closeCursor();
            notifyChange(MUSIC_META_CHANGED);
        }
    }

    /**
     * Shared by onStartCommand and commandReceiver. The command extra is read only for
     * SERVICE_CMD, so other intents are matched by action alone, and the first matching branch
     * wins.
     */
    private void handleCommandIntent(Intent intent) {
        String action = intent.getAction();
        String command = SERVICE_CMD.equals(action) ? intent.getStringExtra(SERVICE_CMDNAME) : null;
        LogUtils.log(NAME_TAG, "handleCommandIntent: action = " + action + ", command = " + command);
        if (CMDNEXT.equals(command) || NEXT_ACTION.equals(action)) {
            playNext(false, false);
        } else if (CMDPREVIOUS.equals(command)) {
            playPrevious(false);
        } else if (CMDTOGGLEPAUSE.equals(command) || TOGGLE_PAUSE_ACTION.equals(action)) {
            if (isPlaying()) {
                // Pauses through these paths clear pausedByUser, so a later onUnbind or
                // releaseIfIdle treats the service as idle.
                pauseInternal(true);
                pausedByUser = false;
            } else {
                play();
            }
        } else if (CMDPAUSE.equals(command) || PAUSE_ACTION.equals(action)) {
            pauseInternal(true);
            pausedByUser = false;
        } else if (CMDPLAY.equals(command)) {
            play();
        } else if (CMDSTOP.equals(command) || STOP_ACTION.equals(action)) {
            // Pauses without broadcasting the state change, then releases focus and the foreground
            // and stops the service if it is idle and unbound.
            stopPlayback();
        } else if (REPEAT_ACTION.equals(action)) {
            toggleRepeat();
        } else if (SHUFFLE_ACTION.equals(action)) {
            toggleShuffle();
        } else if (GET_TRACK_INFO.equals(action)) {
            // track info requests get no reply
        } else if (SCREEN_OFF.equals(action)) {
            if (isPlaying() && !locked) {
                // playback continues while the screen is off
            }
        } else if (CHANGE_LOCK.equals(action)) {
            // A lock intent without the extra counts as locked (default true).
            locked = intent.getBooleanExtra(Intent_LOCK, true);
            LogUtils.log(NAME_TAG, "isloced = " + locked);
        } else if (PROGRESS.equals(action)) {
            // The progressPosting flag keeps a second repeating loop from being posted. Because
            // the receiver also listens for PROGRESS, each tick of progressRunnable comes back
            // here; while playing nothing happens, and once playback has stopped the next tick
            // removes the runnable and clears the flag.
            if (isPlaying() && !progressPosting) {
                playbackHandler.post(progressRunnable);
                progressPosting = true;
            } else if (!isPlaying()) {
                playbackHandler.removeCallbacks(progressRunnable);
                progressPosting = false;
            }
        } else if (SET_QUEUE_POSITION.equals(action)) {
            int position = intent.getIntExtra("position", 0);
            // Out-of-range positions are ignored; setQueuePosition itself does no bounds check.
            if (position >= 0 && position < getQueueSize()) {
                setQueuePosition(position);
            }
        }
    }


    /**
     * Passes false so pausing does not broadcast PLAYSTATE_CHANGED, then lets releaseIfIdle drop
     * the foreground and stop the service when nothing keeps it alive.
     */
    private void stopPlayback() {
        pauseInternal(false);
        pausedByUser = false;
        releaseIfIdle();
    }

    public void onPlaylistChanged() {
        notifyChange("com.welrovex.danke.playlistchanged");
    }

    /**
     * Indices past the end are clamped to the last slot, and queuePosition is adjusted so it still
     * points at the same track. Example: current 3, move 1 to 4: the current position lies in [1,
     * 4] and becomes 2, where the old track 3 now sits. Moving 4 to 1 with current 2 shifts
     * current to 3.
     */
    public void moveTrack(int from, int to) {
        synchronized (this) {
            if (from >= playQueue.size())
                from = playQueue.size() - 1;
            if (to >= playQueue.size())
                to = playQueue.size() - 1;

            if (from == to)
                return;

            MusicTrack track = playQueue.remove(from);
            if (from < to) {
                playQueue.add(to, track);
                if (queuePosition == from) {
                    queuePosition = to;
                } else if (queuePosition >= from && queuePosition <= to) {
                    --queuePosition;
                }
            } else if (to < from) {
                playQueue.add(to, track);
                if (queuePosition == from) {
                    queuePosition = to;
                } else if (queuePosition >= to && queuePosition <= from) {
                    ++queuePosition;
                }
            }
            notifyChange(MUSIC_QUEUE_CHANGED);
        }
    }

    /**
     * Cycles only between REPEAT_NONE and REPEAT_CURRENT; from REPEAT_ALL a toggle goes to
     * REPEAT_NONE. Turning repeat-current on switches shuffle off.
     */
    private void toggleRepeat() {
        if (repeatMode == REPEAT_NONE) {
            setRepeatMode(REPEAT_CURRENT);
            if (shuffleMode != SHUFFLE_NONE) {
                setShuffleMode(SHUFFLE_NONE);
            }
        } else {
            setRepeatMode(REPEAT_NONE);
        }
    }

    /**
     * 控制随机播放的逻辑
     */
    private void toggleShuffle() {
        // computeAutoNextIndex checks REPEAT_CURRENT before shuffle, so leaving repeat-current on
        // would keep returning the current track; it is raised to REPEAT_ALL instead.
        if (shuffleMode == SHUFFLE_NONE) {
            setShuffleMode(SHUFFLE_NORMAL);
            if (repeatMode == REPEAT_CURRENT) {
                setRepeatMode(REPEAT_ALL);
            }
        } else if (shuffleMode == SHUFFLE_NORMAL || shuffleMode == SHUFFLE_AUTO) {
            setShuffleMode(SHUFFLE_NONE);
        }
    }

    /**
     * Collects the _ID of every external audio row with is_music=1 into allTrackIds. Returns false
     * and leaves allTrackIds as it was when the cursor is null, has no rows or the query throws a
     * RuntimeException such as a SecurityException; the cursor is closed in every case.
     */
    private boolean loadAllTrackIds() {
        Cursor cursor = null;
        try {
            //查询该手机上所有音乐
            cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media._ID},
                    "is_music=1", null, null);//all music
            if (cursor != null && cursor.getCount() != 0) {
                int count = cursor.getCount();
                long[] list = new long[count];
                for (int i = 0; i < count; ++i) {
                    cursor.moveToNext();
                    list[i] = cursor.getLong(0);
                }
                allTrackIds = list;
                return true;
            }
            return false;
        } catch (RuntimeException ex) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Idle means not playing, not paused by the user and no TRACK_ENDED message pending. A bound
     * service only drops its foreground, focus and session, while an unbound one also stops
     * itself.
     */
    private void releaseIfIdle() {
        if (!isPlaying() && !pausedByUser && !playbackHandler.hasMessages(TRACK_ENDED)) {
            LogUtils.log(NAME_TAG, "Nothing is playing anymore, releasing notification");
            stopForegroundNotification();
            audioManager.abandonAudioFocus(focusListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaSession.setActive(false);
            }
            if (!bound) {
                stopSelf(lastStartId);
            }
        }
    }

    private void stopForegroundNotification() {
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
        notificationManager.cancel(NOTIFICATION_ID + 1);
    }

    /**
     * Acts only while playing. Before pausing it records the current position and duration in the
     * cache under the track path and course id, closes the audio effect session and pauses the
     * player. goToStopped is passed as setPlayState's notify flag, so it decides whether
     * PLAYSTATE_CHANGED is broadcast; the shutdown alarm is re-armed either way.
     */
    public void pauseInternal(boolean goToStopped) {
        LogUtils.log(NAME_TAG, "暂停了");
        synchronized (this) {
            playbackHandler.removeMessages(MSG_PROGRESS);
            if (playing) {
                AudioDataPositionBean cacheBean = new AudioDataPositionBean();
                cacheBean.currentPosition = getCurrentPosition();
                cacheBean.duration = getDuration();
                cacheManager.audioSerBean.addCachePos(getCurrentPath(), getCurrentCourseId(), cacheBean);
                Intent intent = new Intent(PLAYERCLOSE);
                intent.putExtra(AUDIOSESSIONID, getAudioSessionId());
                intent.putExtra(PKGNAME, getPackageName());
                sendBroadcast(intent);

                playerEngine.pause();
                setPlayState(false, goToStopped);
                notifyChange(MUSIC_META_CHANGED);
            }
        }
    }

    /**
     * Uses computeNextIndex with repeat=true, which in normal shuffle pops the last history entry,
     * and with skipTime as force, which wraps from the first track to the last. Example: three
     * tracks, REPEAT_NONE, position 0: skipTime false gives -1 and NON_EXIST_PRE is broadcast,
     * skipTime true gives 2.
     */
    public void playPrevious(boolean skipTime) {
        synchronized (this) {
            LogUtils.log(NAME_TAG, "Going to prev track");
            if (playQueue.size() <= 0) {
                LogUtils.log(NAME_TAG, "No play queue");
                scheduleShutdown();
                return;
            }

            int skipPosition = computeNextIndex(true, skipTime);
            if (skipPosition < 0) {
                broadcastNoPrevious();
                return;
            }

            stopInternal(false);

            // stepping back consumes the history, so the track left is not pushed again
            queuePosition = skipPosition;

            openCurrent();
            play();
            notifyChange(MUSIC_META_CHANGED);
            notifyChange(PLAY_CHANGE_MUSIC);
        }
    }

    /**
     * Clamps the target to [0, duration] before seeking. POSITION_CHANGED only refreshes the media
     * session playback state, since notifyChange returns before broadcasting it. Returns -1 when
     * the player is not ready.
     */
    public long seekTo(long position) {
        if (playerEngine.isReady()) {
            if (position < 0) {
                position = 0;
            } else if (position > playerEngine.getDuration()) {
                position = playerEngine.getDuration();
            }
            long result = playerEngine.seekTo(position);
            notifyChange(POSITION_CHANGED);
            return result;
        }
        return -1;
    }

    public void setSpeed(float speed) {
        if (playerEngine.isReady()) {
            playerEngine.setSpeed(speed);
        }
    }

    /**
     * Returns the index to step back to, or -1. Repeat-current returns the current position, or 0
     * when there is none. Normal shuffle returns the last history entry and removes it only when
     * repeat is true. Other modes step back one and wrap to the last index under REPEAT_ALL or
     * force. Example: five tracks, position 0, REPEAT_ALL gives 4.
     */
    public int computeNextIndex(boolean repeat, boolean force) {
        synchronized (this) {
            if (repeatMode == REPEAT_CURRENT) {
                if (queuePosition < 0) {
                    return 0;
                } else {
                    return queuePosition;
                }
            } else if (shuffleMode == SHUFFLE_NORMAL) {
                int historysize = shuffleHistory.size();
                if (historysize == 0)
                    return -1;

                Integer pos = shuffleHistory.get(historysize - 1);
                if (repeat) {
                    shuffleHistory.remove(historysize - 1);
                }
                return pos;
            } else {
                if (queuePosition > 0) {
                    return queuePosition - 1;
                } else if (repeatMode == REPEAT_ALL || force) {
                    return playQueue.size() - 1;
                } else {
                    return -1;
                }
            }
        }
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    /**
     * nextPosition is recomputed because the repeat mode changes which track follows the current
     * one.
     */
    public void setRepeatMode(int setRepeatmode) {
        synchronized (this) {
            repeatMode = setRepeatmode;
            setNextTrackAuto();
            saveQueue(false);
            notifyChange(REPEATMODECHANGED);
        }
    }

    /**
     * Position 2 inserts the tracks right after the current one and presets nextPosition to the
     * first of them, but only when the current track is not the last. Example: four tracks,
     * current 1: insert at 2, nextPosition 2. With current 3 the tracks are appended at the end
     * instead. If nothing was current, playback starts at 0.
     */
    public void appendTracks(long[] tracks, HashMap<Long, MusicInfo> infos, int position) {
        synchronized (this) {
            infoMap.putAll(infos);
            if (position == 2 && queuePosition + 1 < playQueue.size()) {
                insertTracks(tracks, queuePosition + 1);
                nextPosition = queuePosition + 1;
                notifyChange(MUSIC_QUEUE_CHANGED);
            } else {
                insertTracks(tracks, Integer.MAX_VALUE);
                notifyChange(MUSIC_QUEUE_CHANGED);
            }
            if (queuePosition < 0) {
                queuePosition = 0;
                openCurrent();
                play();
                notifyChange(MUSIC_META_CHANGED);
            }
        }
    }

    /**
     * Returns the service's own map, so callers see and affect later changes.
     */
    public HashMap<Long, MusicInfo> getInfoMap() {
        synchronized (this) {
            return infoMap;
        }

    }

    /**
     * Returns null when queuePosition is out of range or the current id has no metadata.
     */
    public MusicInfo getCurrentInfo() {
        synchronized (this) {
            MusicTrack currentTrack = getCurrentTrack();
            if (EmptyUtils.isNotEmpty(currentTrack) && infoMap.containsKey(currentTrack.mId)) {
                return infoMap.get(currentTrack.mId);
            }
            return null;
        }
    }

    /**
     * Uses computeAutoNextIndex rather than nextPosition, so the result follows the repeat and
     * shuffle rules; in auto shuffle the lookup also tops up the queue.
     */
    public MusicInfo getNextInfo() {
        synchronized (this) {
            MusicTrack track = getTrackAt(computeAutoNextIndex(false));
            if (EmptyUtils.isNotEmpty(track) && infoMap.containsKey(track.mId)) {
                return infoMap.get(track.mId);
            }
            return null;
        }
    }


    /**
     * Copies the ids into a new array in queue order, keeping duplicates at their positions.
     */
    public long[] getAllTrackIds() {
        synchronized (this) {
            int len = playQueue.size();
            long[] list = new long[len];
            for (int i = 0; i < len; ++i) {
                list[i] = playQueue.get(i).mId;
            }
            return list;
        }
    }

    public long getTrackId(int index) {
        synchronized (this) {
            if (index < 0 || index >= playQueue.size())
                return -1;
            return playQueue.get(index).mId;
        }
    }

    public int getQueueSize() {
        synchronized (this) {
            return playQueue.size();
        }
    }

    public int getQueuePosition() {
        synchronized (this) {
            return queuePosition;
        }
    }

    /**
     * Jumps straight to index without recording shuffle history, opens and plays it, and in auto
     * shuffle tops up the queue around the new position.
     */
    public void setQueuePosition(int index) {
        synchronized (this) {
            stopInternal(false);
            queuePosition = index;
            LogUtils.log(NAME_TAG, "setQueuePosition==" + queuePosition);
            openCurrent();
            play();
            notifyChange(MUSIC_META_CHANGED);
            if (shuffleMode == SHUFFLE_AUTO) {
                refillShuffleQueue();
            }
        }
    }

    /**
     * Returns -1 for positions outside the history instead of throwing.
     */
    public int getShuffleHistoryAt(int pos) {
        synchronized (this) {
            if (pos < 0 || pos >= shuffleHistory.size())
                return -1;
            return shuffleHistory.get(pos);
        }
    }

    public int getShuffleHistorySize() {
        synchronized (this) {
            return shuffleHistory.size();
        }
    }

    public int[] getShuffleHistory() {
        synchronized (this) {
            int[] history = new int[shuffleHistory.size()];
            for (int i = 0; i < shuffleHistory.size(); ++i) {
                history[i] = shuffleHistory.get(i);
            }
            return history;
        }
    }

    /**
     * True once nextPosition holds a non-negative index, set by appendTracks or by computing the
     * automatic next track.
     */
    public boolean hasNextPreset() {
        if (nextPosition >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Passes repeat=false so asking does not pop an entry from the shuffle history.
     */
    public boolean hasPrevious() {
        return computeNextIndex(false, false) >= 0;
    }

    /**
     * A preset nextPosition wins over computing one; autoPlay is passed as force, so automatic
     * advances wrap past the end. With no next track NON_EXIST_NEXT is broadcast, and gotoNext
     * also marks the queue finished and stops. Example: three tracks, current 2, REPEAT_NONE, no
     * preset, autoPlay false gives -1.
     */
    public void playNext(boolean autoPlay, boolean gotoNext) {
        LogUtils.log(NAME_TAG, "Going to next track");
        synchronized (this) {
            if (playQueue.size() <= 0) {
                LogUtils.log(NAME_TAG, "No play queue");
                scheduleShutdown();
                return;
            }

            int nextTrackIndex = nextPosition >= 0 ? nextPosition : computeAutoNextIndex(autoPlay);
            if (nextTrackIndex < 0) {
                broadcastNoNext();
                if (gotoNext) {
                    queueFinished = true;
                    markStopped();
                }
                return;
            }

            stopInternal(false);
            setQueuePositionWithHistory(nextTrackIndex);
            openCurrent();
            play();
            notifyChange(MUSIC_META_CHANGED);
            notifyChange(PLAY_CHANGE_MUSIC);
        }
    }

    /**
     * Acts only when getSleepMode() returns 1: it locks the loading flag while a next track is
     * preset, broadcasts TIME_MODE_FINISH and stops the sleep timer.
     */
    public void prepareNextAndPlay() {
        if (1 == getSleepMode()) {
            setPreparingLocked(hasNextPreset());
            broadcastTimeModeFinish();
            stopSleepTimer();
        }
    }

    /**
     * resume=true also calls play(), so the opened track starts with focus, session and
     * notification updates.
     */
    private void openQueueFromStart() {
        openCurrentTrack(true, true);
    }

    /**
     * Loads the current track into the player and recomputes the next track without calling
     * play(), so requestFocusAndPlay can use it without recursing into itself.
     */
    public void openCurrent() {
        openCurrentTrack(false, true);
    }


    /**
     * Stops the old track and closes its cursor first, so an early return leaves nothing open. A
     * track without metadata returns without loading. Otherwise it builds the cursor, updates
     * album state and hands the path to the player. An empty path skips ahead through playNext,
     * which reopens the following track; OPEN_CURRENT_MUSIC is broadcast in both cases.
     */
    private void openCurrentTrack(boolean resume, boolean skip) {

        synchronized (this) {
            LogUtils.log(NAME_TAG, "open current = " + queuePosition);
            closeCursor();
            stopInternal(false);

            if (playQueue.size() == 0 || (infoMap.size() == 0 && queuePosition >= playQueue.size())) {
                notifyEmptyQueue();
                return;
            }
            long trackId = playQueue.get(queuePosition).mId;
            MusicInfo musicInfo = infoMap.get(trackId);
            if (musicInfo == null) {
                return;
            }
            loadCursor(trackId);
            //此处设置全局变量，自动播放下判断是否是音频
            updateAlbumInfo();

            //此处设计不合理,可以改为靠播放器设置
            String playPath = getCurrentPath();
            if (EmptyUtils.isNotEmpty(playPath)) {
                LogUtils.log(NAME_TAG, "current url = " + playPath);
                playerEngine.play(playPath, musicInfo);
                if (resume) {
                    play();
                }
                if (skip) {
                    setNextTrackAuto();
                }
            } else {
                LogUtils.log(NAME_TAG, "url等于null  gotoNext");
                playNext(false, false);
            }
            Intent intent = new Intent(OPEN_CURRENT_MUSIC);
            sendBroadcast(intent);

        }
    }

    /**
     * 更新当前在播的课程类型。
     */
    private void updateAlbumInfo() {
        // Caches the course id and title under the album id, records an "AUDIO" marker under the
        // key uid + "_audio_or_video" (uid -1 when none is stored, so user 42 gives
        // "42_audio_or_video"), sends a START mark request matching the album type, and broadcasts
        // START_STUDY with the track's ids and url.
        this.currentInfo = getCurrentInfo();
        if (EmptyUtils.isNotEmpty(currentInfo)) {
            AlbumCacheBean albumCache = new AlbumCacheBean();
            albumCache.courseId = currentInfo.courseId;
            albumCache.courseTitle = currentInfo.courseTitle;
            cacheManager.audioSerBean.addAlbumCache(currentInfo.albumId, albumCache);


            long uid = SharedPrefsStore.getInstance().getLong(LAST_LOGIN, USER_ID, -1);
            SharedPrefsStore.getInstance().putString(LAST_LOGIN, uid + "_audio_or_video", "AUDIO");
            // The returned index is discarded; in auto shuffle the call still tops up the queue.
            computeAutoNextIndex(false);
            isAudioOrVideo = "AUDIO".equalsIgnoreCase(currentInfo.albumType) ||
                    "VIDEO".equalsIgnoreCase(currentInfo.albumType);

            // The album types are distinct, so these independent checks send at most one mark
            // request; AUDIO and FREE both go to requestTextAudioMark.
            if ("BOOK".equalsIgnoreCase(currentInfo.albumType) ||
                    "THEME_BOOK".equalsIgnoreCase(currentInfo.albumType)) {//共读
                cacheManager.requestBookMark(currentInfo.courseId, "START");
            }
            if ("FREE".equalsIgnoreCase(currentInfo.albumType)) {//整本播放免费
                cacheManager.requestTextAudioMark(currentInfo.courseId, "START");
            }
            if ("LAOYU".equalsIgnoreCase(currentInfo.albumType)) {
                cacheManager.requestLaoYuMixedMark(currentInfo.courseId, "START");
            }
            if ("AUDIO".equalsIgnoreCase(currentInfo.albumType)) {
                cacheManager.requestTextAudioMark(currentInfo.courseId, "START");
            }
            if ("RECOMMEND".equalsIgnoreCase(currentInfo.albumType) ||
                    "THEME_RECOMMEND".equalsIgnoreCase(currentInfo.albumType)) {//推荐
                cacheManager.requestRecommendMark(currentInfo.albumId);
            }
            if ("VIDEO".equalsIgnoreCase(currentInfo.albumType)) {
                cacheManager.requestVideoMark(currentInfo.albumId, currentInfo.videoIndex, "START");
            }
            Intent intent = new Intent();
            intent.setAction(START_STUDY);
            intent.putExtra(INTENT_EXTRA_TYPE, currentInfo.albumType);
            intent.putExtra(INTENT_EXTRA_COURSE_ID, currentInfo.courseId);
            intent.putExtra(INTENT_EXTRA_ALBUM_ID, currentInfo.albumId);
            intent.putExtra(INTENT_EXTRA_URL, currentInfo.url);
            sendBroadcast(intent);
        }
    }

    public AudioSerBean getAudioSerBean() {
        synchronized (this) {
            return cacheManager.audioSerBean;
        }
    }

    public AudioNoSerBean getAudioNoSerBean() {
        synchronized (this) {
            return cacheManager.audioNoSerBean;
        }
    }

    /**
     * START_PLAY is broadcast before audio focus is requested, so it goes out even when focus is
     * denied.
     */
    public void play() {
        queueFinished = false;
        sendBroadcast(new Intent(START_PLAY));
        requestFocusAndPlay(true);
    }

    /**
     * Returns with no other effect when focus is not granted. Otherwise it opens the track if no
     * cursor exists, opens the effect session, re-registers the media button receiver, activates
     * the session and sets the next track: recomputed when freshState is true, kept when false. It
     * then starts progress updates, marks the state playing and cancels the shutdown alarm.
     */
    public void requestFocusAndPlay(boolean freshState) {
        int focusResult = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        LogUtils.log(NAME_TAG, "音频焦点抢占状态码 = " + focusResult);
        if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return;
        }
        if (EmptyUtils.isEmpty(currentCursor)) {
            openCurrent();
        }

        Intent intent = new Intent("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION");
        intent.putExtra(AUDIOSESSIONID, getAudioSessionId());
        intent.putExtra(PKGNAME, getPackageName());
        sendBroadcast(intent);

        audioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(),
                MediaButtonIntentReceiver.class.getName()));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSession.setActive(true);
        }

        if (freshState) {
            setNextTrackAuto();
        } else {
            setNextPosition(nextPosition);
        }
        playerEngine.startProgress();
        playbackHandler.removeMessages(6);
        playbackHandler.sendEmptyMessage(MSG_PROGRESS);
        setPlayState(true, true);
        cancelShutdown();
        // Called again after setPlayState because setPlayState returns early when already playing,
        // and then would not refresh the notification.
        updateForeground();
        notifyChange(MUSIC_META_CHANGED);

    }

    /**
     * Builds a single row in cursorColumns order from the track's MusicInfo and moves to it; a
     * track with no metadata leaves currentCursor as it was.
     */
    private void loadCursor(long trackId) {
        MusicInfo info = infoMap.get(trackId);
        if (infoMap.get(trackId) != null) {
            MatrixCursor cursor = new MatrixCursor(cursorColumns);
            cursor.addRow(new Object[]{info.courseId, info.author, info.albumTitle, info.name, info.url, info.cover,
                    info.albumId, info.teacherId, info.duration});
            cursor.moveToFirst();
            currentCursor = cursor;
            cursor.close();
        }
    }

    public int getAudioSessionId() {
        synchronized (this) {
            return playerEngine.getAudioSessionId();
        }
    }

    /**
     * In shuffle modes the position being left is pushed onto the history and the oldest entry is
     * dropped past 1000. Example: a full history of 1000 grows to 1001 and remove(0) brings it
     * back to 1000.
     */
    public void setQueuePositionWithHistory(int index) {
        synchronized (this) {
            if (shuffleMode != SHUFFLE_NONE) {
                shuffleHistory.add(queuePosition);
                if (shuffleHistory.size() > 1000) {
                    shuffleHistory.remove(0);
                }
            }
            queuePosition = index;
        }
    }

    /**
     * Returns the index that should follow the current one, or -1. Repeat-current repeats the
     * current track. Auto shuffle tops up the queue and returns the next slot. Linear order
     * returns current + 1, and from the last track -1 under REPEAT_NONE unless forced, else 0.
     */
    private int computeAutoNextIndex(boolean force) {
        if (playQueue == null || playQueue.isEmpty()) {
            return -1;
        }
        if (repeatMode == REPEAT_CURRENT) {
            return queuePosition < 0 ? 0 : queuePosition;
        }
        if (shuffleMode == SHUFFLE_NORMAL) {
            // Normal shuffle counts how often each position appears in the history plus the
            // current one, then picks one of the least-visited positions at random. Example: three
            // tracks, history [0], current 1 give counts [1, 1, 0], so only index 2 can be chosen.
            int trackCount = playQueue.size();
            int[] trackRecent = new int[trackCount];
            for (int i = 0; i < trackCount; ++i) {
                trackRecent[i] = 0;
            }
            int hisSize = shuffleHistory.size();
            for (int i = 0; i < hisSize; ++i) {
                int k = shuffleHistory.get(i);
                if (k >= 0 && k < trackCount) {
                    trackRecent[k]++;
                }
            }
            if (queuePosition >= 0 && queuePosition < trackCount) {
                trackRecent[queuePosition]++;
            }
            int min = Integer.MAX_VALUE;
            int numLeast = 0;
            for (int i = 0; i < trackRecent.length; ++i) {
                if (trackRecent[i] < min) {
                    min = trackRecent[i];
                    numLeast = 1;
                } else if (trackRecent[i] == min) {
                    ++numLeast;
                }
            }
            // When every track has been visited at least once (all counts equal and above 0), the
            // shuffle pass is over: -1 unless REPEAT_ALL or force, which pick among all tracks
            // again.
            if (min > 0 && numLeast == trackCount && repeatMode != REPEAT_ALL && !force) {
                return -1;
            }
            // The random number counts down through the positions that hold the minimum count, so
            // it selects the skip-th least-visited index counting from 0.
            int skip = shuffleRandom.nextIndex(numLeast);
            for (int i = 0; i < trackRecent.length; ++i) {
                if (trackRecent[i] == min) {
                    if (skip == 0)
                        return i;
                    --skip;
                }
            }
        } else if (shuffleMode == SHUFFLE_AUTO) {
            refillShuffleQueue();
            return queuePosition + 1;
        } else {
            if (queuePosition >= playQueue.size() - 1) {
                if (repeatMode == REPEAT_NONE && !force) {
                    return -1;
                } else if (repeatMode == REPEAT_ALL || force) {
                    return 0;
                }
            } else {
                return queuePosition + 1;
            }
        }
        return -1;
    }

    /**
     * Keeps the auto-shuffle queue as the current track plus six upcoming ones. Once more than 10
     * tracks lie behind the current one, the oldest are removed. Example: position 12 removes 0..3
     * and moves the position to 8. With 10 tracks left, 7 - (10 - 8) = 5 random library tracks are
     * appended; an empty queue at -1 gets 6.
     */
    private void refillShuffleQueue() {
        boolean doAutoShuffleUpdate = false;
        if (queuePosition > 10) {
            removeRange(0, queuePosition - 9);
            doAutoShuffleUpdate = true;
        }
        int min = queuePosition < 0 ? -1 : queuePosition;
        int toAdd = 7 - (playQueue.size() - min);
        for (int i = 0; i < toAdd; ++i) {
            int lookback = shuffleHistory.size();
            int idx;
            // Each candidate is rejected if it appears in the last lookback history entries, and
            // lookback halves after each rejection. It reaches 0, where isRecentlyPlayed accepts
            // anything, so the loop ends. Example: with 8 entries it checks 8, 4, 2, 1, then none.
            while (true) {
                idx = shuffleRandom.nextIndex(allTrackIds.length);
                if (!isRecentlyPlayed(idx, lookback)) {
                    break;
                }
                lookback /= 2;
            }
            shuffleHistory.add(idx);
            if (shuffleHistory.size() > 1000) {
                shuffleHistory.remove(0);
            }
            playQueue.add(new MusicTrack(allTrackIds[idx], -1));
            doAutoShuffleUpdate = true;
        }
        Log.e("zj", "doAutoShuffleUpdate=" + shuffleHistory.toString());
        if (doAutoShuffleUpdate) {
            notifyChange(MUSIC_QUEUE_CHANGED);
        }
    }

    /**
     * Scans the newest entries of the history backwards, at most lookbacksize of them and never
     * more than the history holds.
     */
    private boolean isRecentlyPlayed(int idx, int lookbacksize) {
        if (lookbacksize == 0) {
            return false;
        }
        int histsize = shuffleHistory.size();
        if (histsize < lookbacksize) {
            lookbacksize = histsize;
        }
        int maxidx = histsize - 1;
        for (int i = 0; i < lookbacksize; ++i) {
            long entry = shuffleHistory.get(maxidx - i);
            if (entry == idx) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only when the id at position still matches trackId, so a stale position from a
     * caller cannot remove a different track.
     */
    public boolean removeTrackAt(long trackId, int position) {
        synchronized (this) {
            if (position < 0 || position >= playQueue.size())
                return false;
            if (playQueue.get(position).mId == trackId) {
                infoMap.remove(trackId);
                int ret = removeRange(position, position);
                return ret > 0;
            }
        }
        return false;
    }

    /**
     * Removes every occurrence of the id; i-- re-examines the slot that the next element shifted
     * into. One queue-changed broadcast covers all removals.
     */
    public int removeTrackById(long trackId) {
        int numremoved = 0;
        synchronized (this) {
            for (int i = 0; i < playQueue.size(); ++i) {
                if (playQueue.get(i).mId == trackId) {
                    numremoved += removeRangeInternal(i, i);
                    i--;
                }
            }
            infoMap.remove(trackId);
        }
        if (numremoved > 0) {
            notifyChange(MUSIC_QUEUE_CHANGED);
        }
        return numremoved;
    }

    /**
     * Inclusive range; listeners hear of the change only when something was removed.
     */
    public int removeRange(int first, int last) {
        int numremoved = removeRangeInternal(first, last);
        if (numremoved > 0) {
            notifyChange(MUSIC_QUEUE_CHANGED);
        }
        return numremoved;
    }

    /**
     * Removes positions first..last inclusive. A current position inside the range is moved to
     * first and flagged for reopening, and one after the range shifts back by the count. Example:
     * six tracks, current 5, remove 2..3: the current position becomes 3.
     */
    private int removeRangeInternal(int first, int last) {
        synchronized (this) {
            if (last < first)
                return 0;
            if (first < 0)
                first = 0;
            else if (last >= playQueue.size())
                last = playQueue.size() - 1;

            boolean gotonext = false;
            if (first <= queuePosition && queuePosition <= last) {
                queuePosition = first;
                gotonext = true;
            } else if (queuePosition > last) {
                queuePosition -= (last - first + 1);
            }
            int num = last - first + 1;
            // Removing the whole queue resets positions and history; otherwise each removed
            // track's metadata is dropped by id and history entries in the range are deleted while
            // later ones shift down. Example: history [1, 3, 5] after removing 2..3 becomes [1,
            // 3].
            if (first == 0 && last == playQueue.size() - 1) {
                queuePosition = -1;
                nextPosition = -1;
                playQueue.clear();
                shuffleHistory.clear();

            } else {
                for (int i = 0; i < num; ++i) {
                    this.infoMap.remove(playQueue.get(first).mId);
                    playQueue.remove(first);
                }
                ListIterator<Integer> positionIterator = shuffleHistory.listIterator();
                while (positionIterator.hasNext()) {
                    int pos = positionIterator.next();
                    if (pos >= first && pos <= last) {
                        positionIterator.remove();
                    } else if (pos > last) {
                        positionIterator.set(pos - num);
                    }
                }
            }
            // When the current track was removed: an empty queue stops everything; shuffle picks a
            // forced next index; linear order wraps to 0 past the end, so removing the last of six
            // while current gives 0. Playback resumes only if it was playing.
            if (gotonext) {
                if (playQueue.size() == 0) {
                    markStopped();
                    queuePosition = -1;
                    closeCursor();
                    stopForegroundNotification();
                } else {
                    if (shuffleMode != SHUFFLE_NONE) {
                        queuePosition = computeAutoNextIndex(true);
                    } else {
                        if (queuePosition >= playQueue.size()) {
                            queuePosition = 0;
                        }
                    }
                    boolean wasPlaying = isPlaying();
                    stopInternal(false);
                    openCurrent();
                    if (wasPlaying) {
                        play();
                    }
                }
                notifyChange(MUSIC_META_CHANGED);
            }
            return num;
        }
    }

    /**
     * stopInternal(true) changes state without broadcasting, so both broadcasts are sent here.
     */
    public void markStopped() {
        stopInternal(true);
        notifyChange(PLAYSTATE_CHANGED);
        notifyChange(MUSIC_META_CHANGED);
    }

    /**
     * Stops the engine only when it is ready; with goToStopped the state becomes not playing
     * without a broadcast, leaving notification to callers such as markStopped.
     */
    private void stopInternal(boolean goToStopped) {
        LogUtils.log(NAME_TAG, "Stopping playback, goToIdle = " + goToStopped);
        if (playerEngine.isReady()) {
            playerEngine.stop();
        }
        closeCursor();
        if (goToStopped) {
            setPlayState(false, false);
        }
    }

    /**
     * No-op when the state is unchanged. Moving to not playing re-arms the shutdown alarm and
     * records the stop time.
     */
    private void setPlayState(boolean playing, boolean notify) {
        if (this.playing == playing) {
            return;
        }
        this.playing = playing;
        if (!this.playing) {
            scheduleShutdown();
            lastStopTime = System.currentTimeMillis();
        }
        if (notify) {
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    private synchronized void closeCursor() {
        if (currentCursor != null) {
            currentCursor.close();
            currentCursor = null;
        }
    }

    /**
     * The wakeup alarm fires even while the device sleeps, and setting it again with the same
     * PendingIntent replaces the earlier one, so each call restarts the five-minute countdown.
     */
    private void scheduleShutdown() {
        LogUtils.log(NAME_TAG, "Scheduling shutdown in " + SHUTDOWN_DELAY + " ms");
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + SHUTDOWN_DELAY, shutdownIntent);
        shutdownScheduled = true;
    }

    /**
     * The flag avoids cancelling when no alarm was set by this service.
     */
    private void cancelShutdown() {
        LogUtils.log(NAME_TAG, "Cancelling delayed shutdown, scheduled = " + shutdownScheduled);
        if (shutdownScheduled) {
            alarmManager.cancel(shutdownIntent);
            shutdownScheduled = false;
        }
    }

    /**
     * PROGRESS broadcasts only position and duration and skips the media session. POSITION_CHANGED
     * only updates the session. Every other event goes out twice, once as it is and once with the
     * package prefix swapped. Example: "com.welrovex.danke.metachanged" becomes
     * "com.android.music.metachanged".
     */
    public void notifyChange(String what) {
        LogUtils.log(NAME_TAG, "notifyChange: what = " + what);

        if (PROGRESS.equals(what)) {
            Intent intent = new Intent(what);
            intent.putExtra(Extra_POSITION, getCurrentPosition());
            intent.putExtra(Extra_DURATION, getDuration());
            sendBroadcast(intent);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            updateMediaSession(what);
        }

        if (what.equals(POSITION_CHANGED)) {
            return;
        }
        // Extras come from the current cursor, so they are null or -1 when no track is open.
        final Intent intent = new Intent(what);
        intent.putExtra(EXTRA_ID, getCurrentCourseId());
        intent.putExtra(Extra_ARTIST, getCurrentArtist());
        intent.putExtra(Extra_ALBUM, getCurrentAlbum());
        intent.putExtra(Extra_TRACK, getCurrentTitle());
        intent.putExtra(EXTRA_PLAYING, isPlaying());
        intent.putExtra(EXTRA_ALBUM_URI, getCurrentCoverUrl());
        sendBroadcast(intent);

        final Intent musicIntent = new Intent(intent);
        musicIntent.setAction(what.replace(APP_PACKAGE_NAME, ANDROID_PACKAGE_NAME));
        sendBroadcast(musicIntent);

        if (what.equals(MUSIC_META_CHANGED)) {
            // metadata changes leave the saved queue untouched
        } else if (what.equals(MUSIC_QUEUE_CHANGED)) {
            // A queue change saves the queue and, while playing, recomputes the next track, except
            // that a valid preset nextPosition is kept in shuffle modes.
            saveQueue(true);
            if (isPlaying()) {
                if (nextPosition >= 0 && nextPosition < playQueue.size() && getShuffleMode() != SHUFFLE_NONE) {
                    setNextPosition(nextPosition);
                } else {
                    setNextTrackAuto();
                }
            }
        } else {
            // saveQueue(false) does nothing, so of the remaining events only
            // PLAY_CHANGE_MUSIC saves.
            saveQueue(what.equals(PLAY_CHANGE_MUSIC));
        }
        if (what.equals(PLAYSTATE_CHANGED)) {
            updateForeground();
        }
    }

    /**
     * Stays in the foreground whenever the queue is non-empty, even when paused; only an empty
     * queue drops it.
     */
    private void updateForeground() {
        final boolean foreground = playQueue.size() > 0;
        if (foreground == true) {
            startForeground(NOTIFICATION_ID, buildForegroundNotification());
        } else if (foreground == false) {
            stopForegroundNotification();
        }
    }

    /**
     * Builds the custom notification with title, "artist - album" text (artist alone when the
     * album is empty) and pause/play, next and stop buttons. The buttons broadcast actions that
     * commandReceiver handles, and the PendingIntents stay distinct despite the shared request
     * code because their actions differ. Tapping opens MainActivity with pushType 2.
     */
    private Notification buildForegroundNotification() {
        final String albumName = getCurrentAlbum();
        final String artistName = getCurrentArtist();
        final boolean isPlaying = isPlaying();

        String text = TextUtils.isEmpty(albumName) ? artistName : artistName + " - " + albumName;
        final RemoteViews view = new RemoteViews(getPackageName(), R.layout.audio_notification);
        view.setTextViewText(R.id.title, getCurrentTitle());
        view.setTextViewText(R.id.text, text);


        Intent intent1 = new Intent(TOGGLE_PAUSE_ACTION);
        intent1.putExtra("FLAG", 1);
        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(this, 0, intent1, 0);
        view.setImageViewResource(R.id.iv_pause, isPlaying ? R.drawable.audio_pause_icon :
                R.drawable.audio_start_icon);
        view.setOnClickPendingIntent(R.id.iv_pause, pendingIntent1);

        Intent intent3 = new Intent(NEXT_ACTION);
        intent3.putExtra("FLAG", 2);
        PendingIntent pendingIntent3 = PendingIntent.getBroadcast(this, 0, intent3, 0);
        view.setOnClickPendingIntent(R.id.iv_next, pendingIntent3);

        Intent intent4 = new Intent(STOP_ACTION);
        intent4.putExtra("FLAG", 3);
        PendingIntent pendingIntent4 = PendingIntent.getBroadcast(this, 0, intent4, 0);
        view.setOnClickPendingIntent(R.id.iv_stop, pendingIntent4);

        Intent intentNotification = new Intent();
        intentNotification.setComponent(new ComponentName(getPackageName(), MainActivity.class.getName()));
        intentNotification.putExtra("pushType", 2);
        intentNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intentNotification, PendingIntent.FLAG_UPDATE_CURRENT);
        // The Notification is built once and reused; later calls only replace its content view.
        if (foregroundNotification == null) {

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel defaultChannel = new NotificationChannel(NOTIFY_ID, "音频信息", NotificationManager.IMPORTANCE_LOW);
                defaultChannel.setSound(null, null);
                notificationManager.createNotificationChannel(defaultChannel);
                builder = new Notification.Builder(this, NOTIFY_ID);
            } else {
                builder = new Notification.Builder(this);
            }
            builder.setContent(view);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_notify);
            } else {
                builder.setSmallIcon(R.mipmap.ic_launcher);
            }
            builder.setContentIntent(contentIntent);

            builder.setSound(null);

            builder.setWhen(DateUtils.getCorrectedTime());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                builder.setShowWhen(false);
            }
            builder.setOnlyAlertOnce(true);

            foregroundNotification = builder.build();
        } else {
            foregroundNotification.contentView = view;
        }
        // The cover is loaded on the main thread through Glide into a NotificationTarget, which
        // redraws notification 1000 once the bitmap arrives.
        safeHandler.post(new Runnable() {
            @Override
            public void run() {
                if (EmptyUtils.isNotEmpty(getCurrentCoverUrl())) {
                    NotificationTarget target = new NotificationTarget(JDXKMediaService.this, R.id.image, view,
                            foregroundNotification, NOTIFICATION_ID);
                    Glide.with(JDXKMediaService.this).asBitmap().load(Uri.parse(getCurrentCoverUrl())).into(target);
                }
            }
        });
        return foregroundNotification;
    }

    /**
     * Stores the automatic next index, -1 included, so hasNextPreset and playNext see it.
     */
    private void setNextTrackAuto() {
        setNextPosition(computeAutoNextIndex(false));
    }

    private void setNextPosition(int position) {
        nextPosition = position;
        LogUtils.log(NAME_TAG, "setNextTrack: next play position = " + nextPosition);
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    /**
     * Setting the current mode again is ignored while the queue has tracks. Auto shuffle loads the
     * library ids, replaces the queue with random tracks, starts at 0 and returns without the
     * SHUFFLEMODE broadcast; if loading fails it falls back to SHUFFLE_NONE. Other modes only
     * recompute the next track.
     */
    public void setShuffleMode(int setShuffleMode) {
        synchronized (this) {
            if (shuffleMode == setShuffleMode && playQueue.size() > 0) {
                return;
            }
            shuffleMode = setShuffleMode;
            if (shuffleMode == SHUFFLE_AUTO) {
                if (loadAllTrackIds()) {
                    LogUtils.log(NAME_TAG, "doAutopre=" + playQueue.size() + "=====" + playQueue.toString());
                    playQueue.clear();
                    refillShuffleQueue();
                    LogUtils.log(NAME_TAG, "doAutoShuffleUpdate==" + playQueue.size() + "=====" + playQueue.toString());
                    queuePosition = 0;
                    openCurrent();
                    play();
                    notifyChange(MUSIC_META_CHANGED);
                    return;
                } else {
                    shuffleMode = SHUFFLE_NONE;
                }
            } else {
                setNextTrackAuto();
            }
            saveQueue(false);
            notifyChange(SHUFFLEMODE);
        }
    }

    /**
     * Lists metadata in queue order, with null where an id has no entry; an empty map gives an
     * empty list.
     */
    public ArrayList<MusicInfo> getQueueInfos() {
        HashMap<Long, MusicInfo> map = getInfoMap();
        ArrayList<MusicInfo> result = new ArrayList<>();
        if (map != null && map.size() > 0) {
            long[] ids = getAllTrackIds();
            for (int i = 0; i < ids.length; i++) {
                result.add(map.get(ids[i]));
            }
        }
        return result;
    }

    /**
     * When save is true it stores the queue position and infos in audioSerBean and writes the
     * cache with saveCache(false); saveStateNow passes true instead.
     */
    public synchronized void saveQueue(boolean save) {
        if (save) {
            cacheManager.audioSerBean.updateLastLists(queuePosition, getQueueInfos());
            cacheManager.saveCache(false);
        }
    }


    public synchronized void saveStateNow() {
        cacheManager.saveCache(true);
    }

    public synchronized void loadCache() {
        cacheManager.loadCache();
    }


    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleCommandIntent(intent);
        }
    };

    public boolean isPlaying() {
        return playing;
    }

    /**
     * loadCursor puts the cover url into the MIME_TYPE column, so that is the column read here.
     */
    public String getCurrentCoverUrl() {
        synchronized (this) {
            if (currentCursor == null) {
                return null;
            }
            return currentCursor.getString(currentCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.MIME_TYPE));
        }
    }

    /**
     * Sizes the array by the metadata map and fills it by walking the queue ids; if any lookup
     * throws, an empty array is returned.
     */
    public String[] getCoverUrls() {
        synchronized (this) {
            try {
                int x = infoMap.size();
                String[] urls = new String[x];
                long[] trackids = getAllTrackIds();
                for (int i = 0; i < x; i++) {
                    MusicInfo info = infoMap.get(trackids[i]);
                    urls[i] = info.cover;
                }
                return urls;
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            return new String[0];
        }
    }

    /**
     * The DATA column holds the url from MusicInfo, which openCurrentTrack hands to the player.
     */
    public String getCurrentPath() {
        synchronized (this) {
            if (currentCursor == null) {
                return null;
            }
            return currentCursor.getString(currentCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
        }
    }

    /**
     * TITLE holds MusicInfo.name, ARTIST holds author and ALBUM holds albumTitle, as laid out in
     * loadCursor.
     */
    public String getCurrentTitle() {
        synchronized (this) {
            if (currentCursor == null) {
                return null;
            }
            return currentCursor.getString(currentCursor
                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE));
        }
    }

    public String getCurrentArtist() {
        synchronized (this) {
            if (currentCursor == null) {
                return null;
            }
            return currentCursor.getString(currentCursor
                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));
        }
    }

    public String getCurrentAlbum() {
        synchronized (this) {
            if (currentCursor == null) {
                return null;
            }
            return currentCursor.getString(currentCursor
                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM));
        }
    }

    public long getCurrentArtistId() {
        synchronized (this) {
            if (currentCursor == null) {
                return -1;
            }
            return currentCursor.getLong(currentCursor
                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST_ID));
        }
    }

    public long getCurrentAlbumId() {
        synchronized (this) {
            if (currentCursor == null) {
                return -1;
            }
            return currentCursor.getLong(currentCursor
                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID));
        }
    }

    public int getCurrentDuration() {
        synchronized (this) {
            if (currentCursor == null) {
                return -1;
            }
            return currentCursor.getInt(currentCursor
                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
        }
    }

    /**
     * Asks the AudioProxyManager singleton whether the current path and course id are cached; both
     * may be null or -1 when no track is open.
     */
    public boolean isCurrentCached() {
        synchronized (this) {
            return AudioProxyManager.getInstance(this).isCached(getCurrentPath(),
                    getCurrentCourseId());
        }
    }

    public boolean isPlayingDownloadedFile() {
        return playingDownloadedFile;
    }

    public long getCurrentCourseId() {
        synchronized (this) {
            if (currentCursor == null) {
                return -1;
            }
            return currentCursor.getLong(currentCursor
                    .getColumnIndexOrThrow("courseid"));
        }
    }

    public MusicTrack getCurrentTrack() {
        return getTrackAt(queuePosition);
    }

    /**
     * Returns -1 while the player is not ready, even if a current position exists.
     */
    public long getCurrentId() {
        synchronized (this) {
            if (queuePosition >= 0 && queuePosition < playQueue.size() && playerEngine.isReady()) {
                return playQueue.get(queuePosition).mId;
            }
        }
        return -1;
    }

    /**
     * Uses the stored nextPosition rather than computing one.
     */
    public long getNextTrackId() {
        synchronized (this) {
            if (nextPosition >= 0 && nextPosition < playQueue.size() && playerEngine.isReady()) {
                return playQueue.get(nextPosition).mId;
            }
        }
        return -1;
    }

    /**
     * Uses repeat=false so the lookup leaves the shuffle history untouched.
     */
    public long getPreviousTrackId() {
        synchronized (this) {
            if (playerEngine.isReady()) {
                int prevpos = computeNextIndex(false, false);
                if (prevpos >= 0 && prevpos < playQueue.size()) {
                    return playQueue.get(prevpos).mId;
                }
            }
        }
        return -1;
    }

    public synchronized MusicTrack getTrackAt(int position) {
        if (position >= 0 && position < playQueue.size()) {
            return playQueue.get(position);
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initMediaSession() {
        mediaSession = new MediaSession(this, "danke");
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPause() {
                pauseInternal(true);
                pausedByUser = false;
            }

            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onSeekTo(long pos) {
                seekTo(pos);
            }

            @Override
            public void onSkipToNext() {
                playNext(false, false);
            }

            @Override
            public void onSkipToPrevious() {
                playPrevious(false);
            }

            @Override
            public void onStop() {
                stopPlayback();
            }
        });
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }

    /**
     * Play state reports only playing or paused, at speed 1.0. Play state and position changes
     * update the state directly. Metadata and queue changes cancel any running artwork task, load
     * the cover bitmap in the background with a blocking Glide request, then set metadata and
     * state when it finishes.
     */
    void updateMediaSession(final String what) {
        final int playState = playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;

        if (what.equals(PLAYSTATE_CHANGED) || what.equals(POSITION_CHANGED)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaSession.setPlaybackState(new PlaybackState.Builder()
                        .setState(playState, getCurrentPosition(), 1.0f)
                        .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                                | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                        .build());
            }
        } else if (what.equals(MUSIC_META_CHANGED) || what.equals(MUSIC_QUEUE_CHANGED)) {
            if (EmptyUtils.isNotEmpty(artworkTask) && !artworkTask.isCancelled()) {
                artworkTask.cancel(true);
                artworkTask = null;
            }
            artworkTask = new com.common.async.task.BackgroundTask() {
                @Override
                protected Object doInBackground() {
                    return loadArtwork();
                }


                @Override
                protected void onPostExecute(Object artwork) {
                    applyArtwork((Bitmap) artwork);
                }

                protected Bitmap loadArtwork() {
                    if (isCancelled()) {
                        return null;
                    }
                    try {
                        if (EmptyUtils.isNotEmpty(getCurrentCoverUrl())) {
                            return Glide.with(JDXKMediaService.this)
                                    .asBitmap().load(getCurrentCoverUrl()).submit().get();
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    return null;
                }

                protected void applyArtwork(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mediaSession.setMetadata(new MediaMetadata.Builder()
                                .putString(MediaMetadata.METADATA_KEY_ARTIST, getCurrentArtist())
                                .putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, getCurrentArtist())
                                .putString(MediaMetadata.METADATA_KEY_ALBUM, getCurrentAlbum())
                                .putString(MediaMetadata.METADATA_KEY_TITLE, getCurrentTitle())
                                .putLong(MediaMetadata.METADATA_KEY_DURATION, getDuration())
                                .putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, getQueuePosition() + 1)
                                .putLong(MediaMetadata.METADATA_KEY_NUM_TRACKS, getAllTrackIds().length)
                                .putString(MediaMetadata.METADATA_KEY_GENRE, null)
                                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmap)
                                .build());

                        mediaSession.setPlaybackState(new PlaybackState.Builder()
                                .setState(playState, getCurrentPosition(), 1.0f)
                                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                                        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                                .build());
                    }
                }
            }.execute();
        }
    }

    /**
     * Seeks relative to the current position; moving past either end switches track.
     */
    public void seekRelative(long deltatime) {
        synchronized (this) {
            if (playerEngine.isReady()) {
                // Example: position 3000 ms, duration 10000, delta -5000 gives -2000, so it moves
                // to the previous track with force, wrapping from the first track to the last; a
                // target at or past the end marks the engine completed and plays the next track.
                final long newpos = getCurrentPosition() + deltatime;
                final long duration = getDuration();
                if (newpos < 0) {
                    broadcastPreparing(true);
                    playPrevious(true);
                } else if (newpos >= duration) {
                    broadcastComplete();
                    playerEngine.completed = true;
                    playNext(false, false);
                } else {
                    seekTo(newpos);
                }
            }
        }
    }

    /**
     * -1 until the player is both ready and opened.
     */
    public int getBufferPercent() {
        if (playerEngine.isReady() && playerEngine.isOpened()) {
            return playerEngine.bufferPercent;
        }
        return -1;
    }

    /**
     * Also returns -1 when reading the position throws.
     */
    public long getCurrentPosition() {
        if (playerEngine.isReady() && playerEngine.isOpened()) {
            try {
                return playerEngine.getPosition();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return -1;
    }

    public long getDuration() {
        if (playerEngine.isReady() && playerEngine.isOpened()) {
            return playerEngine.getDuration();
        }
        return -1;
    }

    public float getPlaybackSpeed() {
        return playerEngine.getSpeed();
    }

    public boolean isPreparedAndNotBusy() {
        // 判断是否在切歌中
        if (playerEngine.isReady() && playerEngine.isOpened() && !isBusy()) {
            return true;
        }
        return false;
    }

    /**
     * Broadcasts the buffer progress under BUFFERUP with the value in the "progress" extra.
     */
    public void sendBufferProgress(int buffer) {
        Intent intent = new Intent(BUFFERUP);
        intent.putExtra(INTENT_BUFFER_PROGRESS, buffer);
        sendBroadcast(intent);
    }
    /**
     * Re-broadcasts an event name, arguments and extra info as MULTI_PROCESS_SENSORS string
     * extras.
     */
    public void sendSensorEvent(String eventName, String eventArgs, String extraInfo){
        Intent intent = new Intent(MULTI_PROCESS_SENSORS);
        intent.putExtra("eventName", eventName);
        intent.putExtra("eventArgs", eventArgs);
        intent.putExtra("extraInfo", extraInfo);
        sendBroadcast(intent);
    }

    private void notifyEmptyQueue() {
    }

    /**
     * currentInfo is set by updateAlbumInfo, so the album type is that of the last opened track
     * that had metadata.
     */
    public void broadcastNoNext() {
        Intent intent = new Intent(NON_EXIST_NEXT);
        if (EmptyUtils.isNotEmpty(currentInfo)) {
            intent.putExtra("musicAlbumType", currentInfo.albumType);
        }
        sendBroadcast(intent);
    }

    public void broadcastNoPrevious() {
        Intent intent = new Intent(NON_EXIST_PRE);
        if (EmptyUtils.isNotEmpty(currentInfo)) {
            intent.putExtra("musicAlbumType", currentInfo.albumType);
        }
        sendBroadcast(intent);
    }

    public void broadcastTimeModeFinish() {
        sendBroadcast(new Intent(TIME_MODE_FINISH));
    }


    public boolean isQueueFinished() {
        return queueFinished;
    }

    /**
     * Also sets the preparing flag that isBusy reads, so isPreparedAndNotBusy stays false until it
     * is cleared.
     */
    public void broadcastPreparing(boolean isPreparing) {
        preparing = isPreparing;
        Intent intent = new Intent(AUDIOPREPAREING);
        intent.putExtra("isPreparedIng", isPreparing);
        sendBroadcast(intent);
    }

    /**
     * Ignored while preparingLocked is set, which prepareNextAndPlay sets when a next track is
     * preset.
     */
    public void setLoading(boolean loading) {
        if (preparingLocked) {
            return;
        }
        this.loading = loading;
        notifyChange(LOADING);
    }


    public boolean isBusy() {
        return preparing || loading;
    }

    public void broadcastComplete() {
        sendBroadcast(new Intent(AUDIOCOMPLETE));
    }

    public void setPlaybackSpeed(boolean enabled) {

    }

    @Override
    public void handleMessage(Message msg) {

    }

    public void releaseResources() {

    }

    public void setPreparingLocked(boolean lock) {
        preparingLocked = lock;
    }

    /**
     * 解锁专栏
     */
    public void unlockCourse() {
        // Acts only when a later queue slot exists and the next track, as chosen by
        // computeAutoNextIndex, is order-locked. It clears the flag on the shared MusicInfo and
        // broadcasts UNLOCK_COURSE_ACTION with the course id for audio tracks, or the album id and
        // video index otherwise.
        if (queuePosition + 1 >= playQueue.size() || getNextInfo() == null) {
            return;
        }
        MusicInfo info = getNextInfo();
        if (info == null || !info.isOrderLocked) {
            return;
        }
        info.isOrderLocked = false;
        //unlock
        Intent intent = new Intent();
        intent.setAction(UNLOCK_COURSE_ACTION);
        if ("AUDIO".equalsIgnoreCase(info.albumType)) {
            intent.putExtra(INTENT_EXTRA_TYPE, "audio");
            intent.putExtra(INTENT_EXTRA_COURSE_ID, info.courseId);
        } else {
            intent.putExtra(INTENT_EXTRA_TYPE, "video");
            intent.putExtra(INTENT_EXTRA_VIDEO_ID, info.albumId);
            intent.putExtra(INTENT_EXTRA_VIDEO_INDEX, info.videoIndex);
        }
        sendBroadcast(intent);
    }

    /**
     * 清除解锁状态
     */
    public void clearOrderLock(long trackId) {
        // Edits the MusicInfo held in infoMap, so every reader of that entry sees the cleared
        // flag; unknown ids are ignored.
        MusicInfo info = infoMap.get(trackId);
        if (info == null) {
            return;
        }
        info.isOrderLocked = false;
    }

    /**
     * These register and unregister calls skip a null listener and do nothing after onDestroy has
     * set playerEngine to null.
     */
    public synchronized void addProgressListener(ProgressListener listener) {
        if (EmptyUtils.isEmpty(playerEngine) || EmptyUtils.isEmpty(listener)) {
            return;
        }
        playerEngine.registerProgressCallback(listener);
    }

    public synchronized void removeProgressListener(ProgressListener listener) {
        if (EmptyUtils.isEmpty(playerEngine) || EmptyUtils.isEmpty(listener)) {
            return;
        }
        playerEngine.unregisterProgressCallback(listener);
    }

    public synchronized void addStateListener(PlaybackListener listener) {
        if (EmptyUtils.isEmpty(playerEngine) || EmptyUtils.isEmpty(listener)) {
            return;
        }
        playerEngine.registerPositionCallback(listener);
    }

    public synchronized void removeStateListener(PlaybackListener listener) {
        if (EmptyUtils.isEmpty(playerEngine) || EmptyUtils.isEmpty(listener)) {
            return;
        }
        playerEngine.unregisterPositionCallback(listener);
    }

    public synchronized void addCompleteListener(CompleteListener listener) {
        if (EmptyUtils.isEmpty(playerEngine) || EmptyUtils.isEmpty(listener)) {
            return;
        }
        playerEngine.registerServiceCallback(listener);
    }

    public synchronized void removeCompleteListener(CompleteListener listener) {
        if (EmptyUtils.isEmpty(playerEngine) || EmptyUtils.isEmpty(listener)) {
            return;
        }
        playerEngine.unregisterServiceCallback(listener);
    }

    public long getProgress() {
        return playerEngine.getProgress();
    }

    public synchronized void stopUpdates() {
        playerEngine.stopUpdates();
    }

    public synchronized void startUpdates() {
        playerEngine.startUpdates();
    }

    public boolean isPositionTimerActive() {
        return playerEngine.isPayRequired();
    }

    public boolean canPlay() {
        return playerEngine.canPlay();
    }

    public long getPositionTimerValue() {
        return playerEngine.getPositionTimerValue();
    }

    public int getSleepMode() {
        return playerEngine.getSleepMode();
    }

    public long getSleepTimerValue() {
        return playerEngine.getSleepTimerValue();
    }

    public void stopSleepTimer() {
        playerEngine.stopSleepTimer();
    }

    /**
     * Writes to the same position cache that pauseInternal fills, keyed by path and course id.
     */
    public void addCachePos(String musicData, long courseId, AudioDataPositionBean audioDataPositionBean) {
        cacheManager.audioSerBean.addCachePos(musicData, courseId, audioDataPositionBean);
    }

    public void setSleepMode(int mode) {
        playerEngine.setSleepMode(mode);
    }

}
