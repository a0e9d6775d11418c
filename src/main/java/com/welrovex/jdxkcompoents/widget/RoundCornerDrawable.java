/*
 * Draws a filled rounded rectangle inset by shaderWidth on every side, with a gradient band around
 * it built from four linear edge strips and four radial corner wedges. When strokeWidth is set, an
 * optional border is drawn as an outer rounded rectangle in strokeColor with the fill drawn inset
 * over it. Setters only store values, which are read on the next draw. draw needs setBounds to
 * have filled rectF first, and all geometry is measured from 0,0 using the size only.
 */
package com.welrovex.jdxkcompoents.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class RoundCornerDrawable extends Drawable {
    //渐变开始边的颜色
    public int shaderStartColor = Color.parseColor("#0615213C");
    //渐变结束色
    public int shaderEndColor = Color.parseColor("#0015213C");

    private RectF rectF;
    private float corner = 0;
    /**
     * 1 makes a pill: draw sets corner to half the body height and overrides setCorner. Any other value
     * uses setCorner.
     */
    private int type = 1;
    private int strokeWidth = 0;
    private int strokeColor = 0;
    private int shaderWidth;
    private Paint paint;

    /**
     * The paint built here fills the body, and the inner area when a border is drawn.
     */
    public RoundCornerDrawable(int centerColor) {
        paint = new Paint();
        paint.setColor(centerColor);
        paint.setAntiAlias(true);
    }


    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        if (type == 1) {
            // In pill mode the corner radius is half the body height; with height 100 and
            // shaderWidth 10 the body is 80 high and the corner is 40.
            corner = (rectF.height() - 2 * shaderWidth) / 2;
        }
        // Despite their names, left and top hold the body's right and bottom edges: width and
        // height minus shaderWidth.
        float left = rectF.width() - shaderWidth;
        float top = rectF.height() - shaderWidth;

        // Each band uses its own paint; the body is drawn last so it covers the inner parts of the
        // corner wedges.
        if (shaderWidth > 0) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            // The bottom strip fades from the start color at the body edge down to the end color
            // at the outer edge. Its all-zero radii make a plain rectangle between the corner
            // wedges.
            paint.setShader(new LinearGradient(0, top, 0, (int) rectF.height(),
                    new int[]{shaderStartColor, shaderEndColor},
                    null,
                    Shader.TileMode.MIRROR));
            Path pBottom = new Path();
            float[] floats = {0, 0, 0, 0, 0, 0, 0, 0};
            pBottom.addRoundRect(
                    new RectF(corner + shaderWidth, top, bounds.width() - corner - shaderWidth, bounds.height()),
                    floats,
                    Path.Direction.CW);
            canvas.drawPath(pBottom, paint);
            // The top and left gradients run from shaderWidth back to 0, so their start color also
            // sits against the body.
            paint.setShader(new LinearGradient(0, shaderWidth, 0, 0,
                    new int[]{shaderStartColor, shaderEndColor},
                    null,
                    Shader.TileMode.MIRROR));
            Path pTop = new Path();
            pTop.addRoundRect(new RectF(corner + shaderWidth, 0, rectF.width() - corner - shaderWidth, shaderWidth), floats, Path.Direction.CW);
            canvas.drawPath(pTop, paint);

            paint.setShader(new LinearGradient(shaderWidth, 0, 0, 0,
                    new int[]{shaderStartColor, shaderEndColor},
                    null,
                    Shader.TileMode.MIRROR));
            Path pLeft = new Path();
            pLeft.addRoundRect(new RectF(0, corner + shaderWidth, shaderWidth, bounds.height() - corner - shaderWidth), floats, Path.Direction.CW);
            canvas.drawPath(pLeft, paint);

            paint.setShader(new LinearGradient(left, 0, rectF.width(), 0,
                    new int[]{shaderStartColor, shaderEndColor},
                    null,
                    Shader.TileMode.MIRROR));
            Path pRight = new Path();
            pRight.addRoundRect(new RectF(left, corner + shaderWidth, rectF.width(), bounds.height() - corner - shaderWidth), floats, Path.Direction.CW);
            canvas.drawPath(pRight, paint);

            // The two stops hold the start color solid out to the body corner radius and then fade
            // over the shaderWidth band; corner 40 and shaderWidth 10 give stop 0.8. shaderWidth >
            // 0 keeps the denominator non-zero.
            paint.setShader(new RadialGradient(
                    corner + shaderWidth,
                    corner + shaderWidth,
                    corner + shaderWidth,
                    new int[]{shaderStartColor, shaderStartColor, shaderEndColor},
                    new float[]{0, corner / (corner + shaderWidth), 1},
                    Shader.TileMode.MIRROR));
            // The sweep angles pick the quarter of each circle: 180 to 270 for top-left, 90 to 180
            // for bottom-left, 270 to 360 for top-right and 0 to 90 for bottom-right.
            canvas.drawArc(new RectF(0, 0, 2 * (corner + shaderWidth), 2 * (corner + shaderWidth)), 180, 90, true, paint);


            paint.setShader(new RadialGradient(
                    corner + shaderWidth,
                    rectF.height() - (corner + shaderWidth),
                    corner + shaderWidth,
                    new int[]{shaderStartColor, shaderStartColor, shaderEndColor},
                    new float[]{0, corner / (corner + shaderWidth), 1},
                    Shader.TileMode.MIRROR));
            canvas.drawArc(new RectF(0, rectF.height() - 2 * (corner + shaderWidth), 2 * (corner + shaderWidth), rectF.height()), 90, 90, true, paint);

            paint.setShader(new RadialGradient(
                    rectF.width() - (corner + shaderWidth),
                    corner + shaderWidth,
                    corner + shaderWidth,
                    new int[]{shaderStartColor, shaderStartColor, shaderEndColor},
                    new float[]{0, corner / (corner + shaderWidth), 1},
                    Shader.TileMode.MIRROR));
            canvas.drawArc(new RectF(rectF.width() - 2 * (corner + shaderWidth), 0, rectF.width(), 2 * (corner + shaderWidth)), 270, 90, true, paint);

            paint.setShader(new RadialGradient(
                    rectF.width() - (corner + shaderWidth),
                    rectF.height() - (corner + shaderWidth),
                    corner + shaderWidth,
                    new int[]{shaderStartColor, shaderStartColor, shaderEndColor},
                    new float[]{0, corner / (corner + shaderWidth), 1},
                    Shader.TileMode.MIRROR));
            canvas.drawArc(new RectF(rectF.width() - 2 * (corner + shaderWidth), rectF.height() - 2 * (corner + shaderWidth), rectF.width(), rectF.height()), 0, 90, true, paint);
        }

        if (strokeWidth > 0) {
            //画边框
            Paint p = new Paint();
            p.setColor(strokeColor);
            p.setAntiAlias(true);

            // The full body is filled in strokeColor first; then the fill, inset by strokeWidth
            // with the same corner radius, leaves a ring strokeWidth wide.
            Path pStroke = new Path();
            float[] floats = {corner, corner, corner, corner, corner, corner, corner, corner};
            pStroke.addRoundRect(
                    new RectF(shaderWidth, shaderWidth, left, top),
                    floats,
                    Path.Direction.CW);
            canvas.drawPath(pStroke, p);

            Path pCenter = new Path();
            float[] floatC = {corner, corner, corner, corner, corner, corner, corner, corner};
            pCenter.addRoundRect(
                    new RectF(shaderWidth + strokeWidth, shaderWidth + strokeWidth, left - strokeWidth, top - strokeWidth),
                    floatC,
                    Path.Direction.CW);
            canvas.drawPath(pCenter, paint);
        } else {
            Path pCenter = new Path();
            float[] floatC = {corner, corner, corner, corner, corner, corner, corner, corner};
            pCenter.addRoundRect(
                    new RectF(shaderWidth, shaderWidth, left, top),
                    floatC,
                    Path.Direction.CW);
            canvas.drawPath(pCenter, paint);
        }
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the gradient band fades toward its end color.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // rectF is replaced on every bounds change, and draw reads its width and height.
        rectF = new RectF(left, top, right, bottom);
    }

    @Override
    public int getIntrinsicHeight() {
        return super.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return super.getIntrinsicWidth();
    }

    public void setCorner(float corner) {
        this.corner = corner;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setShaderWidth(int shaderWidth) {
        this.shaderWidth = shaderWidth;
    }

    /**
     * These replace the public color fields that the edge and corner gradients read.
     */
    public void setShaderColors(int shaderStartColor, int shaderEndColor) {
        this.shaderStartColor = shaderStartColor;
        this.shaderEndColor = shaderEndColor;
    }
}
