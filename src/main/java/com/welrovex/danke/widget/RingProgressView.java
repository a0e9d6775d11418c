/*
 * Draws a full circle as the track and, over it, an arc whose sweep is the stored percent, both as
 * 2dp strokes inside the view's padding.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with a percentage (download progress).
 */
public class RingProgressView extends View {

    private float percent = 0f;
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public RingProgressView(Context context) {
        this(context, null);
    }

    public RingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 2dp converted to pixels with the screen density, e.g. 6px at density 3; both paints
        // share this width.
        float stroke = 2 * getResources().getDisplayMetrics().density;
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setStrokeWidth(stroke);
        backPaint.setColor(Color.parseColor("#DDDDDD"));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.parseColor("#FFAF0A"));
    }

    /** @param percent 0 to 100 */
    public void setPercent(float percent) {
        // Clamped so the sweep stays within one turn: 150 becomes 100 and -5 becomes 0. invalidate
        // schedules a redraw with the new value.
        this.percent = Math.max(0f, Math.min(100f, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by half the stroke because a stroke is centred on its path; without
        // the inset the outer half would be cut off at the padding edge.
        float half = ringPaint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawArc(oval, 0, 360, false, backPaint);
        // Angle -90 is twelve o'clock and a positive sweep runs clockwise, so 25 percent sweeps 90
        // degrees to three o'clock.
        canvas.drawArc(oval, -90, 360 * percent / 100f, false, ringPaint);
    }
}
