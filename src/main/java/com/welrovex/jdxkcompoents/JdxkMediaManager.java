/*
 * Process-wide stack of video player listeners, built lazily by getInstance. pushListener and
 * updateAndPushListener move a listener to the top, getFirst peeks at it without removing it,
 * popListener removes it, and completeAll drains the whole stack, calling onRelease on each from
 * the top down.
 */
package com.welrovex.jdxkcompoents;

import com.welrovex.jdxkcompoents.widget.video.JdxkMediaPlayerListener;

import java.util.LinkedList;

/**
 * The video views that share the one player, newest first: the first one gets the player's
 * callbacks.
 */
public class JdxkMediaManager {
    private static JdxkMediaManager mInstance;
    private final LinkedList<JdxkMediaPlayerListener> listeners = new LinkedList<>();

    public static synchronized JdxkMediaManager getInstance() {
        if (mInstance == null) {
            mInstance = new JdxkMediaManager();
        }
        return mInstance;
    }

    public JdxkMediaPlayerListener getFirst() {
        return listeners.peekFirst();
    }

    public void pushListener(JdxkMediaPlayerListener listener) {
        // Removing first keeps each listener in the list at most once, so pushing one already held
        // only moves it to the front.
        listeners.remove(listener);
        listeners.addFirst(listener);
    }

    public JdxkMediaPlayerListener popListener() {
        // Returns null on an empty list, which is what ends the loop in completeAll.
        return listeners.pollFirst();
    }

    /** A view that takes a new video becomes the first listener (moved up if it was held already). */
    public void updateAndPushListener(JdxkMediaPlayerListener listener) {
        pushListener(listener);
    }

    /** Releases every view that holds the player, newest first. */
    public void completeAll() {
        JdxkMediaPlayerListener listener = popListener();
        while (listener != null) {
            listener.onRelease();
            listener = popListener();
        }
    }
}
