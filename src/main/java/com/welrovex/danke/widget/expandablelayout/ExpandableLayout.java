/*
 * Shows a fraction of its measured height, from 0 (collapsed) to 1 (expanded). setExpanded either
 * jumps straight to the target or runs a ValueAnimator. Each step of the animation goes through
 * setExpansion, which derives the state, sets visibility, notifies the listener and requests a new
 * layout. onMeasure then scales the height by the current fraction.
 */
package com.welrovex.danke.widget.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that shows its content at full height when expanded and hides it when collapsed,
 * animating the height between the two. Listeners hear the fraction shown and the state:
 * 0 collapsed, 1 collapsing, 2 expanding, 3 expanded.
 */
public class ExpandableLayout extends FrameLayout {

    public interface OnExpansionUpdateListener {
        void onExpansionUpdate(float expansionFraction, int state);
    }

    public static final int COLLAPSED = 0;
    public static final int COLLAPSING = 1;
    public static final int EXPANDING = 2;
    public static final int EXPANDED = 3;

    /**
     * Animation length in milliseconds.
     */
    private static final int DURATION = 300;

    /**
     * The fraction of the full height that is shown; the layout starts fully expanded.
     */
    private float expansion = 1f;
    private int state = EXPANDED;
    private ValueAnimator animator;
    private OnExpansionUpdateListener listener;

    public ExpandableLayout(Context context) {
        super(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        // For example, content measuring 200 px at an expansion of 0.25 gets a height of
        // Math.round(50.0), which is 50.
        setMeasuredDimension(getMeasuredWidth(), Math.round(height * expansion));
    }

    public boolean isExpanded() {
        // An expansion still in progress already counts as expanded. A repeated expand during it
        // is a no-op, while a collapse reverses it.
        return state == EXPANDING || state == EXPANDED;
    }

    public void expand(boolean animate) {
        setExpanded(true, animate);
    }

    public void collapse(boolean animate) {
        setExpanded(false, animate);
    }

    public void setExpanded(boolean expand, boolean animate) {
        if (expand == isExpanded()) {
            return;
        }
        float target = expand ? 1f : 0f;
        // A running animation is cancelled first so that two animators don't drive the fraction at
        // once. Cancelling also fires that animator's end callback, which its canceled flag then
        // ignores.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animate) {
            setExpansion(target);
            return;
        }
        final int targetState = expand ? EXPANDED : COLLAPSED;
        // The animation starts from the current fraction, so a reversal midway continues smoothly,
        // for example from 0.6 down to 0.
        animator = ValueAnimator.ofFloat(expansion, target);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setExpansion((float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A normal end snaps the fraction to exactly 0 or 1 and fixes the final state.
                if (!canceled) {
                    state = targetState;
                    setExpansion(targetState == EXPANDED ? 1f : 0f);
                }
            }
        });
        // The state is set before start, so isExpanded reflects the new direction immediately.
        state = expand ? EXPANDING : COLLAPSING;
        animator.start();
    }

    private void setExpansion(float value) {
        // Only an exact 0 or 1 gives a terminal state. A value equal to the current fraction
        // leaves the state unchanged.
        if (value == 0f) {
            state = COLLAPSED;
        } else if (value == 1f) {
            state = EXPANDED;
        } else if (value > expansion) {
            state = EXPANDING;
        } else if (value < expansion) {
            state = COLLAPSING;
        }
        expansion = value;
        // At 0 the view is GONE, so it takes no space and receives no touches.
        setVisibility(state == COLLAPSED ? GONE : VISIBLE);
        if (listener != null) {
            listener.onExpansionUpdate(value, state);
        }
        // Triggers onMeasure again with the new fraction.
        requestLayout();
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }
}
