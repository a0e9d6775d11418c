/*
 * Gives Android Handlers a way to pass each delivered Message to a MessageHandlerCallback that is
 * held only through a WeakReference, so a queued message does not keep the receiver reachable.
 * Once the receiver has been collected, messages are dropped without error.
 */
package com.welrovex.danke.global;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welrovex.danke.callback.MessageHandlerCallback;

import java.lang.ref.WeakReference;

public class HandlerHolder {
    public static class WeakHandler extends Handler {
        private final WeakReference<MessageHandlerCallback> receiverRef;

        /**
         * Uses the calling thread's Looper, so that thread must already have one or the Handler
         * constructor throws.
         */
        public WeakHandler(MessageHandlerCallback receiver) {
            super();
            receiverRef = new WeakReference<>(receiver);
        }

        public WeakHandler(Looper looper, MessageHandlerCallback receiver) {
            super(looper);
            receiverRef = new WeakReference<>(receiver);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The receiver may already be gone here; a null result means the message is silently
            // ignored.
            MessageHandlerCallback receiver = receiverRef.get();
            if (receiver == null)
                return;
            receiver.handleMessage(msg);
        }
    }
}
