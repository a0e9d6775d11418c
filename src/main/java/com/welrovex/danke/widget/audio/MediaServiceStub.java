/*
 * Exposes the playback service to other processes as a binder stub for the IMediaPlayerService
 * interface. Each interface method looks up the JDXKMediaService held by a weak reference and, if
 * it is still there, passes the call and its arguments to a service method, which is often named
 * differently. If the service has been collected, the method does nothing or returns a fixed
 * fallback value. onTransact wraps the generated dispatch so that a RuntimeException thrown by any
 * forwarded call is also written to a timestamped file under the log directory before it
 * propagates.
 */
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
 * Fallbacks used when the service is gone: -1 for ids, positions and modes; 0 for sizes, times,
 * counts and the session id; false for most booleans; null for objects and strings; empty arrays
 * for array results; and 1.0f for speed.
 */
public class MediaServiceStub extends IMediaPlayerService.Stub {
    /**
     * Held weakly so this stub does not by itself keep the service reachable. Every method calls
     * get() afresh, so once the referent is cleared, each later call takes its fallback branch
     * instead of failing.
     */
    private final WeakReference<JDXKMediaService> serviceRef;

    public MediaServiceStub(final JDXKMediaService service) {
        serviceRef = new WeakReference<JDXKMediaService>(service);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        try {
            // The superclass maps the transaction code to the matching method below. Its boolean
            // result is ignored, and true is returned at the end in every case that does not
            // throw.
            super.onTransact(code, data, reply, flags);
        } catch (RuntimeException runtimeException) {
            ThrowableExtension.printStackTrace(runtimeException);
            // The file name comes from the corrected clock at one-second resolution. Two failures
            // within the same second share a name, and the second PrintWriter truncates the file,
            // so only the later trace is kept.
            String timestamp = DateUtils.formatDate(DateUtils.getCorrectedTime(), "yyyy-MM-dd HH:mm:ss");
            // Traces go into a Binderror subfolder of the log directory. If mkdirs fails, the
            // PrintWriter constructor throws FileNotFoundException, which is caught at the inner
            // catch and only printed.
            File errorDir = new File(FileStorage.getLogDir().getAbsolutePath() + File.separator + "Binderror");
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
            // Rethrown after logging so the caller of onTransact still sees the failure, exactly
            // as it would without the file logging.
            throw runtimeException;
        } catch (RemoteException e) {
            // A RemoteException is printed and not rethrown, so control falls through to return
            // true.
            ThrowableExtension.printStackTrace(e);
        }
        return true;
    }

    @Override
    public void playPrevious() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            // The false flag is fixed for every remote previous request.
            serviceRef.get().playPrevious(false);
        }
    }

    @Override
    public void setPlaylist(Map map, long[] trackIds, int position) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            // The raw Map is cast to HashMap before it reaches the service, so any other Map
            // implementation throws ClassCastException here. That exception then takes the logging
            // path in onTransact. appendTracks does the same cast.
            serviceRef.get().setPlaylist((HashMap) map, trackIds, position);
        }
    }

    @Override
    public void markStopped() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().markStopped();
        }
    }

    @Override
    public void pause() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            // A remote pause always calls pauseInternal with true, the same call that
            // PlaybackHandler makes on audio focus loss.
            serviceRef.get().pauseInternal(true);
        }
    }

    @Override
    public void play() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().play();
        }
    }

    @Override
    public void playNext() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            // A remote next request passes (false, false). PlaybackHandler passes (false, true)
            // when a track completes, so the service can tell a user skip from a natural advance.
            serviceRef.get().playNext(false, false);
        }
    }

    @Override
    public void appendTracks(long[] trackIds, Map map, int position) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().appendTracks(trackIds, (HashMap) map, position);
        }
    }

    @Override
    public Map getInfoMap() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getInfoMap();
        }
        // Null, not an empty map, when the service is gone.
        return null;
    }

    @Override
    public void moveTrack(int index, int newPosition) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().moveTrack(index, newPosition);
        }
    }

    @Override
    public void onPlaylistChanged() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().onPlaylistChanged();
        }
    }

    @Override
    public boolean isPlaying() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().isPlaying();
        }
        return false;
    }

    @Override
    public long[] getAllTrackIds() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getAllTrackIds();
        }
        // Returns an empty array rather than null, so callers can iterate the result without a
        // check. getShuffleHistory and getCoverUrls do the same.
        return new long[0];
    }

    @Override
    public long getTrackId(int position) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getTrackId(position);
        }
        // -1L marks "no track". getCurrentId, getNextTrackId, getPreviousTrackId and the artist
        // and album id getters use the same value.
        return -1L;
    }

    @Override
    public int getQueueSize() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getQueueSize();
        }
        // Reports 0 when the service is gone, while getQueuePosition reports -1 in the same
        // situation. The two results don't share one sentinel.
        return 0;
    }

    @Override
    public int getQueuePosition() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getQueuePosition();
        }
        // -1 means no current queue position.
        return -1;
    }

    @Override
    public void setQueuePosition(int index) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().setQueuePosition(index);
        }
    }

    @Override
    public int getShuffleHistoryAt(int index) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getShuffleHistoryAt(index);
        }
        // -1 as the fallback for an entry, paired with a size of 0 from getShuffleHistorySize, so
        // a caller that loops up to the size never asks for an entry.
        return -1;
    }

    @Override
    public int getShuffleHistorySize() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getShuffleHistorySize();
        }
        return 0;
    }

    @Override
    public int[] getShuffleHistory() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getShuffleHistory();
        }
        return new int[0];
    }

    @Override
    public long getDuration() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getDuration();
        }
        // Duration and position both fall back to 0, so a progress ratio computed from them
        // divides by zero unless the caller checks.
        return 0;
    }

    @Override
    public long getCurrentPosition() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int getBufferPercent() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getBufferPercent();
        }
        return 0;
    }

    @Override
    public long seekTo(long position) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            // Returns whatever position the service reports after seeking, or 0 when there is no
            // service.
            return serviceRef.get().seekTo(position);
        }
        return 0;
    }

    @Override
    public void seekRelative(long skip) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().seekRelative(skip);
        }
    }

    @Override
    public long getCurrentId() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentId();
        }
        // The int literal -1 is widened to long -1L, the same sentinel used by the other id
        // getters.
        return -1;
    }

    @Override
    public MusicTrack getCurrentTrack() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentTrack();
        }
        // Returns null when the service is gone; getTrackAt and getCurrentMusicInfo do the same.
        return null;
    }

    @Override
    public MusicTrack getTrackAt(int index) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getTrackAt(index);
        }
        return null;
    }

    @Override
    public long getNextTrackId() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getNextTrackId();
        }
        return -1L;
    }

    @Override
    public long getPreviousTrackId() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getPreviousTrackId();
        }
        return -1L;
    }

    @Override
    public long getCurrentArtistId() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentArtistId();
        }
        return -1L;
    }

    @Override
    public long getCurrentAlbumId() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentAlbumId();
        }
        return -1L;
    }

    @Override
    public String getCurrentArtist() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentArtist();
        }
        // Text getters for artist, title, album, cover URL and path all return null, not an empty
        // string.
        return null;
    }

    @Override
    public String getCurrentTitle() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentTitle();
        }
        return null;
    }

    @Override
    public boolean isCurrentCached() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().isCurrentCached();
        }
        return false;
    }

    @Override
    public boolean isPlayingDownloadedFile() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().isPlayingDownloadedFile();
        }
        return false;
    }

    @Override
    public String getCurrentAlbum() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentAlbum();
        }
        return null;
    }

    @Override
    public String getCurrentCoverUrl() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentCoverUrl();
        }
        return null;
    }

    @Override
    public String[] getCoverUrls() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCoverUrls();
        }
        return new String[0];
    }

    @Override
    public String getCurrentPath() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentPath();
        }
        return null;
    }

    @Override
    public int getShuffleMode() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getShuffleMode();
        }
        // Shuffle, repeat and sleep mode getters all fall back to -1.
        return -1;
    }

    @Override
    public void setShuffleMode(int mode) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().setShuffleMode(mode);
        }
    }

    @Override
    public int removeRange(int first, int last) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            // Returns the service's int result for the removal, or 0 when there is no service to
            // remove anything.
            return serviceRef.get().removeRange(first, last);
        }
        return 0;
    }

    @Override
    public int removeTrackById(long trackId) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().removeTrackById(trackId);
        }
        return 0;
    }

    @Override
    public boolean removeTrackAt(long trackId, int index) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            // Both the track id and its queue index go to the service.
            return serviceRef.get().removeTrackAt(trackId, index);
        }
        return false;
    }

    @Override
    public int getRepeatMode() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getRepeatMode();
        }
        return -1;
    }

    @Override
    public void setRepeatMode(int mode) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().setRepeatMode(mode);
        }
    }

    @Override
    public int getAudioSessionId() throws RemoteException {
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
            // Stop releases the service's resources instead of only halting playback.
            serviceRef.get().releaseResources();
        }
    }

    @Override
    public int getCurrentDuration() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getCurrentDuration();
        }
        return 0;
    }

    @Override
    public MusicInfo getCurrentMusicInfo() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            // Forwards to getCurrentInfo.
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
        // The fallback is 1.0f, normal rate, rather than 0 like the other numeric getters, so a
        // caller that scales time by the speed still gets sane values.
        return 1.0f;
    }

    @Override
    public AudioSerBean getAudioSerBean() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getAudioSerBean();
        }
        return null;
    }

    @Override
    public AudioNoSerBean getAudioNoSerBean() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getAudioNoSerBean();
        }
        return null;
    }

    @Override
    public void saveQueue(boolean save) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().saveQueue(save);
        }
    }

    @Override
    public void loadCache() throws RemoteException {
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
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            // With no service the listener is silently dropped, so the client never receives
            // progress callbacks and gets no error. The state and complete listener methods behave
            // the same way.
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
    public void addStateListener(PlaybackListener listener) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().addStateListener(listener);
        }
    }

    @Override
    public void removeStateListener(PlaybackListener listener) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().removeStateListener(listener);
        }
    }

    @Override
    public long getProgress() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            // Progress falls back to 0.
            return serviceRef.get().getProgress();
        }
        return 0;
    }

    @Override
    public void stopUpdates() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            // Stops and starts updates by forwarding directly. Any order the service requires
            // between the two is up to the caller.
            serviceRef.get().stopUpdates();
        }
    }

    @Override
    public void startUpdates() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().startUpdates();
        }
    }

    @Override
    public void saveStateNow() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().saveStateNow();
        }
    }

    @Override
    public boolean isPositionTimerActive() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().isPositionTimerActive();
        }
        return false;
    }

    @Override
    public boolean canPlay() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().canPlay();
        }
        return false;
    }

    @Override
    public long getPositionTimerValue() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            // The timer value falls back to 0 when there is no service.
            return serviceRef.get().getPositionTimerValue();
        }
        return 0;
    }

    @Override
    public boolean isPreparedAndNotBusy() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().isPreparedAndNotBusy();
        }
        return false;
    }

    @Override
    public boolean isBusy() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().isBusy();
        }
        return false;
    }

    @Override
    public boolean isQueueFinished() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().isQueueFinished();
        }
        return false;
    }

    @Override
    public void addCachePos(String sourcePath, long trackId, AudioDataPositionBean audioDataPositionBean) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().addCachePos(sourcePath, trackId, audioDataPositionBean);
        }
    }

    @Override
    public void setPreparingLocked(boolean lock) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            // Passes the lock flag through unchanged.
            serviceRef.get().setPreparingLocked(lock);
        }
    }

    @Override
    public int getSleepMode() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getSleepMode();
        }
        return -1;
    }

    @Override
    public void setSleepMode(int mode) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().setSleepMode(mode);
        }
    }

    @Override
    public long getSleepTimerValue() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getSleepTimerValue();
        }
        // The sleep timer value falls back to 0, and stopSleepTimer does nothing without a
        // service.
        return 0;
    }

    @Override
    public void stopSleepTimer() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().stopSleepTimer();
        }
    }

    @Override
    public void addCompleteListener(CompleteListener listener) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().addCompleteListener(listener);
        }
    }

    @Override
    public void removeCompleteListener(CompleteListener listener) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            serviceRef.get().removeCompleteListener(listener);
        }
    }

    @Override
    public boolean hasNextPreset() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().hasNextPreset();
        }
        // Unlike the other boolean getters here, this one and hasPrevious report true, not
        // false, when the service is gone.
        return true;
    }

    @Override
    public boolean hasPrevious() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().hasPrevious();
        }
        return true;
    }

    @Override
    public List<MusicInfo> getQueueInfos() throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            return serviceRef.get().getQueueInfos();
        }
        // Null, not an empty list, when the service is gone.
        return null;
    }

    @Override
    public void clearOrderLock(long trackId) throws RemoteException {
        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
            // Forwards the track id to clear its lock on the service.
            serviceRef.get().clearOrderLock(trackId);
        }
    }
}
