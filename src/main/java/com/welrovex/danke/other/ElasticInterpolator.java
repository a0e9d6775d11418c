/*
 * Shapes animation progress into a damped oscillation that overshoots the target and settles at
 * it, with the period controlling how fast it swings.
 */
package com.welrovex.danke.other;

import android.view.animation.Interpolator;

public class ElasticInterpolator implements Interpolator {
    private float period = 0.4f;

    public ElasticInterpolator(float period) {
        this.period = period;
    }

    // Damped sine wave that overshoots and settles at 1
    @Override
    public float getInterpolation(float input) {
        // At input 0 the sine term is sin(-π/2) = -1, so the result is 0; at input 1 the factor
        // 2^-10 is about 0.001, leaving roughly 1.
        return (float) (Math.pow(2, -10 * input) * Math.sin((input - period / 4) * (2 * Math.PI) / period) + 1);
    }

}
