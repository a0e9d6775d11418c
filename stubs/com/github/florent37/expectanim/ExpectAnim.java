// Stand-in for the ExpectAnim library (com.github.florent37.expectanim, not served by a registry):
// own code, written from the project's callers.
package com.github.florent37.expectanim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Interpolator;

import com.github.florent37.expectanim.core.AnimExpectation;
import com.github.florent37.expectanim.listener.AnimationEndListener;
import com.github.florent37.expectanim.listener.AnimationStartListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves views to the states their expectations describe (translation and alpha). The end values
 * are worked out when the animation begins (after the start delay), from the views as they are then.
 */
public class ExpectAnim {
    private final List<ViewExpectation> viewExpectations = new ArrayList<>();
    private final List<AnimationStartListener> startListeners = new ArrayList<>();
    private final List<AnimationEndListener> endListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long duration = 300;
    private long startDelay;
    private Interpolator interpolator;
    private boolean playing;

    public ViewExpectation expect(View view) {
        ViewExpectation expectation = new ViewExpectation(this, view);
        viewExpectations.add(expectation);
        return expectation;
    }

    public ExpectAnim setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public ExpectAnim setStartDelay(long startDelay) {
        this.startDelay = startDelay;
        return this;
    }

    public ExpectAnim setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public ExpectAnim addStartListener(AnimationStartListener listener) {
        startListeners.add(listener);
        return this;
    }

    public ExpectAnim addEndListener(AnimationEndListener listener) {
        endListeners.add(listener);
        return this;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Puts every view in its expected state at once, without animating or calling listeners. */
    public void setNow() {
        for (ViewExpectation ve : viewExpectations) {
            apply(ve.view, targetOf(ve), 1f, null);
        }
    }

    public ExpectAnim start() {
        playing = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                begin();
            }
        }, startDelay);
        return this;
    }

    private void begin() {
        for (AnimationStartListener l : new ArrayList<>(startListeners)) {
            l.onAnimationStarted(this);
        }
        final int n = viewExpectations.size();
        final AnimExpectation.Target[] targets = new AnimExpectation.Target[n];
        final float[][] from = new float[n][];
        for (int i = 0; i < n; i++) {
            View v = viewExpectations.get(i).view;
            targets[i] = targetOf(viewExpectations.get(i));
            from[i] = new float[] {v.getTranslationX(), v.getTranslationY(), v.getAlpha()};
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                for (int i = 0; i < n; i++) {
                    apply(viewExpectations.get(i).view, targets[i], f, from[i]);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                playing = false;
                for (AnimationEndListener l : new ArrayList<>(endListeners)) {
                    l.onAnimationEnd(ExpectAnim.this);
                }
            }
        });
        animator.start();
    }

    private static AnimExpectation.Target targetOf(ViewExpectation ve) {
        AnimExpectation.Target target = new AnimExpectation.Target();
        for (AnimExpectation e : ve.expectations) {
            e.fill(ve.view, target);
        }
        return target;
    }

    /** Sets the view part of the way (f from 0 to 1) from its start values to the target. */
    private static void apply(View v, AnimExpectation.Target t, float f, float[] from) {
        if (t.translationX != null) {
            v.setTranslationX(from == null ? t.translationX : from[0] + (t.translationX - from[0]) * f);
        }
        if (t.translationY != null) {
            v.setTranslationY(from == null ? t.translationY : from[1] + (t.translationY - from[1]) * f);
        }
        if (t.alpha != null) {
            v.setAlpha(from == null ? t.alpha : from[2] + (t.alpha - from[2]) * f);
        }
    }
}
