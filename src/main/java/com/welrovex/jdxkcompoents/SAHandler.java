/*
 * Wraps an Android Handler whose messages go to a HandlerIMPL; SafeHandler is built with or
 * without an explicit Looper and calls the receiver's handleMessage on that looper's thread.
 */
package com.welrovex.jdxkcompoents;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class SAHandler {
    /**
     * Holds the receiver weakly so queued messages do not keep it alive; a message that arrives
     * after the receiver is collected is dropped. Without a looper it binds to the calling
     * thread's looper.
     */
    public static class SafeHandler extends Handler {
        private final WeakReference<HandlerIMPL> receiverRef;

        public SafeHandler(HandlerIMPL receiver) {
            super();
            receiverRef = new WeakReference<>(receiver);
        }

        public SafeHandler(Looper looper, HandlerIMPL receiver) {
            super(looper);
            receiverRef = new WeakReference<>(receiver);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Reading the reference once into a local keeps the receiver reachable across the null
            // check and the call, so it cannot be cleared in between.
            HandlerIMPL receiver = receiverRef.get();
            if (receiver == null)
                return;
            receiver.handleMessage(msg);
        }
    }
}
