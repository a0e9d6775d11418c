/*
 * Each draw builds a clip path, either an oval or a rectangle with per-corner radii, and draws the
 * image inside it. If a border width is set, the same path is then stroked. The radius and border
 * setters only store values and invalidate, so the next draw uses them.
 */
package com.welrovex.danke.widget.selectRound;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture is clipped to rounded corners (or to an oval when {@link #oval} is set),
 * with an optional border. Corners are indexed 0 top-left, 1 top-right, 2 bottom-right,
 * 3 bottom-left.
 */
public class RoundedImageView extends ImageView {

    /** Clips to the oval inscribed in the view instead of the rounded rectangle. */
    public boolean oval = false;

    /**
     * One radius per corner, indexed as in the class comment; all start at 0, giving square
     * corners.
     */
    private final float[] cornerRadii = new float[4];
    private float borderWidth = 0f;
    private int borderColor = Color.BLACK;

    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the same radius on all four corners. */
    public void setCornerRadius(float radius) {
        for (int i = 0; i < cornerRadii.length; i++) {
            cornerRadii[i] = radius;
        }
        invalidate();
    }

    /** Sets the radius of one corner (0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left). */
    public void setCornerRadius(int corner, float radius) {
        setCornerRadiusAt(corner, radius);
    }

    public void setCornerRadiusAt(int corner, float radius) {
        // An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        cornerRadii[corner] = radius;
        invalidate();
    }

    public void setBorderWidth(float width) {
        borderWidth = width;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        if (oval) {
            clipPath.addOval(rect, Path.Direction.CW);
        } else {
            // addRoundRect takes eight values, an x and y radius per corner, clockwise from
            // top-left. Repeating each radius makes every corner circular.
            float[] radii = {cornerRadii[0], cornerRadii[0], cornerRadii[1], cornerRadii[1],
                    cornerRadii[2], cornerRadii[2], cornerRadii[3], cornerRadii[3]};
            clipPath.addRoundRect(rect, radii, Path.Direction.CW);
        }
        // The clip is undone after the image is drawn, so the border is not cut by it.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
        // The stroke is centred on the same outline as the clip.
        if (borderWidth > 0) {
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);
            canvas.drawPath(clipPath, borderPaint);
        }
    }
}
