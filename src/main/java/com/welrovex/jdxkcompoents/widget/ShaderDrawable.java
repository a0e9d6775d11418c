/*
 * Fills its bounds with a two-colour linear gradient. The shader is rebuilt in onBoundsChange from
 * the new rectangle, and draw only paints the bounds with it. Alpha and colour filter go to the
 * same paint.
 */
package com.welrovex.jdxkcompoents.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A gradient from startColor to endColor, top to bottom (orientation 0) or left to right (1):
 * the soft shadow drawn along a list's edges.
 */
public class ShaderDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int startColor;
    private final int endColor;
    /**
     * 1 means horizontal; any other value gives the vertical gradient.
     */
    private final int orientation;

    public ShaderDrawable(int startColor, int endColor, int orientation) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.orientation = orientation;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Orientation 1 runs (left, top) to (right, top). Otherwise it runs (left, top) to (left,
        // bottom), with startColor at the start point.
        float x1 = orientation == 1 ? bounds.right : bounds.left;
        float y1 = orientation == 1 ? bounds.top : bounds.bottom;
        // CLAMP keeps the end colours past the gradient line. A new shader is needed whenever the
        // bounds change, because its end points are absolute.
        paint.setShader(new LinearGradient(bounds.left, bounds.top, x1, y1, startColor, endColor,
                Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, since either colour may carry alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
