/*
 * Defines the countdown callbacks, a tick with the remaining milliseconds and then a final end
 * call, plus two adapters that rename them. Stub registers the listener for local lookup, and both
 * adapters drop RemoteException so the service calls them directly.
 */
package com.welrovex.danke;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Told of the points countdown of the audio service: a tick with the time left, then the end.
 * The service runs in the app's own process, so a listener is passed as its local binder.
 */
public interface ProgressListener extends IInterface {

    void onTick(long millisUntilFinished) throws RemoteException;

    void onFinish() throws RemoteException;

    abstract class Stub extends Binder implements ProgressListener {
        private static final String DESCRIPTOR = "com.welrovex.danke.ProgressListener";

        public Stub() {
            // attachInterface ties DESCRIPTOR to this object, so queryLocalInterface with that
            // descriptor returns it.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** Takes each tick as onProgressUpdate; the end is not reported. */
    abstract class Callback extends Stub {
        public abstract void onProgressUpdate(long position);

        @Override
        public void onTick(long millisUntilFinished) {
            onProgressUpdate(millisUntilFinished);
        }

        @Override
        public void onFinish() {
        }
    }

    /** Takes each tick as onProgress and the end as onPlayStop. */
    abstract class PlayProgressListener extends Stub {
        public abstract void onProgress(long time);

        public abstract void onPlayStop();

        @Override
        public void onTick(long millisUntilFinished) {
            onProgress(millisUntilFinished);
        }

        @Override
        public void onFinish() {
            onPlayStop();
        }
    }
}
