/*
 * Draws a playback ring with one stroke paint: a grey full track, then a coloured arc whose sweep
 * is 3.6° per progress point. setProgress clamps the value and schedules the redraw.
 */
package com.welrovex.jdxkcompoents.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.welrovex.jdxkcompoents.utils.Util;

/**
 * A ring that fills clockwise with the playing progress, 0 to 100.
 */
public class ProgressWheel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Util.dip2px(2));
    }

    public void setProgress(int progress) {
        // Values outside 0..100 are clamped, so callers may pass raw percentages.
        this.progress = Math.max(0, Math.min(100, progress));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = paint.getStrokeWidth();
        // The oval is inset by a whole stroke width on every side, so the ring sits slightly
        // inside the view edges. In a 100 px view with a 4 px stroke it spans 4 to 96.
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(Color.parseColor("#E5E5E5"));
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.parseColor("#F5A623"));
        // Progress 50 sweeps 180° from the top, ending at 6 o'clock.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
    }
}
