/*
 * Draws a download ring that prefers a 40 dp square. It uses one anti-aliased stroke paint for
 * both a faint full track and a white arc. setProgress clamps the value and asks for a redraw, and
 * onDraw turns the value into sweep degrees.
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
 * The ring shown over an image while it downloads; setProgress takes 0 to 100.
 */
public class LoadImageProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Always kept in 0..100 by setProgress.
     */
    private int progress;

    public LoadImageProgress(Context context) {
        this(context, null);
    }

    public LoadImageProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Util.dip2px(3));
    }

    public void setProgress(int progress) {
        // Clamping means -5 draws nothing and 150 draws a full ring. postInvalidate lets this be
        // called off the UI thread.
        this.progress = Math.max(0, Math.min(100, progress));
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Util.dip2px(40);
        // resolveSize keeps 40 dp unless the parent's spec demands an exact size or a smaller
        // limit.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = paint.getStrokeWidth();
        // The stroke is centred on the oval's edge, so shrinking by one stroke width keeps it
        // inside the view. In a 120×100 view with a 9 px stroke, size is 91, left is 14.5 and top
        // is 4.5.
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        oval.set(left, top, left + size, top + size);
        paint.setColor(Color.parseColor("#33000000"));
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.WHITE);
        // Starts at 12 o'clock (-90°). Progress 25 sweeps 90°, a quarter clockwise.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
    }
}
