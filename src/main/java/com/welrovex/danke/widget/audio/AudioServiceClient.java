/*
 * Static facade through which UI code drives the audio playback service over its binder interface.
 * bindService starts the service and binds it through a ServiceConnectionProxy. The proxy stores
 * the binder interface in the shared static audioService on connect and clears it on disconnect.
 * unbindService drops the cached connection and clears audioService once no binding remains.
 * Nearly all other methods forward one call to audioService. While audioService is null, or when a
 * remote call fails, they do nothing or return a fixed default (-1, 0, false, null or 1.0), so
 * callers cannot tell a missing service from a real value.
 */
package com.welrovex.danke.widget.audio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.welrovex.danke.CompleteListener;
import com.welrovex.danke.IMediaPlayerService;
import com.welrovex.danke.PlaybackListener;
import com.welrovex.danke.ProgressListener;
import com.welrovex.danke.bean.AudioDataPositionBean;
import com.welrovex.danke.bean.AudioNoSerBean;
import com.welrovex.danke.bean.AudioSerBean;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

public class AudioServiceClient {
    /**
     * Each bindService call creates its own ContextWrapper key, which the returned ServiceBinding
     * also holds. The entry therefore stays while the caller keeps the binding, and two bindings
     * never share a key.
     */
    private static final WeakHashMap<Context, ServiceConnectionProxy> connectionCache = new WeakHashMap<>();
    /**
     * Shared by every binding. It is set in onServiceConnected and cleared on disconnect or when
     * the last binding is removed.
     */
    private static IMediaPlayerService audioService = null;
    private static final long[] EMPTY_LONG_ARRAY = new long[0];

    /**
     * The context must be an Activity, or the cast throws ClassCastException. For a child
     * activity, its parent is used instead. Returns null when binding fails, and in that case
     * nothing is cached.
     */
    public static final ServiceBinding bindService(final Context context, final ServiceConnection callback) {
        Activity realActivity = ((Activity) context).getParent();
        if (realActivity == null) {
            realActivity = (Activity) context;
        }
        final ContextWrapper contextWrapper = new ContextWrapper(realActivity);

        // Starting the service before binding keeps it running after unbind. From API 26,
        // startForegroundService obliges the service to call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT < 26) {
            contextWrapper.startService(new Intent(contextWrapper, JDXKMediaService.class));//启动服务
        } else {
            contextWrapper.startForegroundService(new Intent(contextWrapper, JDXKMediaService.class));//启动服务
        }
        // The proxy keeps the application context, which onServiceConnected passes to
        // stopServiceFromContext.
        final ServiceConnectionProxy proxy = new ServiceConnectionProxy(callback, contextWrapper.getApplicationContext());//绑定服务相关回调
        final boolean succeed = contextWrapper.bindService(new Intent().setClass(contextWrapper, JDXKMediaService.class), proxy, Context.BIND_AUTO_CREATE);
        if (succeed) {
            // The wrapper is both the cache key and the handle returned to the caller, so
            // unbindService can find this proxy again.
            connectionCache.put(contextWrapper, proxy);
            return new ServiceBinding(contextWrapper);
        }
        return null;
    }

    /**
     * A null binding, or one already unbound, returns quietly, so unbinding twice does nothing.
     */
    public static void unbindService(final ServiceBinding binding) {
        if (binding == null) {
            return;
        }
        final ContextWrapper contextWrapper = binding.context;
        final ServiceConnectionProxy proxy = connectionCache.remove(contextWrapper);
        if (proxy == null) {
            return;
        }
        contextWrapper.unbindService(proxy);
        // Other bindings still share audioService, so it is cleared only when the last binding
        // goes.
        if (connectionCache.isEmpty()) {
            audioService = null;
        }
    }

    /**
     * The context is not used. The method only calls setPlayingFlag(true), which calls the
     * service's setShuffle(true).
     */
    public static void stopServiceFromContext(final Context context) {
        AudioServiceClient.setPlayingFlag(true);
    }

    /**
     * The flag goes straight to the service's setShuffle. onServiceConnected reaches this method
     * through stopServiceFromContext after each connect.
     */
    public static void setPlayingFlag(boolean isPlaying) {
        try {
            if (audioService != null) {
                audioService.setShuffle(isPlaying);
            }
        } catch (final RemoteException ignored) {
        }
    }

    public static void skipToPrevious() {
        try {
            if (audioService != null) {
                audioService.playPrevious();
            }
        } catch (final RemoteException ignored) {
        }
    }

    public static void playNext() {
        try {
            if (audioService != null) {
                audioService.playNext();
            }
        } catch (final RemoteException ignored) {
        }
    }

    /**
     * Does nothing unless isPreparedAndNotBusy() is true. If the service reports isPlaying it
     * calls pause(), otherwise play(). Any exception, not just RemoteException, is dropped.
     */
    public static void togglePlayback() {
        try {
            if (audioService != null && isPreparedAndNotBusy()) {
                if (audioService.isPlaying()) {
                    audioService.pause();
                } else {
                    audioService.play();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks isPlaying first, so pause is sent only while playing. Any exception is dropped.
     */
    public static void pause() {
        try {
            if (audioService != null && audioService.isPlaying()) {
                audioService.pause();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A RemoteException is logged, and the method then returns false.
     */
    public static boolean isPlayingDownloadedFile() {
        try {
            if (audioService != null) {
                return audioService.isPlayingDownloadedFile();
            }
        } catch (final RemoteException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return false;
    }

    public static final boolean isPlaying() {
        try {
            if (audioService != null) {
                return audioService.isPlaying();
            }
        } catch (RemoteException e) {
            return false;
        }
        return false;
    }

    /**
     * Returns -1 both when no service is bound and when the remote call fails.
     */
    public static final long getCurrentAlbumId() {
        try {
            if (audioService != null) {
                return audioService.getCurrentAlbumId();
            }
        } catch (RemoteException e) {
            return -1;
        }
        return -1;
    }

    public static final long getCurrentId() {
        try {
            if (audioService != null) {
                return audioService.getCurrentId();
            }
        } catch (final RemoteException ignored) {
        }
        return -1;
    }

    public static final long getNextTrackId() {
        try {
            if (audioService != null) {
                return audioService.getNextTrackId();
            }
        } catch (final RemoteException ignored) {
        }
        return -1;
    }

    public static final long getPreviousTrackId() {
        try {
            if (audioService != null) {
                return audioService.getPreviousTrackId();
            }
        } catch (final RemoteException ignored) {
        }
        return -1;
    }

    /**
     * Returns null when no service is bound or the call fails. The cast relies on the service
     * returning a HashMap.
     */
    public static final HashMap<Long, MusicInfo> getMusicInfoMap() {
        try {
            if (audioService != null) {
                return (HashMap<Long, MusicInfo>) audioService.getInfoMap();
            }
        } catch (final RemoteException ignored) {
        }
        return null;
    }

    public static final MusicInfo getCurrentMusicInfo() {
        try {
            if (audioService != null) {
                return audioService.getCurrentMusicInfo();
            }
        } catch (final RemoteException ignored) {
        }
        return null;
    }

    public static final ArrayList<MusicInfo> getMusicInfoList() {
        try {
            if (audioService != null) {
                return (ArrayList<MusicInfo>) audioService.getQueueInfos();
            }
        } catch (final RemoteException ignored) {
        }
        return null;
    }

    /**
     * The fallback 0 looks the same as an empty queue.
     */
    public static final int getQueueSize() {
        try {
            if (audioService != null) {
                return audioService.getQueueSize();
            }
        } catch (final RemoteException ignored) {
        }
        return 0;
    }

    /**
     * The fallback 0 is also a valid first index, so it cannot show that no service is bound.
     */
    public static final int getQueuePosition() {
        try {
            if (audioService != null) {
                return audioService.getQueuePosition();
            }
        } catch (final RemoteException ignored) {
        }
        return 0;
    }

    /**
     * Synchronized on the class together with playList, so list replacements do not overlap. An
     * empty list or a missing service is ignored. A negative position becomes 0. When hard2cache
     * is true, shuffle mode is set to 1 and the index sent is -1 whatever position was given.
     * RemoteException is ignored, but IllegalStateException is logged.
     */
    private static synchronized void playMusicList(final HashMap<Long, MusicInfo> musicInfoMap, final long[] allSongs, int position, boolean hard2cache) {
        if (allSongs == null || allSongs.length == 0 || audioService == null) {
            return;
        }
        try {
            if (hard2cache) {
                audioService.setShuffleMode(1);
            }
            if (position < 0) {
                position = 0;
            }
            audioService.setPlaylist(musicInfoMap, allSongs, hard2cache ? -1 : position);
        } catch (final RemoteException ignored) {
        } catch (final IllegalStateException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Turns the list into parallel data: an id array in list order and a map from id to info. For
     * example, [A(courseId 7), null, B(courseId 9)] gives allSongs {7, 0, 9} and the map {7→A,
     * 9→B}. The position is passed unchanged; playMusicList raises a negative one to 0 and uses it
     * as the index because hard2cache is false.
     */
    public static synchronized void playList(List<MusicInfo> musicInfoList, int position) {
        if (EmptyUtils.isEmpty(musicInfoList)) {
            return;
        }
        //先转换播放列表
        HashMap<Long, MusicInfo> musicInfoHashMap = new HashMap<Long, MusicInfo>();
        int len = musicInfoList.size();
        long[] allSongs = new long[len];
        MusicInfo musicInfo;
        for (int i = 0; i < len; i++) {
            musicInfo = musicInfoList.get(i);
            // A skipped entry leaves 0 in allSongs at that index and adds nothing to the map.
            if (EmptyUtils.isEmpty(musicInfo)) {
                continue;
            }

            allSongs[i] = musicInfo.courseId;
            // Items with the same courseId all keep their slot in the array, but the map keeps
            // only the last one.
            musicInfoHashMap.put(allSongs[i], musicInfo);
        }
        //开始播放
        playMusicList(musicInfoHashMap, allSongs, position, false);
    }

    /**
     * Unlike most getters here, this one catches any Exception and returns null.
     */
    public static String getCurrentPath() {
        if (audioService == null) {
            return null;
        }
        try {
            return audioService.getCurrentPath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The position goes to the service's seekTo. seekRelative below calls the service's
     * seekRelative.
     */
    public static void seekTo(final long position) {
        try {
            if (audioService != null) {
                audioService.seekTo(position);
            }
        } catch (final RemoteException ignored) {
        }
    }

    /**
     * delta is passed as given to the service's seekRelative. An IllegalStateException is dropped
     * as well as RemoteException.
     */
    public static void seekRelative(final long delta) {
        try {
            if (audioService != null) {
                audioService.seekRelative(delta);
            }
        } catch (RemoteException | IllegalStateException ignored) {
        }
    }


    public static void setSpeed(final float speed) {
        try {
            if (audioService != null) {
                audioService.setSpeed(speed);
            }
        } catch (RemoteException | IllegalStateException ignored) {
        }
    }

    /**
     * The fallback 1.0 matches the default that AudioProxyManager.loadSpeed uses.
     */
    public static float getSpeed() {
        try {
            if (audioService != null) {
                return audioService.getSpeed();
            }
        } catch (RemoteException | IllegalStateException ignored) {
        }
        return 1.0f;
    }

    /**
     * Returns 0 when unbound or on failure, the same as a real position at the start.
     */
    public static final long getCurrentPosition() {
        try {
            if (audioService != null) {
                return audioService.getCurrentPosition();
            }
        } catch (RemoteException | IllegalStateException ignored) {
        }
        return 0L;
    }

    /**
     * Returns 0 when unbound or on failure.
     */
    public static final int getBufferPercent() {
        try {
            if (audioService != null) {
                return audioService.getBufferPercent();
            }
        } catch (RemoteException | IllegalStateException ignored) {
        }
        return 0;
    }

    /**
     * Returns 0 when unbound or on failure, which looks the same as an unknown duration.
     */
    public static final long getDuration() {
        try {
            if (audioService != null) {
                return audioService.getDuration();
            }
        } catch (RemoteException | IllegalStateException ignored) {
        }
        return 0L;
    }

    /**
     * The range runs from index 0 to Integer.MAX_VALUE, so it covers a queue of any length.
     */
    public static void clearPlaylist() {
        try {
            if (audioService != null) {
                audioService.removeRange(0, Integer.MAX_VALUE);
            }
        } catch (final RemoteException ignored) {
        }
    }

    public static final AudioSerBean getAudioSerBean() {
        try {
            if (audioService != null) {
                return audioService.getAudioSerBean();
            }
        } catch (final RemoteException ignored) {
        }
        return null;
    }

    public static final AudioNoSerBean getAudioNoSerBean() {
        try {
            if (audioService != null) {
                return audioService.getAudioNoSerBean();
            }
        } catch (final RemoteException ignored) {
        }
        return null;
    }

    /**
     * The flag goes to the service's saveQueue.
     */
    public static final void saveQueue(boolean save) {
        try {
            if (audioService != null) {
                audioService.saveQueue(save);
            }
        } catch (final RemoteException ignored) {
        }
    }

    /**
     * Asks the service to reload its cached state; the call is lost if no service is bound yet.
     */
    public static final void loadCache() {
        try {
            if (audioService != null) {
                audioService.loadCache();
            }
        } catch (final RemoteException ignored) {
        }
    }

    /**
     * Registers the listener only while connected. A call made before onServiceConnected is
     * dropped and is not retried.
     */
    public static final void addListener(ProgressListener listener) {
        try {
            if (audioService != null) {
                audioService.addProgressListener(listener);
            }
        } catch (final RemoteException ignored) {
        }
    }

    public static final void removeListener(ProgressListener listener) {
        try {
            if (audioService != null) {
                audioService.removeProgressListener(listener);
            }
        } catch (final RemoteException ignored) {
        }
    }

    /**
     * Registers the listener only while connected; a call made earlier is dropped.
     */
    public static final void addCallback(PlaybackListener listener) {
        try {
            if (audioService != null) {
                audioService.addStateListener(listener);
            }
        } catch (final RemoteException ignored) {
        }
    }

    public static final void removeCallback(PlaybackListener listener) {
        try {
            if (audioService != null) {
                audioService.removeStateListener(listener);
            }
        } catch (final RemoteException ignored) {
        }
    }

    /**
     * Returns 0 when unbound or on failure.
     */
    public static final long getProgress() {
        try {
            if (audioService != null) {
                return audioService.getProgress();
            }
        } catch (final RemoteException ignored) {
        }
        return 0L;
    }

    public static final void stopUpdates() {
        try {
            if (audioService != null) {
                audioService.stopUpdates();
            }
        } catch (final RemoteException ignored) {
        }
    }

    public static final void startUpdates() {
        try {
            if (audioService != null) {
                audioService.startUpdates();
            }
        } catch (final RemoteException ignored) {
        }
    }

    public static final void saveStateNow() {
        try {
            if (audioService != null) {
                audioService.saveStateNow();
            }
        } catch (final RemoteException ignored) {
        }
    }

    /**
     * Returns false when unbound or on failure.
     */
    public static final boolean isPositionTimerActive() {
        try {
            if (audioService != null) {
                return audioService.isPositionTimerActive();
            }
        } catch (final RemoteException ignored) {
        }
        return false;
    }

    public static final boolean canPlay() {
        try {
            if (audioService != null) {
                return audioService.canPlay();
            }
        } catch (final RemoteException ignored) {
        }
        return false;
    }

    /**
     * Returns 0 when unbound or on failure.
     */
    public static final long getPositionTimerValue() {
        try {
            if (audioService != null) {
                return audioService.getPositionTimerValue();
            }
        } catch (final RemoteException ignored) {
        }
        return 0;
    }

    /**
     * togglePlayback calls this method and does nothing while it returns false.
     */
    public static final boolean isPreparedAndNotBusy() {
        try {
            if (audioService != null) {
                return audioService.isPreparedAndNotBusy();
            }
        } catch (final RemoteException ignored) {
        }
        return false;
    }

    public static final boolean isBusy() {
        try {
            if (audioService != null) {
                return audioService.isBusy();
            }
        } catch (final RemoteException ignored) {
        }
        return false;
    }

    public static final boolean isQueueFinished() {
        try {
            if (audioService != null) {
                return audioService.isQueueFinished();
            }
        } catch (final RemoteException ignored) {
        }
        return false;
    }

    /**
     * The lock flag goes to the service's setPreparingLocked; the call is ignored when unbound.
     */
    public static final void setPreparingLocked(boolean lock) {
        try {
            if (audioService != null) {
                audioService.setPreparingLocked(lock);
            }
        } catch (final RemoteException ignored) {
        }
    }

    /**
     * Forwarded to the service's addCachePos with the same three arguments.
     */
    public static final void savePosition(String audioId, long courseId, AudioDataPositionBean audioDataPositionBean) {
        try {
            if (audioService != null) {
                audioService.addCachePos(audioId, courseId, audioDataPositionBean);
            }
        } catch (final RemoteException ignored) {
        }
    }

    /**
     * Returns -1 when unbound or on failure, which sets it apart from the mode values the service
     * reports.
     */
    public static int getSleepMode() {
        try {
            if (audioService != null) {
                return audioService.getSleepMode();
            }
        } catch (final RemoteException ignored) {
        }
        return -1;
    }

    /**
     * The call is lost if no service is bound.
     */
    public static void setSleepMode(int mode) {
        try {
            if (audioService != null) {
                audioService.setSleepMode(mode);
            }
        } catch (final RemoteException ignored) {
        }
    }

    /**
     * Returns 0 when unbound or on failure.
     */
    public static long getSleepTimerValue() {
        try {
            if (audioService != null) {
                return audioService.getSleepTimerValue();
            }
        } catch (final RemoteException ignored) {
        }
        return 0;
    }

    public static void stopSleepTimer() {
        try {
            if (audioService != null) {
                audioService.stopSleepTimer();
            }
        } catch (final RemoteException ignored) {
        }
    }

    /**
     * Like the other listener methods, this registers only while connected.
     */
    public static final void addPlayerListener(CompleteListener completeListener) {
        try {
            if (audioService != null) {
                audioService.addCompleteListener(completeListener);
            }
        } catch (final RemoteException ignored) {
        }
    }

    public static final void removePlayerListener(CompleteListener completeListener) {
        try {
            if (audioService != null) {
                audioService.removeCompleteListener(completeListener);
            }
        } catch (final RemoteException ignored) {
        }
    }

    /**
     * The track id goes to the service's clearOrderLock; nothing happens when unbound.
     */
    public static void clearOrderLock(final long trackId) {
        try {
            if (audioService != null) {
                audioService.clearOrderLock(trackId);
            }
        } catch (final RemoteException ignored) {
        }
    }

    /**
     * Handle returned by bindService. Its context is the connectionCache key, and it must be
     * passed back to unbindService.
     */
    public static final class ServiceBinding {
        public ContextWrapper context;

        public ServiceBinding(final ContextWrapper context) {
            this.context = context;
        }
    }

    /**
     * Wraps the caller's ServiceConnection so the static audioService is updated around the
     * caller's callbacks.
     */
    public static final class ServiceConnectionProxy implements ServiceConnection {
        private final ServiceConnection delegate;
        private final Context appContext;

        public ServiceConnectionProxy(final ServiceConnection delegate, final Context context) {
            this.delegate = delegate;
            appContext = context;
        }

        @Override
        public void onServiceConnected(final ComponentName compname, final IBinder service) {
            // Set before the delegate runs, so the delegate's onServiceConnected can already use
            // the static methods.
            audioService = IMediaPlayerService.Stub.asInterface(service);
            if (delegate != null) {
                delegate.onServiceConnected(compname, service);
            }
            // Runs after each connect, including reconnects, and ends in setShuffle(true) on the
            // service.
            stopServiceFromContext(appContext);
        }

        @Override
        public void onServiceDisconnected(final ComponentName compname) {
            if (delegate != null) {
                delegate.onServiceDisconnected(compname);
            }
            // Cleared after the delegate runs, so during its onServiceDisconnected the old
            // interface is still set. Calls made through it then fail, and the methods above
            // swallow that failure.
            audioService = null;
        }

    }
}
