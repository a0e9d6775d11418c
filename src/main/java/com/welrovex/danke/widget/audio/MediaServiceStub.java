package com.welrovex.danke.widget.audio;

import android.os.Parcel;
import android.os.RemoteException;

import com.welrovex.danke.CompleteListener;
import com.welrovex.danke.IMediaPlayerService;
import com.welrovex.danke.PlaybackListener;
import com.welrovex.danke.ProgressListener;
import com.welrovex.danke.bean.AudioDataPositionBean;
import com.welrovex.danke.bean.AudioNoSerBean;
import com.welrovex.danke.bean.AudioSerBean;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.bean.MusicTrack;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binder stub that forwards each interface call to a JDXKMediaService held only through a
 * WeakReference, so a client holding this binder doesn't keep the service alive. Each method
 * checks the referent first. If it has been collected, the call does nothing or returns a fixed
 * default instead of reaching the service.
 */
public class MediaServiceStub extends IMediaPlayerService.Stub {
    private final WeakReference<JDXKMediaService> serviceRef;

    public MediaServiceStub(final JDXKMediaService service) {
        serviceRef = new WeakReference<JDXKMediaService>(service);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        try {
            super.onTransact(code, data, reply, flags);
        } catch (RuntimeException runtimeException) {
            ThrowableExtension.printStackTrace(runtimeException);
            // The file name has one-second resolution. PrintWriter(File) truncates an existing
            // file, so two failures in the same second leave only the later trace.
            String timestamp = DateUtils.formatDate(DateUtils.getCorrectedTime(), "yyyy-MM-dd HH:mm:ss");
            File errorDir = new File(FileStorage.getLogDir().getAbsolutePath() + File.separator + "Binderror");
            // The mkdirs result is not checked. If the directory can't be made, the PrintWriter
            // constructor throws, the inner catch prints that, and the original exception is still
            // rethrown.
            if (!errorDir.exists()) {
                errorDir.mkdirs();
            }
            try {
                PrintWriter writer = new PrintWriter(new File(errorDir, timestamp + ".txt"));
                ThrowableExtension.printStackTrace(runtimeException, writer);
                writer.close();
            } catch (Exception exception) {
                ThrowableExtension.printStackTrace(exception);
            }
            throw runtimeException;
        } catch (RemoteException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return true;
    }

    @Override
    public void clearCache() throws RemoteException {
        // Every forwarding method below has this shape. When the reference has been cleared, the
        // call is simply ignored and the client gets no exception.
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().playPrevious(false);
        }
    }

    @Override
    public void restoreState(Map map, long[] trackIds, int position) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            // The cast throws ClassCastException if the map isn't a HashMap. That can happen for
            // an in-process caller, which gets this object directly without parceling.
            serviceRef.get().setPlaylist((HashMap) map, trackIds, position);
        }
    }

    @Override
    public void play() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().markStopped();
        }
    }

    @Override
    public void next() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().pauseInternal(true);
        }
    }

    @Override
    public void togglePlay() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().play();
        }
    }

    @Override
    public void shutdown() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().playNext(false, false);
        }
    }

    @Override
    public void saveState(long[] trackIds, Map map, int position) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().appendTracks(trackIds, (HashMap) map, position);
        }
    }

    @Override
    public Map getPlayerState() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getInfoMap();
        }
        // Returns null, not an empty map, once the service is gone; callers must check.
        return null;
    }

    @Override
    public void moveTrack(int index, int newPosition) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().moveTrack(index, newPosition);
        }
    }

    @Override
    public void release() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().onPlaylistChanged();
        }
    }

    @Override
    public boolean isPrepared() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().isPlaying();
        }
        return false;
    }

    @Override
    public long[] getPositions() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getAllTrackIds();
        }
        // Returns an empty array rather than null, so callers can iterate the result without a
        // check. getPlayOrder and getPlaylistUrls do the same.
        return new long[0];
    }

    @Override
    public long getTrackDuration(int position) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getTrackId(position);
        }
        // -1 when the service is gone.
        return -1L;
    }

    @Override
    public int getCurrentTrackIndex() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getQueueSize();
        }
        // Reports 0 when the service is gone, while getPlaylistCount reports -1 in the same
        // situation. The two results don't share one sentinel.
        return 0;
    }

    @Override
    public int getPlaylistCount() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getQueuePosition();
        }
        return -1;
    }

    @Override
    public void setRepeatMode(int repeatMode) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().setQueuePosition(repeatMode);
        }
    }

    @Override
    public int getTrackStatus(int index) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getShuffleHistoryAt(index);
        }
        return -1;
    }

    @Override
    public int getPlayCount() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getShuffleHistorySize();
        }
        return 0;
    }

    @Override
    public int[] getPlayOrder() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getShuffleHistory();
        }
        return new int[0];
    }

    @Override
    public long getTotalDuration() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getDuration();
        }
        return 0;
    }

    @Override
    public long getStartTime() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int getVolume() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getBufferPercent();
        }
        return 0;
    }

    @Override
    public long adjustPosition(long position) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().seekTo(position);
        }
        return 0;
    }

    @Override
    public void seekTo(long skip) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().seekRelative(skip);
        }
    }

    @Override
    public long getCachedLength() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentId();
        }
        return -1;
    }

    @Override
    public MusicTrack getCurrentTrack() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentTrack();
        }
        // Returns null when the service is gone; getTrack and getCurrentMusicInfo do the same.
        return null;
    }

    @Override
    public MusicTrack getTrack(int index) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getTrackAt(index);
        }
        return null;
    }

    @Override
    public long getBufferedDuration() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getNextTrackId();
        }
        return -1L;
    }

    @Override
    public long getElapsedTime() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getPreviousTrackId();
        }
        return -1L;
    }

    @Override
    public long getSleepTimerRemaining() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentArtistId();
        }
        return -1L;
    }

    @Override
    public long getLastPosition() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentAlbumId();
        }
        return -1L;
    }

    @Override
    public String getTitle() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentArtist();
        }
        return null;
    }

    @Override
    public String getArtist() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentTitle();
        }
        return null;
    }

    @Override
    public boolean isMuted() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().isCurrentCached();
        }
        return false;
    }

    @Override
    public boolean isDownloading() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().isPlayingDownloadedFile();
        }
        return false;
    }

    @Override
    public String getAlbum() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentAlbum();
        }
        return null;
    }

    @Override
    public String getCoverUrl() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentCoverUrl();
        }
        return null;
    }

    @Override
    public String[] getPlaylistUrls() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCoverUrls();
        }
        return new String[0];
    }

    @Override
    public String getSourcePath() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentPath();
        }
        return null;
    }

    @Override
    public int getRepeatMode() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getShuffleMode();
        }
        return -1;
    }

    @Override
    public void setVolume(int row) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().setShuffleMode(row);
        }
    }

    @Override
    public int findIndex(int mode, int repeat) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().removeRange(mode, repeat);
        }
        return 0;
    }

    @Override
    public int findTrackIndex(long trackId) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().removeTrackById(trackId);
        }
        return 0;
    }

    @Override
    public boolean hasTrack(long trackId, int index) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().removeTrackAt(trackId, index);
        }
        return false;
    }

    @Override
    public int getSessionId() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getRepeatMode();
        }
        return -1;
    }

    @Override
    public void setPlayMode(int mode) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().setRepeatMode(mode);
        }
    }

    @Override
    public int getBufferPercent() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getAudioSessionId();
        }
        return 0;
    }

    @Override
    public void setShuffle(boolean enabled) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().setPlaybackSpeed(enabled);
        }
    }

    @Override
    public void stop() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().releaseResources();
        }
    }

    @Override
    public int getPlaylistSize() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentDuration();
        }
        return 0;
    }

    @Override
    public MusicInfo getCurrentMusicInfo() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentInfo();
        }
        return null;
    }

    @Override
    public void setSpeed(float speed) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().setSpeed(speed);
        }
    }

    @Override
    public float getSpeed() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getPlaybackSpeed();
        }
        // 1.0f, normal speed, is reported once the service is gone, not 0.
        return 1.0f;
    }

    @Override
    public AudioSerBean getCurrentAudio() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getAudioSerBean();
        }
        return null;
    }

    @Override
    public AudioNoSerBean getCurrentAudioBean() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getAudioNoSerBean();
        }
        return null;
    }

    @Override
    public void setRepeat(boolean enabled) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().saveQueue(enabled);
        }
    }

    @Override
    public void resume() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().loadCache();
        }
    }

    @Override
    public void playUrl(String url) throws RemoteException {
    }

    @Override
    public void rewind() throws RemoteException {
    }

    @Override
    public void addProgressListener(ProgressListener listener) throws RemoteException {
        // With no service the listener is silently not registered. The client then receives no
        // callbacks and isn't told why.
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().addProgressListener(listener);
        }
    }

    @Override
    public void removeProgressListener(ProgressListener listener) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().removeProgressListener(listener);
        }
    }

    @Override
    public int getState() throws RemoteException {

        return 0;
    }

    @Override
    public void addListener(PlaybackListener listener) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().addStateListener(listener);
        }
    }

    @Override
    public void removeListener(PlaybackListener listener) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().removeStateListener(listener);
        }
    }

    @Override
    public long getDuration() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getProgress();
        }
        return 0;
    }

    @Override
    public void pauseEngine() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().stopUpdates();
        }
    }

    @Override
    public void playNext() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().startUpdates();
        }
    }

    @Override
    public void pause() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().saveStateNow();
        }
    }

    @Override
    public boolean isPlaying() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().isPositionTimerActive();
        }
        return false;
    }

    @Override
    public boolean isShuffle() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().canPlay();
        }
        return false;
    }

    @Override
    public long getCurrentPosition() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getPositionTimerValue();
        }
        return 0;
    }

    @Override
    public boolean isRepeat() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().isPreparedAndNotBusy();
        }
        return false;
    }

    @Override
    public boolean isFavorite() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().isBusy();
        }
        return false;
    }

    @Override
    public boolean isBuffering() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().isQueueFinished();
        }
        return false;
    }

    @Override
    public void playWithPosition(String sourcePath, long trackId, AudioDataPositionBean audioDataPositionBean) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().addCachePos(sourcePath, trackId, audioDataPositionBean);
        }
    }

    @Override
    public void setFavorite(boolean outputIfDifferent) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().setPreparingLocked(outputIfDifferent);
        }
    }

    @Override
    public int getLoopCount() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getSleepMode();
        }
        return -1;
    }

    @Override
    public void setBufferSize(int percent) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().setSleepMode(percent);
        }
    }

    @Override
    public long getBufferedPosition() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getSleepTimerValue();
        }
        return 0;
    }

    @Override
    public void clearQueue() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().stopSleepTimer();
        }
    }

    @Override
    public void addStateListener(CompleteListener listener) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().addCompleteListener(listener);
        }
    }

    @Override
    public void removeStateListener(CompleteListener listener) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().removeCompleteListener(listener);
        }
    }

    @Override
    public boolean isLiked() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().hasNextPreset();
        }
        // Unlike the other boolean getters here, this one and isSleepTimerOn report true, not
        // false, when the service is gone.
        return true;
    }

    @Override
    public boolean isSleepTimerOn() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().hasPrevious();
        }
        return true;
    }

    @Override
    public List<MusicInfo> getPlaylist() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getQueueInfos();
        }
        // Returns null, not an empty list, when the service is gone.
        return null;
    }

    @Override
    public void setSleepTimer(long interval) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().clearOrderLock(interval);
        }
    }
}
