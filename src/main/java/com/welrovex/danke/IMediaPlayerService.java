/*
 * Declares every call made on the audio service: building and editing the queue, transport
 * controls, current-track queries, shuffle and repeat modes, speed, the sleep and position timers,
 * and three kinds of listener. Stub holds the descriptor string that links a binder to this
 * interface. asInterface turns the service's IBinder back into the service object without any
 * proxy. Each method declares RemoteException as the binder contract requires, although a local
 * call never crosses a process.
 */
package com.welrovex.danke;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.welrovex.danke.bean.AudioDataPositionBean;
import com.welrovex.danke.bean.AudioNoSerBean;
import com.welrovex.danke.bean.AudioSerBean;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.bean.MusicTrack;

import java.util.List;
import java.util.Map;

/**
 * The audio service's interface, as its binder (widget.audio.MediaServiceStub) offers it and
 * AudioServiceClient calls it. The service runs in the app's own process, so asInterface hands
 * back the local binder itself.
 */
public interface IMediaPlayerService extends IInterface {
    void playPrevious() throws RemoteException;
    /**
     * setPlaylist takes the map first and the ids second, while appendTracks takes them the other
     * way round, so each caller must keep its own order.
     */
    void setPlaylist(Map map, long[] trackIds, int position) throws RemoteException;
    void markStopped() throws RemoteException;
    void pause() throws RemoteException;
    void play() throws RemoteException;
    void playNext() throws RemoteException;
    void appendTracks(long[] trackIds, Map map, int position) throws RemoteException;
    /**
     * Map is a raw type here and in both queue builders, so nothing checks the entries' key and
     * value types at compile time.
     */
    Map getInfoMap() throws RemoteException;
    void moveTrack(int index, int newPosition) throws RemoteException;
    void onPlaylistChanged() throws RemoteException;
    boolean isPlaying() throws RemoteException;
    long[] getAllTrackIds() throws RemoteException;
    long getTrackId(int position) throws RemoteException;
    int getQueueSize() throws RemoteException;
    int getQueuePosition() throws RemoteException;
    void setQueuePosition(int index) throws RemoteException;
    int getShuffleHistoryAt(int index) throws RemoteException;
    int getShuffleHistorySize() throws RemoteException;
    int[] getShuffleHistory() throws RemoteException;
    long getDuration() throws RemoteException;
    long getCurrentPosition() throws RemoteException;
    int getBufferPercent() throws RemoteException;
    long seekTo(long position) throws RemoteException;
    void seekRelative(long skip) throws RemoteException;
    long getCurrentId() throws RemoteException;
    /**
     * Queue entries come back as MusicTrack objects rather than bare ids, so the batch index
     * travels with each id.
     */
    MusicTrack getCurrentTrack() throws RemoteException;
    MusicTrack getTrackAt(int index) throws RemoteException;
    long getNextTrackId() throws RemoteException;
    long getPreviousTrackId() throws RemoteException;
    long getCurrentArtistId() throws RemoteException;
    long getCurrentAlbumId() throws RemoteException;
    String getCurrentArtist() throws RemoteException;
    String getCurrentTitle() throws RemoteException;
    boolean isCurrentCached() throws RemoteException;
    boolean isPlayingDownloadedFile() throws RemoteException;
    String getCurrentAlbum() throws RemoteException;
    String getCurrentCoverUrl() throws RemoteException;
    String[] getCoverUrls() throws RemoteException;
    String getCurrentPath() throws RemoteException;
    int getShuffleMode() throws RemoteException;
    void setShuffleMode(int mode) throws RemoteException;
    /**
     * The three removers differ in their key: a range of indexes, a track id, or an id together
     * with an index. The first two return an int and the last returns a boolean.
     */
    int removeRange(int first, int last) throws RemoteException;
    int removeTrackById(long trackId) throws RemoteException;
    boolean removeTrackAt(long trackId, int index) throws RemoteException;
    int getRepeatMode() throws RemoteException;
    void setRepeatMode(int mode) throws RemoteException;
    int getAudioSessionId() throws RemoteException;
    void setShuffle(boolean enabled) throws RemoteException;
    void stop() throws RemoteException;
    int getCurrentDuration() throws RemoteException;
    MusicInfo getCurrentMusicInfo() throws RemoteException;
    void setSpeed(float speed) throws RemoteException;
    float getSpeed() throws RemoteException;
    AudioSerBean getAudioSerBean() throws RemoteException;
    AudioNoSerBean getAudioNoSerBean() throws RemoteException;
    void saveQueue(boolean save) throws RemoteException;
    void loadCache() throws RemoteException;
    void playUrl(String url) throws RemoteException;
    void rewind() throws RemoteException;
    /**
     * Takes the top-level ProgressListener, the countdown one. PlaybackListener.ProgressListener
     * is a PlaybackListener and goes to addStateListener instead.
     */
    void addProgressListener(ProgressListener listener) throws RemoteException;
    void removeProgressListener(ProgressListener listener) throws RemoteException;
    int getState() throws RemoteException;
    /**
     * PlaybackListener carries percent progress; its nested Callback, PlayerEventCallback and
     * ProgressListener can all be passed here.
     */
    void addStateListener(PlaybackListener listener) throws RemoteException;
    void removeStateListener(PlaybackListener listener) throws RemoteException;
    long getProgress() throws RemoteException;
    void stopUpdates() throws RemoteException;
    void startUpdates() throws RemoteException;
    void saveStateNow() throws RemoteException;
    boolean isPositionTimerActive() throws RemoteException;
    boolean canPlay() throws RemoteException;
    long getPositionTimerValue() throws RemoteException;
    boolean isPreparedAndNotBusy() throws RemoteException;
    boolean isBusy() throws RemoteException;
    boolean isQueueFinished() throws RemoteException;
    void addCachePos(String sourcePath, long trackId, AudioDataPositionBean audioDataPositionBean) throws RemoteException;
    void setPreparingLocked(boolean lock) throws RemoteException;
    int getSleepMode() throws RemoteException;
    void setSleepMode(int mode) throws RemoteException;
    long getSleepTimerValue() throws RemoteException;
    void stopSleepTimer() throws RemoteException;
    /**
     * Takes a CompleteListener, whose ticks and end belong to the sleep timer; each add has a
     * matching remove that takes the same type.
     */
    void addCompleteListener(CompleteListener listener) throws RemoteException;
    void removeCompleteListener(CompleteListener listener) throws RemoteException;
    boolean hasNextPreset() throws RemoteException;
    boolean hasPrevious() throws RemoteException;
    List<MusicInfo> getQueueInfos() throws RemoteException;
    void clearOrderLock(long trackId) throws RemoteException;

    abstract class Stub extends Binder implements IMediaPlayerService {
        private static final String DESCRIPTOR = "com.welrovex.danke.IMediaPlayerService";

        public Stub() {
            // Registers this binder under DESCRIPTOR, which is what lets asInterface find it.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and also for any binder with no local interface under
         * DESCRIPTOR, such as one from another process, because there is no proxy fallback.
         */
        public static IMediaPlayerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface returns the object that was passed to attachInterface, which is
            // the Stub itself.
            return (IMediaPlayerService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
