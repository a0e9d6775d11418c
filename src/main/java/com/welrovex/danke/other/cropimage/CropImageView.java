/*
 * Shows a bitmap scaled to fit and centred in the view, with a CropHighlight on top that the user
 * drags. onSizeChanged builds the bitmap-to-view matrix and a fresh highlight, so nothing is drawn
 * and getCroppedBitmap returns null until the first layout. onTouchEvent keeps the hitTest result
 * from ACTION_DOWN in motionEdge and feeds each later move to the highlight as a delta.
 * getCroppedBitmap clips the highlight's rect to the bitmap and cuts that area out.
 */
package com.welrovex.danke.other.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted into the view with a crop selection (a CropHighlight) over it, which the
 * finger moves by its inside and resizes by its edges.
 */
class CropImageView extends View {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Maps bitmap pixels to view pixels: a uniform scale, then a translation that centres the
     * scaled image.
     */
    private final Matrix matrix = new Matrix();
    private final int aspectX;
    private final int aspectY;
    private Bitmap bitmap;
    private CropHighlight highlight;
    /**
     * hitTest result from ACTION_DOWN, reused by every ACTION_MOVE of the same gesture.
     */
    private int motionEdge;
    /**
     * Position of the previous touch event, so moveHandle gets the step since the last event
     * rather than since the press.
     */
    private float lastX;
    private float lastY;

    CropImageView(Context context, Bitmap bitmap, int aspectX, int aspectY) {
        super(context);
        this.bitmap = bitmap;
        this.aspectX = aspectX;
        this.aspectY = aspectY;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (bitmap == null || w == 0 || h == 0) {
            return;
        }
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        // The smaller ratio keeps the whole image visible. Example: view 1080x1920 and bitmap
        // 2000x1000 give scale min(0.54, 1.92) = 0.54, an image 1080x540 shifted down by (1920 -
        // 540) / 2 = 690.
        float scale = Math.min((float) w / bw, (float) h / bh);
        matrix.setScale(scale, scale);
        matrix.postTranslate((w - bw * scale) / 2, (h - bh * scale) / 2);
        // The first selection: centred, four fifths of the picture, at the asked aspect ratio.
        float cropWidth = bw * 4 / 5f;
        float cropHeight = bh * 4 / 5f;
        // An aspect value of zero or less leaves the selection free.
        boolean fixed = aspectX > 0 && aspectY > 0;
        if (fixed) {
            // The wider side is trimmed. Example: 2000x1000 gives 1600x800; at 1:1 the ratio 2 is
            // above 1, so the width becomes 800 and the rect is (600, 100, 1400, 900).
            if (cropWidth / cropHeight > (float) aspectX / aspectY) {
                cropWidth = cropHeight * aspectX / aspectY;
            } else {
                cropHeight = cropWidth * aspectY / aspectX;
            }
        }
        RectF crop = new RectF((bw - cropWidth) / 2, (bh - cropHeight) / 2, (bw + cropWidth) / 2, (bh + cropHeight) / 2);
        // A new highlight is made on every size change, so a resize resets the selection to this
        // default.
        highlight = new CropHighlight(this);
        highlight.setup(matrix, new Rect(0, 0, bw, bh), crop, false, fixed);
        highlight.setVisible(true);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, paint);
        if (highlight != null) {
            highlight.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (highlight == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                motionEdge = highlight.hitTest(event.getX(), event.getY());
                // When hitTest returns 0x01 the gesture changes nothing; 0x20 selects Move, any
                // other value Grow.
                if (motionEdge != 0x01) {
                    highlight.setDragMode(motionEdge == 0x20 ? CropHighlight.DragMode.Move : CropHighlight.DragMode.Grow);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (motionEdge != 0x01) {
                    highlight.moveHandle(motionEdge, event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                highlight.setDragMode(CropHighlight.DragMode.None);
                break;
            default:
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view after
        // ACTION_DOWN.
        return true;
    }

    /** The selected part of the picture, or null before the view was laid out. */
    Bitmap getCroppedBitmap() {
        if (highlight == null) {
            return null;
        }
        Rect r = highlight.getDisplayRect();
        // The rect is used as bitmap pixel coordinates, so it is clipped to the bitmap's bounds
        // before createBitmap.
        r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (r.width() <= 0 || r.height() <= 0) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
    }
}
