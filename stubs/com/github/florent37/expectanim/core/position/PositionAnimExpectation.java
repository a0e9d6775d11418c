// Stand-in for the ExpectAnim library (com.github.florent37.expectanim, not served by a registry):
// own code, written from the project's callers.
package com.github.florent37.expectanim.core.position;

import android.view.View;

import com.github.florent37.expectanim.core.AnimExpectation;

/**
 * A position expectation: the x and/or y (in the parent's coordinates, like View.getLeft/getTop)
 * that the view should reach, worked out when the animation runs.
 */
public abstract class PositionAnimExpectation extends AnimExpectation {
    private boolean forPositionX;
    private boolean forPositionY;
    protected float margin;
    private float marginDp = Float.NaN;

    public void setForPositionX(boolean forPositionX) {
        this.forPositionX = forPositionX;
    }

    public void setForPositionY(boolean forPositionY) {
        this.forPositionY = forPositionY;
    }

    public PositionAnimExpectation withMarginDp(float marginDp) {
        this.marginDp = marginDp;
        return this;
    }

    public abstract Float getCalculatedValueX(View viewToMove);

    public abstract Float getCalculatedValueY(View viewToMove);

    @Override
    public void fill(View view, Target target) {
        if (!Float.isNaN(marginDp)) {
            margin = marginDp * view.getResources().getDisplayMetrics().density;
        }
        if (forPositionX) {
            Float x = getCalculatedValueX(view);
            if (x != null) {
                target.translationX = x - view.getLeft();
            }
        }
        if (forPositionY) {
            Float y = getCalculatedValueY(view);
            if (y != null) {
                target.translationY = y - view.getTop();
            }
        }
    }
}
