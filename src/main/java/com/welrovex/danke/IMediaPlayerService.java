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
    void clearCache() throws RemoteException;
    void restoreState(Map map, long[] trackIds, int position) throws RemoteException;
    void play() throws RemoteException;
    void next() throws RemoteException;
    void togglePlay() throws RemoteException;
    void shutdown() throws RemoteException;
    void saveState(long[] trackIds, Map map, int position) throws RemoteException;
    Map getPlayerState() throws RemoteException;
    void moveTrack(int index, int newPosition) throws RemoteException;
    void release() throws RemoteException;
    boolean isPrepared() throws RemoteException;
    long[] getPositions() throws RemoteException;
    long getTrackDuration(int position) throws RemoteException;
    int getCurrentTrackIndex() throws RemoteException;
    int getPlaylistCount() throws RemoteException;
    void setRepeatMode(int repeatMode) throws RemoteException;
    int getTrackStatus(int index) throws RemoteException;
    int getPlayCount() throws RemoteException;
    int[] getPlayOrder() throws RemoteException;
    long getTotalDuration() throws RemoteException;
    long getStartTime() throws RemoteException;
    int getVolume() throws RemoteException;
    long adjustPosition(long position) throws RemoteException;
    void seekTo(long skip) throws RemoteException;
    long getCachedLength() throws RemoteException;
    MusicTrack getCurrentTrack() throws RemoteException;
    MusicTrack getTrack(int index) throws RemoteException;
    long getBufferedDuration() throws RemoteException;
    long getElapsedTime() throws RemoteException;
    long getSleepTimerRemaining() throws RemoteException;
    long getLastPosition() throws RemoteException;
    String getTitle() throws RemoteException;
    String getArtist() throws RemoteException;
    boolean isMuted() throws RemoteException;
    boolean isDownloading() throws RemoteException;
    String getAlbum() throws RemoteException;
    String getCoverUrl() throws RemoteException;
    String[] getPlaylistUrls() throws RemoteException;
    String getSourcePath() throws RemoteException;
    int getRepeatMode() throws RemoteException;
    void setVolume(int row) throws RemoteException;
    int findIndex(int mode, int repeat) throws RemoteException;
    int findTrackIndex(long trackId) throws RemoteException;
    boolean hasTrack(long trackId, int index) throws RemoteException;
    int getSessionId() throws RemoteException;
    void setPlayMode(int mode) throws RemoteException;
    int getBufferPercent() throws RemoteException;
    void setShuffle(boolean enabled) throws RemoteException;
    void stop() throws RemoteException;
    int getPlaylistSize() throws RemoteException;
    MusicInfo getCurrentMusicInfo() throws RemoteException;
    void setSpeed(float speed) throws RemoteException;
    float getSpeed() throws RemoteException;
    AudioSerBean getCurrentAudio() throws RemoteException;
    AudioNoSerBean getCurrentAudioBean() throws RemoteException;
    void setRepeat(boolean enabled) throws RemoteException;
    void resume() throws RemoteException;
    void playUrl(String url) throws RemoteException;
    void rewind() throws RemoteException;
    void addProgressListener(ProgressListener listener) throws RemoteException;
    void removeProgressListener(ProgressListener listener) throws RemoteException;
    int getState() throws RemoteException;
    void addListener(PlaybackListener listener) throws RemoteException;
    void removeListener(PlaybackListener listener) throws RemoteException;
    long getDuration() throws RemoteException;
    void pauseEngine() throws RemoteException;
    void playNext() throws RemoteException;
    void pause() throws RemoteException;
    boolean isPlaying() throws RemoteException;
    boolean isShuffle() throws RemoteException;
    long getCurrentPosition() throws RemoteException;
    boolean isRepeat() throws RemoteException;
    boolean isFavorite() throws RemoteException;
    boolean isBuffering() throws RemoteException;
    void playWithPosition(String sourcePath, long trackId, AudioDataPositionBean audioDataPositionBean) throws RemoteException;
    void setFavorite(boolean outputIfDifferent) throws RemoteException;
    int getLoopCount() throws RemoteException;
    void setBufferSize(int percent) throws RemoteException;
    long getBufferedPosition() throws RemoteException;
    void clearQueue() throws RemoteException;
    void addStateListener(CompleteListener listener) throws RemoteException;
    void removeStateListener(CompleteListener listener) throws RemoteException;
    boolean isLiked() throws RemoteException;
    boolean isSleepTimerOn() throws RemoteException;
    List<MusicInfo> getPlaylist() throws RemoteException;
    void setSleepTimer(long interval) throws RemoteException;

    abstract class Stub extends Binder implements IMediaPlayerService {
        private static final String DESCRIPTOR = "com.welrovex.danke.IMediaPlayerService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMediaPlayerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IMediaPlayerService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
