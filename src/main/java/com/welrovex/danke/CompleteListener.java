/*
 * Defines the sleep-timer callbacks as a local binder interface; subclasses of PlayerEventCallback
 * implement two plain methods, and the service calls onTick and onFinish on them.
 */
package com.welrovex.danke;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Told of the sleep timer of the audio service: a tick with the time left, then the end.
 * The service runs in the app's own process, so a listener is passed as its local binder.
 */
public interface CompleteListener extends IInterface {

    void onTick(long millisUntilFinished) throws RemoteException;

    void onFinish() throws RemoteException;

    abstract class Stub extends Binder implements CompleteListener {
        private static final String DESCRIPTOR = "com.welrovex.danke.CompleteListener";

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns the
            // listener itself.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** Takes each tick as onTimeUpdate and the end as onTimerFinish. */
    abstract class PlayerEventCallback extends Stub {
        public abstract void onTimeUpdate(long remainTime);

        public abstract void onTimerFinish();

        @Override
        public void onTick(long millisUntilFinished) {
            onTimeUpdate(millisUntilFinished);
        }

        @Override
        public void onFinish() {
            onTimerFinish();
        }
    }
}
