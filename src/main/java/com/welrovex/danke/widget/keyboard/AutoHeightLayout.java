/*
 * Infers the soft keyboard's height on every global layout from how far the window's visible frame
 * stops above the bottom of the root view. It subtracts the smallest such gap ever seen, which is
 * what remains with no keyboard. A gap larger than a quarter of the screen counts as the keyboard.
 * The listener is registered only while the view is attached.
 */
package com.welrovex.danke.widget.keyboard;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Watches the soft keyboard through the window's visible frame. When it opens or changes height
 * the subclass hears onFuncKeyChanged with its height (the height its panels take in the
 * keyboard's place), then onKeyboardShown; when it closes, onKeyboardHidden.
 */
public abstract class AutoHeightLayout extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {
    private final Rect visibleFrame = new Rect();
    private boolean keyboardPopped;
    private int keyboardHeight;
    /** The smallest inset seen below the visible frame: the navigation bar's, with no keyboard. */
    private int baseInset = -1;

    public AutoHeightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in onDetachedFromWindow, so a detached view no longer hears
        // layouts.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onGlobalLayout() {
        getWindowVisibleDisplayFrame(visibleFrame);
        int screenHeight = getRootView().getHeight();
        // The pixels of the root view hidden below the visible frame: the keyboard plus any
        // navigation bar.
        int inset = screenHeight - visibleFrame.bottom;
        // The first reading, and any smaller later reading, becomes the baseline.
        if (baseInset < 0 || inset < baseInset) {
            baseInset = inset;
        }
        int height = inset - baseInset;
        // For example, on a 1920 px screen with a baseline of 0, an inset of 800 gives 800 > 480,
        // so the keyboard counts as up.
        if (height > screenHeight / 4) {
            // Repeated layouts with the keyboard already up at the same height are ignored.
            if (keyboardPopped && height == keyboardHeight) {
                return;
            }
            keyboardPopped = true;
            // onFuncKeyChanged fires only when the height differs from the last one.
            // onKeyboardShown fires on each pop or height change.
            if (height != keyboardHeight) {
                keyboardHeight = height;
                onFuncKeyChanged(height);
            }
            onKeyboardShown(height);
        } else if (keyboardPopped) {
            keyboardPopped = false;
            onKeyboardHidden();
        }
    }

    public boolean isKeyboardPopped() {
        return keyboardPopped;
    }

    public void onKeyboardShown(int height) {
    }

    public void onKeyboardHidden() {
    }

    /** The keyboard's height is known or has changed. */
    public abstract void onFuncKeyChanged(int height);
}
