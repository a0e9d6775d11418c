/*
 * Makes a touched view shrink on press, spring back with an elastic bounce on release and then
 * click, or ease back without clicking on cancel. Each listener owns three AnimatorSets whose
 * scale children are created on first use and retargeted on later touches. A single static
 * timestamp shared by all instances filters out clicks that come within 800 ms of the previous
 * one.
 */
package com.welrovex.danke.other;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;

public class ScaleTouchListener implements View.OnTouchListener {
    /**
     * Static, so the 800 ms filter spans every view using any instance of this listener, not just
     * one view.
     */
    private static long lastClickTime;
    private AnimatorSet pressAnim;
    private float pressScale = 0.94f;
    private AnimatorSet releaseAnim;
    private AnimatorSet cancelAnim;

    private float normalScale = 1.0f;

    public ScaleTouchListener() {
        initAnimators();
    }

    /**
     * Only duration and interpolator are set here; the scale children are added the first time
     * each set is played.
     */
    private void initAnimators() {
        pressAnim = new AnimatorSet();
        pressAnim.setDuration(100);
        pressAnim.setInterpolator(new LinearInterpolator());

        releaseAnim = new AnimatorSet();
        releaseAnim.setDuration(350);
        releaseAnim.setInterpolator(new ElasticInterpolator(0.41f));

        cancelAnim = new AnimatorSet();
        cancelAnim.setDuration(250);
        cancelAnim.setInterpolator(new LinearInterpolator());
    }

    /**
     * The first call adds both animators to the set; later calls copy target and values into the
     * existing children instead, so the set does not gain two more children on every touch.
     */
    private static void playTogetherReusing(AnimatorSet set, ObjectAnimator scaleX,
                                            ObjectAnimator scaleY) {
        ArrayList<Animator> children = set.getChildAnimations();
        if (children.isEmpty()) {
            set.playTogether(scaleX, scaleY);
            return;
        }
        ObjectAnimator[] fresh = {scaleX, scaleY};
        for (int i = 0; i < children.size() && i < fresh.length; i++) {
            ObjectAnimator child = (ObjectAnimator) children.get(i);
            child.setTarget(fresh[i].getTarget());
            child.setValues(fresh[i].getValues());
        }
    }

    private void animateBackAndClick(final View view) {
        // Starting from the current scale lets an interrupted press continue smoothly; X's scale
        // is used for both axes.
        float currentScale = view.getScaleX();
        ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(view, "ScaleX",
                new float[]{currentScale, normalScale});
        ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(view, "ScaleY",
                new float[]{currentScale, normalScale});
        playTogetherReusing(releaseAnim, animatorScaleX, animatorScaleY);
        // A new listener is attached on every release and removes itself when it finishes, so each
        // release produces at most one click.
        releaseAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                long currentTime = System.currentTimeMillis();
                // Ignore clicks that follow the previous one within 800 ms
                if (currentTime - lastClickTime > 800) {
                    view.performClick();
                }
                // Updated even when the click is skipped, so taps at 0, 500 and 1000 ms click only
                // at 0: the later gaps are 500 ms each.
                lastClickTime = currentTime;
                animation.removeListener(this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        releaseAnim.start();
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // end() jumps the bounce to its final scale and runs its end callback, so the
                // previous tap's click still goes through before the new press starts.
                if (releaseAnim.isRunning()) {
                    releaseAnim.end();
                }
                if (cancelAnim.isRunning()) {
                    cancelAnim.cancel();
                }

                float currentScale = view.getScaleX();
                ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(view, "ScaleX",
                        new float[]{currentScale, pressScale});
                ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(view, "ScaleY",
                        new float[]{currentScale, pressScale});
                playTogetherReusing(pressAnim, animatorScaleX, animatorScaleY);
                pressAnim.start();

                break;

            case MotionEvent.ACTION_UP:
                // If the shrink is still running, the bounce and click wait for it to finish so
                // the full press is always visible.
                if (pressAnim.isRunning()) {
                    pressAnim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animateBackAndClick(view);
                            animation.removeListener(this);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                } else {
                    animateBackAndClick(view);
                }
                break;
            // The cancel set has no listener, so an aborted gesture restores the scale without
            // ever calling performClick.
            case MotionEvent.ACTION_CANCEL:
                if (pressAnim.isRunning()) {
                    pressAnim.cancel();
                }

                currentScale = view.getScaleX();
                animatorScaleX = ObjectAnimator.ofFloat(view, "ScaleX",
                        new float[]{currentScale, normalScale});
                animatorScaleY = ObjectAnimator.ofFloat(view, "ScaleY",
                        new float[]{currentScale, normalScale});
                playTogetherReusing(cancelAnim, animatorScaleX, animatorScaleY);
                cancelAnim.start();

                break;
        }
        // Consuming every event keeps the view receiving the later MOVE, UP and CANCEL events of
        // the gesture after DOWN.
        return true;
    }
}
