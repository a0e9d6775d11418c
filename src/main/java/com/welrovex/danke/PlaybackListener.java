/*
 * Defines the percent-progress callback and three adapters that forward it under other method
 * names, so a caller implements only the name its screen expects. Stub registers the listener for
 * local lookup and is its own binder.
 */
package com.welrovex.danke;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Told how far the current track has played, in percent (0-100).
 * The service runs in the app's own process, so a listener is passed as its local binder.
 */
public interface PlaybackListener extends IInterface {

    void onProgress(long percent) throws RemoteException;

    abstract class Stub extends Binder implements PlaybackListener {
        private static final String DESCRIPTOR = "com.welrovex.danke.PlaybackListener";

        public Stub() {
            // Registers under DESCRIPTOR, so queryLocalInterface on this binder yields the
            // listener.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** Takes the progress as onPlayProgress. */
    abstract class Callback extends Stub {
        public abstract void onPlayProgress(long position);

        public abstract void onPlayerStop();

        @Override
        public void onProgress(long percent) {
            onPlayProgress(percent);
        }
    }

    /** Takes the progress as setPlayerProgress. */
    abstract class PlayerEventCallback extends Stub {
        public abstract void setPlayerProgress(long progress);

        public abstract void onStateChanged();

        @Override
        public void onProgress(long percent) {
            setPlayerProgress(percent);
        }
    }

    /** Takes the progress as onProgress, or as onPlaybackProgress where that is overridden instead. */
    abstract class ProgressListener extends Stub {
        /**
         * Subclasses override onPlaybackProgress. Overriding onProgress itself bypasses that
         * method, and overriding neither leaves progress ignored.
         */
        @Override
        public void onProgress(long percent) {
            onPlaybackProgress(percent);
        }

        public void onPlaybackProgress(long percent) {
        }
    }
}
