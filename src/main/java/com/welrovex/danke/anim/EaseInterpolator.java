/*
 * Maps animation time to progress along a cubic ease-out curve, by solving the curve's x for the
 * given input and returning the matching y.
 */
package com.welrovex.danke.anim;

import android.view.animation.Interpolator;

/**
 * Ease-out timing: the cubic Bezier curve through (0,0), (0,0), (x2,1), (1,1), as CSS writes
 * cubic-bezier(0, 0, x2, 1); 0.58 gives CSS "ease-out".
 */
public class EaseInterpolator implements Interpolator {
    private final float x2;

    public EaseInterpolator(float x2) {
        this.x2 = x2;
    }

    @Override
    public float getInterpolation(float input) {
        // Finds the curve parameter t whose x is the input (x grows with t), then returns its y.
        float low = 0f;
        float high = 1f;
        float t = input;
        // Twenty halvings leave t within 2^-20 of the exact parameter; the starting value t =
        // input is overwritten on the first pass.
        for (int i = 0; i < 20; i++) {
            t = (low + high) / 2;
            if (bezier(t, 0f, x2) < input) {
                low = t;
            } else {
                high = t;
            }
        }
        // With control values 0 and 1, y = t²(3 − 2t), so t = 0.5 gives 0.5.
        return bezier(t, 0f, 1f);
    }

    /** One coordinate of the curve from 0 to 1 with control values c1 and c2. */
    private static float bezier(float t, float c1, float c2) {
        float u = 1 - t;
        return 3 * u * u * t * c1 + 3 * u * t * t * c2 + t * t * t;
    }
}
