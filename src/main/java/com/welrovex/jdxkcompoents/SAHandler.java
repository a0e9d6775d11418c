package com.welrovex.jdxkcompoents;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class SAHandler {

    /**
     * A Handler that holds its owner weakly, so a pending message does not keep an activity or
     * view alive; messages that arrive after the owner is gone are dropped.
     */
    public static class SafeHandler extends Handler {
        private final WeakReference<HandlerIMPL> mTarget;

        public SafeHandler(HandlerIMPL target) {
            super();
            mTarget = new WeakReference<HandlerIMPL>(target);
        }

        public SafeHandler(Looper looper, HandlerIMPL target) {
            super(looper);
            mTarget = new WeakReference<HandlerIMPL>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            HandlerIMPL target = mTarget.get();
            if (target != null) {
                target.handleMessage(msg);
            }
        }
    }
}
