/*
 * Registers itself on the decor view's layout observer in the constructor, measures the visible
 * window frame after every layout pass and reports only changes of keyboard state. release has to
 * be called when the activity goes away, because the observer keeps this helper and its listener.
 */
package com.welrovex.danke.other;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches an activity's window and tells its listener when the soft keyboard opens (with its
 * height) and when it closes.
 */
public class KeyboardHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyboardListener {
        void onKeyboardShown(int keyboardHeight);

        void onKeyboardClosed();
    }

    private final View rootView;
    private KeyboardListener listener;
    private boolean shown;

    public KeyboardHelper(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    public void release() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        listener = null;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int screenHeight = rootView.getRootView().getHeight();
        // The keyboard height is the space the visible frame leaves below it: on a 1920 screen
        // with visible bottom 1200 it is 720, which is over 480, so the keyboard counts as shown.
        int keyboardHeight = screenHeight - visible.bottom;
        // Less than a quarter of the screen is taken to be the navigation bar, not a keyboard.
        boolean nowShown = keyboardHeight > screenHeight / 4;
        // Layout passes happen often, so only a change of state is reported, once per open and
        // once per close.
        if (nowShown == shown) {
            return;
        }
        // The state is updated even with no listener, so a listener set later isn't told about an
        // old change.
        shown = nowShown;
        if (listener != null) {
            if (shown) {
                listener.onKeyboardShown(keyboardHeight);
            } else {
                listener.onKeyboardClosed();
            }
        }
    }
}
