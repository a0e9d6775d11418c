/*
 * Shows an image under a dimmed mask with a clear crop window, lets the user pan, pinch and
 * double-tap zoom it, and cuts the bitmap region under the window. onLayout sizes the window from
 * padding and aspect ratio, and fitImageToClip scales the image to cover it and sets the zoom
 * limits. Every gesture edits one shared Matrix, runs keepImageInClip to stop the image edges
 * entering the window, and applies the matrix. getClipBitmap maps the window back through that
 * matrix into bitmap pixels. onDraw sets the mask colour on textPaint before drawClipMask uses it.
 */
package com.welrovex.danke.widget.clipimage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.welrovex.danke.R;
import com.welrovex.danke.util.CommonUtils;

public class ClipImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

    /**
     * These defaults are replaced by fitImageToClip, which sets all three relative to the cover
     * scale.
     */
    private float maxScale = 4;
    private float doubleTapScale = 2;
    private float minScale = 1;
    /**
     * Scratch buffer reused by getScale to avoid allocating on every call.
     */
    private final float[] matrixValues = new float[9];

    private ScaleGestureDetector scaleDetector = null;
    private final Matrix imageMatrix = new Matrix();

    /**
     * Set while a double-tap zoom is running so further double taps are ignored until it finishes.
     */
    private boolean animating;

    private GestureDetector gestureDetector;
    /**
     * Crop window in view coordinates; stays empty until the first onLayout.
     */
    private Rect clipRect = new Rect();
    private int horizontalPadding;

    private int aspectX;
    private int aspectY;

    private final Paint textPaint;
    private String tip;
    private final int maskColor;

    private boolean circleMode;
    /**
     * Average position of all pointers at the previous event, used to compute pan deltas.
     */
    private float lastX, lastY;
    private int lastPointerCount;

    private boolean dragging;
    private float cornerRadius;

    public ClipImageView(Context context) {
        this(context, null);
    }

    public ClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);

        gestureDetector = new GestureDetector(context, new SimpleOnGestureListener() {
            public boolean onDoubleTap(MotionEvent e) {
                if (animating) {
                    return true;
                }
                float x = e.getX();
                float y = e.getY();

                // Toggles: below the double-tap level it zooms in to it, otherwise back out to the
                // fitted scale, focused on the tapped point.
                if (getScale() < doubleTapScale) {
                    postDelayed(new DoubleTapZoomer(doubleTapScale, x, y), 16);
                } else {
                    postDelayed(new DoubleTapZoomer(minScale, x, y), 16);
                }
                animating = true;
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, this);
        setOnTouchListener(this);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);

        // 获取XML属性
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClipImageView);
        // Styleable attributes with defaults of a 1:1 window, no padding, no tip, square corners,
        // rectangle mode and 24 px text.
        aspectX = a.getInteger(7, 1);
        aspectY = a.getInteger(3, 1);
        horizontalPadding = a.getDimensionPixelSize(1, 0);
        tip = a.getString(5);
        maskColor = a.getColor(4, 0xB2000000);
        circleMode = a.getBoolean(0, false);
        cornerRadius = a.getDimension(2, 0);
        textPaint.setTextSize(a.getDimensionPixelSize(6, 24));
        a.recycle();
        textPaint.setDither(true);
    }


    /**
     * Scales around the pinch focus, but only when the gesture moves toward a limit not yet
     * reached.
     */
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = getScale();
        float scaleFactor = detector.getScaleFactor();

        if (getDrawable() == null)
            return true;

        if ((scale < maxScale && scaleFactor > 1f) || (scale > minScale && scaleFactor < 1f)) {
            // Clamps the factor so the result lands exactly on a limit: at scale 3.5 with max 4, a
            // factor of 1.5 becomes 4 / 3.5.
            if (scaleFactor * scale < minScale) {
                scaleFactor = minScale / scale;
            }
            if (scaleFactor * scale > maxScale) {
                scaleFactor = maxScale / scale;
            }
            imageMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            // Corrects the translation before applying, so the zoom never exposes a gap inside the
            // window.
            keepImageInClip();
            setImageMatrix(imageMatrix);
        }
        return true;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Animates a double-tap zoom by applying a fixed 7 percent step every 16 ms until the target
     * is passed, then one corrective scale lands exactly on it; from 1.0 to 2.0 it takes 11 steps
     * to reach about 2.105, then scales by 2 / 2.105.
     */
    private class DoubleTapZoomer implements Runnable {
        private float targetScale;
        private float focusX;
        private float focusY;
        private float stepScale;

        public DoubleTapZoomer(float targetScale, float focusX, float focusY) {
            this.targetScale = targetScale;
            this.focusX = focusX;
            this.focusY = focusY;
            if (getScale() < targetScale) {
                this.stepScale = 1.07f;
            } else {
                this.stepScale = 0.93f;
            }

        }

        @Override
        public void run() {
            imageMatrix.postScale(stepScale, stepScale, focusX, focusY);
            keepImageInClip();
            setImageMatrix(imageMatrix);

            float currentScale = getScale();
            // Keeps stepping while still short of the target in the step's direction.
            if ((stepScale > 1f && currentScale < targetScale) || (stepScale < 1f && targetScale < currentScale)) {
                postDelayed(this, 16);
            } else {
                float deltaScale = targetScale / currentScale;
                imageMatrix.postScale(deltaScale, deltaScale, focusX, focusY);
                keepImageInClip();
                setImageMatrix(imageMatrix);
                // Clearing the flag re-enables double taps.
                animating = false;
            }
        }
    }

    /**
     * Image bounds in view coordinates after the current matrix; empty when there is no drawable.
     */
    private RectF getMatrixRectF() {
        Matrix matrix = imageMatrix;
        RectF rectF = new RectF();
        Drawable d = getDrawable();
        if (d != null) {
            rectF.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rectF);
        }
        return rectF;
    }

    /**
     * The double-tap detector gets each event first and consumes it on a double tap; otherwise
     * pinch and pan are handled, and the event is always consumed.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        scaleDetector.onTouchEvent(event);

        int touchingPointerCount = event.getPointerCount();
        float x = 0, y = 0;

        // Averaging all pointers lets one-finger and pinch moves pan smoothly.
        for (int i = 0; i < touchingPointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= touchingPointerCount;
        y /= touchingPointerCount;
        // When a finger is added or lifted the average jumps, so the reference point resets to
        // avoid a sudden pan.
        if (touchingPointerCount != lastPointerCount) {
            dragging = false;
            lastX = x;
            lastY = y;
        }

        lastPointerCount = touchingPointerCount;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                float dx = x - lastX;
                float dy = y - lastY;
                if (!dragging) {
                    dragging = isBeyondTouchSlop(dx, dy);
                }

                if (dragging && getDrawable() != null) {
                    RectF mRectF = getMatrixRectF();
                    float vDelta = dx, hDelta = dy;
                    // An axis on which the image is no wider or taller than the window is not
                    // panned.
                    if (mRectF.width() <= clipRect.width()) {
                        vDelta = 0;
                    }
                    if (mRectF.height() <= clipRect.height()) {
                        hDelta = 0;
                    }

                    imageMatrix.postTranslate(vDelta, hDelta);
                    keepImageInClip();
                    setImageMatrix(imageMatrix);
                }
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Reset so the next press starts a fresh reference point.
                lastPointerCount = 0;
                break;
            }
        }
        return true;
    }

    /**
     * Reads only the x scale, which matches the whole zoom because every scale applied is uniform.
     */
    public final float getScale() {
        imageMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateClipRect();
    }

    /**
     * Window spans the width minus padding on both sides, with height from the aspect ratio,
     * centred vertically: a 1080 by 1920 view with padding 40 and ratio 4:3 gives 1000 by 750 at
     * top 585.
     */
    private void updateClipRect() {
        int width = getWidth();
        int height = getHeight();
        clipRect.left = horizontalPadding;
        clipRect.right = width - horizontalPadding;
        int clipHeight = clipRect.width() * aspectY / aspectX;

        // Circle mode ignores the aspect ratio and uses a square.
        if (circleMode) {
            clipHeight = clipRect.width() * 1 / 1;
            clipRect.top = (height - clipHeight) / 2;
            clipRect.bottom = clipRect.top + clipHeight;
            return;
        }
        clipRect.top = (height - clipHeight) / 2;
        clipRect.bottom = clipRect.top + clipHeight;

    }

    /**
     * New values only take effect at the next layout, which recomputes the window.
     */
    public void setAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitWhenLaidOut();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitWhenLaidOut();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        fitWhenLaidOut();
    }

    /**
     * Before layout the width is 0 and clipRect is empty, so fitting is posted to run later.
     */
    private void fitWhenLaidOut() {
        if (getWidth() != 0) {
            fitImageToClip();
        } else {
            post(new Runnable() {
                public void run() {
                    fitImageToClip();
                }
            });
        }
    }

    /**
     * Scales the image to cover the window with no gaps and centres it in the view: a 1000 by 500
     * image in a 600 by 600 window is wider, so scale is 600 / 500 = 1.2, giving 1200 by 600.
     */
    public void fitImageToClip() {
        Drawable d = getDrawable();
        if (d == null)
            return;

        int drawableWidth = d.getIntrinsicWidth();
        int drawableHeight = d.getIntrinsicHeight();

        int w = clipRect.width();
        int h = clipRect.height();
        int viewW = getWidth();
        int viewH = getHeight();
        float scale = 1.0f;
        if (((drawableWidth * h) > (w * drawableHeight))) {
            scale = (float) h / (float) drawableHeight;
        } else {
            scale = (float) w / (float) drawableWidth;
        }

        float dx = (viewW - drawableWidth * scale) * 0.5f;
        float dy = (viewH - drawableHeight * scale) * 0.5f;

        imageMatrix.setScale(scale, scale);
        // Rounds the offsets to whole pixels.
        imageMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
        setImageMatrix(imageMatrix);

        // Zoom limits follow the cover scale, so with 1.2 double tap goes to 2.4 and pinch stops
        // at 4.8.
        minScale = scale;
        doubleTapScale = minScale * 2;
        maxScale = minScale * 4;

    }

    /**
     * Requires the drawable to be a BitmapDrawable. Maps the window into bitmap pixels by removing
     * the matrix translation and dividing by the scale: window left 60, translation -240 and scale
     * 1.2 give x = 300 / 1.2 = 250.
     */
    public Bitmap getClipBitmap() {
        /* 获取原始图片 */
        Drawable d = getDrawable();
        BitmapDrawable bd = (BitmapDrawable) d;
        Bitmap bitmap = bd.getBitmap();

        float[] values = new float[9];
        imageMatrix.getValues(values);
        // Adjusts the view scale for any difference between the drawable's intrinsic width and the
        // bitmap's pixel width.
        float scaleY = values[Matrix.MSCALE_X] * d.getIntrinsicWidth() / bitmap.getWidth();

        float leftTrans = values[Matrix.MTRANS_X];
        float topTrans = values[Matrix.MTRANS_Y];

        float x = (clipRect.left - leftTrans) / scaleY;
        float y = (clipRect.top - topTrans) / scaleY;
        float clipWidth = clipRect.width() / scaleY;
        float clipHeight = clipRect.height() / scaleY;

        Matrix m = null;

        // Downscales wide crops: a 1000 px wide crop with a limit of 500 uses scale 0.5; 0 means
        // no limit.
        if (maxOutputWidth > 0 && clipWidth > maxOutputWidth) {
            float sc = maxOutputWidth / clipWidth;
            m = new Matrix();
            m.setScale(sc, sc);
        }

        Bitmap ret = Bitmap.createBitmap(bitmap, (int) x, (int) y, (int) clipWidth, (int) clipHeight, m, false);

        return ret;
    }

    /**
     * On each axis where the image covers the window, shifts it so no edge lies inside the window;
     * smaller axes are left as they are. The right and bottom checks run last and win if both
     * apply.
     */
    private void keepImageInClip() {
        RectF mRectF = getMatrixRectF();
        float deltaX = 0, deltaY = 0;
        final float width = mRectF.width();
        final float viewWidth = clipRect.width();
        if (width >= viewWidth) {
            if (mRectF.left > clipRect.left) {
                deltaX = -mRectF.left + clipRect.left;
            }
            if (mRectF.right < clipRect.right) {
                deltaX = clipRect.right - mRectF.right;
            }

        }
        if (mRectF.height() >= clipRect.height()) {
            if (mRectF.top > clipRect.top) {
                deltaY = -mRectF.top + clipRect.top;
            }
            if (mRectF.bottom < clipRect.bottom) {
                deltaY = clipRect.bottom - mRectF.bottom;
            }
        }
        imageMatrix.postTranslate(deltaX, deltaY);
    }

    private boolean isBeyondTouchSlop(float dx, float dy) {
        return Math.sqrt(dx * dx + dy * dy) >= 0f;
    }

    public Rect getClipBorder() {
        return clipRect;
    }

    /**
     * Zero disables output downscaling in getClipBitmap.
     */
    private int maxOutputWidth = 0;

    public void setMaxOutputWidth(int w) {
        maxOutputWidth = w;
    }

    /**
     * Returns a fresh copy, so callers cannot alter the live matrix.
     */
    public float[] getClipMatrixValues() {
        float[] values = new float[9];
        imageMatrix.getValues(values);
        return values;
    }

    /**
     * Fills an offscreen bitmap with textPaint, then clears a circle or rounded rectangle at the
     * window using the CLEAR mode, and draws the result over the image.
     */
    public void drawClipMask(Canvas canvas) {
            /*
         * 绘制完成的图像带有蒙版覆盖。为了实现裁剪框效果，使得裁剪框内图像不会被遮挡而能看到，需要画圆形的透明区域
         * 透明区域外保留图像应有内容
         */

        /* 将透明区域图绘制到Bitmap上 */
        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        // 背景底色
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        paint.setColor(Color.TRANSPARENT);
        // Uses textPaint, whose colour onDraw has just set to the mask colour.
        c.drawRect(0, 0, c.getWidth(), c.getHeight(), textPaint);
        paint.setXfermode(xfermode);
        if (circleMode) {
            c.drawCircle(clipRect.left + clipRect.width() / 2f, clipRect.top + clipRect.height() / 2f,
                    clipRect.height() / 2f, paint);

        } else {
            c.drawRoundRect(new RectF(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom), cornerRadius,
                    cornerRadius, paint);

        }
        /* 将Bitmap携带的透明处图像绘制到Canvas原位置 */
        canvas.drawBitmap(bitmap, 0, 0, null);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Must be set before drawClipMask, which fills with textPaint.
        textPaint.setColor(maskColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(1);

        // Skips the mask when the canvas has no size, since a zero-sized bitmap cannot be created.
        if (canvas.getWidth() <= 0 || canvas.getHeight() <= 0) {
            ;
        } else {
            drawClipMask(canvas);
        }

        Paint maskedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskedPaint.setColor(Color.parseColor("#979797"));
        maskedPaint.setStyle(Paint.Style.STROKE);
        maskedPaint.setStrokeWidth(CommonUtils.dpToPx(1));
        // Draws a 1 dp grey border around the window, rectangular in circle mode too.
        canvas.drawRect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom, maskedPaint);

        /* draw Tip */
        if (tip != null) {
            float x = (width - textPaint.measureText(tip)) / 2;
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float textHeight = fontMetrics.descent - fontMetrics.ascent;
            // With the window centred, the gap below it equals clipRect.top, so the text sits
            // about halfway down that gap.
            float y = clipRect.bottom + clipRect.top / 2 - textHeight / 2;
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(tip, x, y, textPaint);

        }

    }

}
