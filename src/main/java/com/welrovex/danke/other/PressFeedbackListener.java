/*
 * Sets the alpha on touch down and restores it on up or cancel. The constructors chain to the full
 * one, defaulting to 0.6 pressed, 1.0 normal and the touched view itself as the target.
 */
package com.welrovex.danke.other;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a view while it is pressed: its alpha goes to the pressed value and back to the normal
 * value on release. The feedback can go to another view (an inner icon). The touch is not
 * consumed, so clicks still arrive.
 */
public class PressFeedbackListener implements View.OnTouchListener {
    private final float pressedAlpha;
    private final float normalAlpha;
    private final View target;

    public PressFeedbackListener() {
        this(0.6f);
    }

    public PressFeedbackListener(float pressedAlpha) {
        this(pressedAlpha, 1.0f);
    }

    public PressFeedbackListener(float pressedAlpha, float normalAlpha) {
        this(pressedAlpha, normalAlpha, null);
    }

    public PressFeedbackListener(float pressedAlpha, float normalAlpha, View target) {
        this.pressedAlpha = pressedAlpha;
        this.normalAlpha = normalAlpha;
        this.target = target;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A disabled view is not dimmed, and returning false leaves it to handle the touch as
        // usual.
        if (!v.isEnabled()) {
            return false;
        }
        View view = target != null ? target : v;
        // Moves, even off the view, leave it dimmed until the gesture ends with up or cancel.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha(pressedAlpha);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setAlpha(normalAlpha);
                break;
            default:
                break;
        }
        // Returning false leaves the event to the view's own handling, so clicks and long presses
        // still fire.
        return false;
    }
}
