/*
 * Paints a filled, anti-aliased circle centred in the bounds, with a diameter equal to the bounds
 * width, plus an optional gray label. setBounds caches the bounds as a RectF that draw reads, so
 * bounds must be set before drawing.
 */
package com.welrovex.jdxkcompoents.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;

public class CircleDrawable extends Drawable {
    private Paint paint = new Paint();
    private TextPaint textPaint;
    private RectF rectF;
    private String text;

    public CircleDrawable(int color) {
        this(color, "");
    }

    public CircleDrawable(int color, String text) {
        paint.setColor(color);
        paint.setAntiAlias(true);

        this.text = text;

        textPaint = new TextPaint();
        textPaint.setColor(Color.GRAY);
        // Fixed size of 20 pixels, independent of the bounds.
        textPaint.setTextSize(20);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        getBounds();
        canvas.drawCircle(rectF.centerX(), rectF.centerY(), (float) (rectF.width() / 2), paint);

        if (text != null && text.length() > 0) {
            // The label sits at half the centre x and 1.5 times the centre y; bounds 0,0,40,40 put
            // it at 10,30.
            canvas.drawText(text, rectF.centerX() / 2, rectF.centerY() * 3 / 2, textPaint);
        }
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        rectF = new RectF(left, top, right, bottom);
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the corners outside the circle are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return super.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return super.getIntrinsicHeight();
    }
}
