// Stand-in for the ExpectAnim library (com.github.florent37.expectanim, not served by a registry):
// own code, written from the project's callers.
package com.github.florent37.expectanim.core;

import android.view.View;

/** One expected end state of a view; it fills in the values it decides (null: left as is). */
public abstract class AnimExpectation {
    /** The values an animation moves a view to; null fields are not touched. */
    public static final class Target {
        public Float translationX;
        public Float translationY;
        public Float alpha;
    }

    public abstract void fill(View view, Target target);
}
