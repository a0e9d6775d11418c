// Stand-in for the ExpectAnim library (com.github.florent37.expectanim, not served by a registry):
// own code, written from the project's callers.
package com.github.florent37.expectanim;

import android.view.View;

import com.github.florent37.expectanim.core.AnimExpectation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The expectations for one view; toAnimation() goes back to the animation that holds it. */
public class ViewExpectation {
    private final ExpectAnim expectAnim;
    final View view;
    final List<AnimExpectation> expectations = new ArrayList<>();

    ViewExpectation(ExpectAnim expectAnim, View view) {
        this.expectAnim = expectAnim;
        this.view = view;
    }

    public ViewExpectation toBe(AnimExpectation... animExpectations) {
        Collections.addAll(expectations, animExpectations);
        return this;
    }

    public ExpectAnim toAnimation() {
        return expectAnim;
    }
}
