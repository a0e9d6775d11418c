// Stand-in for the ExpectAnim library (com.github.florent37.expectanim, not served by a registry):
// own code, written from the project's callers.
package com.github.florent37.expectanim.core;

import android.view.Gravity;
import android.view.View;

import com.github.florent37.expectanim.core.position.PositionAnimExpectation;

/** The expectations the code builds: positions and alpha. */
public final class Expectations {
    private Expectations() {
    }

    private abstract static class Position extends PositionAnimExpectation {
        Position(boolean x, boolean y) {
            setForPositionX(x);
            setForPositionY(y);
        }
    }

    /** Back where the layout put the view (no translation). */
    public static PositionAnimExpectation atItsOriginalPosition() {
        return new Position(true, true) {
            @Override
            public Float getCalculatedValueX(View v) {
                return (float) v.getLeft();
            }

            @Override
            public Float getCalculatedValueY(View v) {
                return (float) v.getTop();
            }
        };
    }

    /** Just past the window's edge on each side that the gravities name. */
    public static PositionAnimExpectation outOfScreen(final int... gravities) {
        int g = 0;
        for (int gravity : gravities) {
            g |= gravity;
        }
        final int all = g;
        final boolean horizontal = (all & Gravity.HORIZONTAL_GRAVITY_MASK) != 0;
        final boolean vertical = (all & Gravity.VERTICAL_GRAVITY_MASK) != 0;
        return new Position(horizontal, vertical) {
            @Override
            public Float getCalculatedValueX(View v) {
                float left = originInWindow(v)[0];
                if ((all & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                    return v.getLeft() + (v.getRootView().getWidth() - left);
                }
                return v.getLeft() - (left + v.getWidth());
            }

            @Override
            public Float getCalculatedValueY(View v) {
                float top = originInWindow(v)[1];
                if ((all & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
                    return v.getTop() + (v.getRootView().getHeight() - top);
                }
                return v.getTop() - (top + v.getHeight());
            }
        };
    }

    /** The view's top at the other view's bottom. */
    public static PositionAnimExpectation belowOf(final View other) {
        return new Position(false, true) {
            @Override
            public Float getCalculatedValueX(View v) {
                return null;
            }

            @Override
            public Float getCalculatedValueY(View v) {
                int[] loc = new int[2];
                other.getLocationInWindow(loc);
                float otherBottom = loc[1] + other.getHeight();
                return v.getTop() + (otherBottom - originInWindow(v)[1]);
            }
        };
    }

    /** The view's top at the parent's top, plus the margin given with withMarginDp. */
    public static PositionAnimExpectation topOfParent() {
        return new Position(false, true) {
            @Override
            public Float getCalculatedValueX(View v) {
                return null;
            }

            @Override
            public Float getCalculatedValueY(View v) {
                return margin;
            }
        };
    }

    public static AnimExpectation alpha(final float alpha) {
        return new AnimExpectation() {
            @Override
            public void fill(View view, Target target) {
                target.alpha = alpha;
            }
        };
    }

    /** Where the view sits in its window without its current translation. */
    static float[] originInWindow(View v) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        return new float[] {loc[0] - v.getTranslationX(), loc[1] - v.getTranslationY()};
    }
}
