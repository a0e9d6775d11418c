/*
 * Keeps a crop selection in image coordinates (imageRect), maps it through imageMatrix into view
 * coordinates (cropRect), and draws a shade outside it plus a border and resize handles or an
 * indicator. Touch handling runs hitTest to classify a point into bit flags, then moveHandle turns
 * a screen-space drag into image-space units and calls moveBy or resizeBy. Those keep the
 * selection inside viewRect, recompute cropRect and invalidate the owner view. setup must run
 * before draw, hitTest or moveHandle, because it sets the matrix, rectangles, paints and handle
 * drawables those methods read.
 */
package com.welrovex.danke.other.cropimage;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.welrovex.danke.R;

public class CropHighlight {

    /**
     * Owner view whose resources supply the drawables and which is invalidated after each change.
     */
    View view;
    boolean visible;
    boolean hidden;

    Matrix imageMatrix;
    /**
     * Selection in image coordinates. setup stores the caller's RectF itself, so moves and resizes
     * show up in the caller's object too.
     */
    RectF imageRect;
    /**
     * Bounds the selection may not leave, taken from the image rectangle passed to setup.
     */
    private RectF viewRect;
    /**
     * Width divided by height of the selection as it was at setup, used by resizeBy when the
     * aspect is fixed.
     */
    private float aspectRatio;
    private Drawable widthHandle, heightHandle;
    private Drawable autoCropIndicator;

    /**
     * Selection mapped to view pixels and rounded; recomputed after every move, resize or
     * updateDisplayRect call.
     */
    Rect cropRect;

    /**
     * Touch tolerance in view pixels for hitTest, both for rectangle edges and for the circle's
     * rim.
     */
    private final static float baseMargin = 20.0f;

    /**
     * Smallest selection width resizeBy allows, in image units.
     */
    private final static float minDim = 25.0f;

    private DragMode dragMode = DragMode.None;
    private boolean fixAspect = false;
    private boolean circle = false;
    private final Paint focusPaint = new Paint();
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint();

    /**
     * Only stores the owner; no drawing or hit testing works until setup has run.
     */
    public CropHighlight(View owner) {
        view = owner;
    }

    /**
     * Called from setup, so the handles exist before the first draw.
     */
    private void loadHandles() {
        Resources r = view.getResources();
        widthHandle = r.getDrawable(R.drawable.camera_crop_width);
        heightHandle = r.getDrawable(R.drawable.camera_crop_height);
        autoCropIndicator = r.getDrawable(R.drawable.indicator_autocrop);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * A hidden highlight draws nothing, an invisible one draws just the border, and a visible one
     * draws the shade, border and handles.
     */
    protected void draw(Canvas canvas) {
        if (hidden) return;
        Path path = new Path();
        if (!isVisible()) {
            // Draw simple cropping rectangle.
            canvas.drawRect(cropRect, borderPaint);
        } else {
            // Draw semi-transparent crop shade.
            Rect viewDrawingRect = new Rect();
            // The shade covers the view's drawing rect, which includes its scroll offset.
            view.getDrawingRect(viewDrawingRect);

            // Clipping with DIFFERENCE removes the circle, so the full-rect fill shades only what
            // lies outside it. restore drops the clip so the border and indicator drawn next are
            // not cut.
            if (circle) {
                // Make circle selection area, clip out rect shaped pieces.
                canvas.save();
                float width = cropRect.width();
                float height = cropRect.height();
                // The radius is half the crop width, which makes a circle centred in cropRect.
                float radius = width / 2;
                path.addCircle(cropRect.left + width / 2,
                        cropRect.top + height / 2, radius, Path.Direction.CW);
                canvas.clipPath(path, Region.Op.DIFFERENCE);
                canvas.drawRect(viewDrawingRect, isVisible() ? focusPaint
                        : dimPaint);
                canvas.restore();
            } else {
                // The shade is built from four bands: full width above the crop, full width below
                // it, and then the strips left and right of it between those two. A band is
                // skipped when it has no area, for example when the crop touches the view's top
                // edge.
                Rect left = new Rect(viewDrawingRect.left, viewDrawingRect.top,
                        viewDrawingRect.right, cropRect.top);
                if (left.width() > 0 && left.height() > 0) {
                    canvas.drawRect(left, isVisible() ? focusPaint : dimPaint);
                }
                Rect right = new Rect(viewDrawingRect.left, cropRect.bottom,
                        viewDrawingRect.right, viewDrawingRect.bottom);
                if (right.width() > 0 && right.height() > 0) {
                    canvas.drawRect(right, isVisible() ? focusPaint : dimPaint);
                }
                Rect top = new Rect(viewDrawingRect.left, left.bottom,
                        cropRect.left, right.top);
                if (top.width() > 0 && top.height() > 0) {
                    canvas.drawRect(top, isVisible() ? focusPaint : dimPaint);
                }
                Rect bottom = new Rect(cropRect.right, left.bottom,
                        viewDrawingRect.right, right.top);
                if (bottom.width() > 0 && bottom.height() > 0) {
                    canvas.drawRect(bottom, isVisible() ? focusPaint
                            : dimPaint);
                }
                // Only the rectangle case adds to the path here, so the circle or the rectangle
                // becomes the border stroked below.
                path.addRect(new RectF(cropRect), Path.Direction.CW);
            }
            canvas.drawPath(path, borderPaint);
            if (circle) {
                // Draw auto-crop indicator.
                int w = autoCropIndicator.getIntrinsicWidth();
                int h = autoCropIndicator.getIntrinsicHeight();
                // Offset of the point at 45 degrees on the rim; for a width of 200 the radius is
                // 100 and the margin is round(70.71) = 71, so the indicator is centred at 71 right
                // of and 71 above the centre.
                int margin = (int) Math
                        .round(Math.cos(Math.PI / 4) * (cropRect.width() / 2.0));
                int left = cropRect.left + cropRect.width() / 2 + margin - w
                        / 2;
                int top = cropRect.top + cropRect.height() / 2 - margin - h
                        / 2;
                autoCropIndicator.setBounds(left, top, left + w, top + h);
                autoCropIndicator.draw(canvas);

            } else {
                // Non circular crop area, draw size handles in middle of
                // borders for resizing.
                int left = cropRect.left + 1;
                int right = cropRect.right + 1;
                int top = cropRect.top + 4;
                int bottom = cropRect.bottom + 3;
                // Half of each intrinsic size, so the bounds centre the drawable on a point; a
                // 20-pixel handle spans from the point minus 10 to the point plus 10.
                int widthWidth = widthHandle.getIntrinsicWidth() / 2;
                int widthHeight = widthHandle.getIntrinsicHeight() / 2;
                int heightHeight = heightHandle.getIntrinsicHeight() / 2;
                int heightWidth = heightHandle.getIntrinsicWidth() / 2;
                int yMiddle = cropRect.top
                        + (cropRect.bottom - cropRect.top) / 2;
                int xMiddle = cropRect.left
                        + (cropRect.right - cropRect.left) / 2;
                widthHandle.setBounds(left - widthWidth, yMiddle - widthHeight,
                        left + widthWidth, yMiddle + widthHeight);
                widthHandle.draw(canvas);
                widthHandle.setBounds(right - widthWidth, yMiddle - widthHeight,
                        right + widthWidth, yMiddle + widthHeight);
                widthHandle.draw(canvas);
                heightHandle.setBounds(xMiddle - heightWidth, top
                        - heightHeight, xMiddle + heightWidth, top
                        + heightHeight);
                heightHandle.draw(canvas);
                heightHandle.setBounds(xMiddle - heightWidth, bottom
                        - heightHeight, xMiddle + heightWidth, bottom
                        + heightHeight);
                heightHandle.draw(canvas);

            }
        }
    }

    enum DragMode {
        None, Move, Grow
    }

    /**
     * Invalidates only on a real change.
     */
    public void setDragMode(DragMode mode) {
        if (mode != dragMode) {
            dragMode = mode;
            view.invalidate();
        }
    }

    /**
     * Returns 0x01 for outside, 0x20 for inside, or edge bits 0x02 left, 0x04 right, 0x08 top,
     * 0x10 bottom, all measured against the selection as currently displayed.
     */
    public int hitTest(float xx, float yy) {
        int edges = 0x20;
        Rect r = computeDisplayRect();
        if (circle) {
            float x = xx - r.centerX();
            float y = yy - r.centerY();
            // Holds the plain distance from the centre, truncated to an int.
            int distSq = (int) Math.sqrt(x * x + y * y);
            int radius = cropRect.width() / 2;

            // Within baseMargin of the rim, a single edge is chosen by the dominant axis. For a
            // radius of 100, a point 110 from the centre gives |110 - 100| = 10 <= 20, and if it
            // lies mostly above the centre the result is 0x08.
            if (Math.abs(distSq - radius) <= baseMargin) {
                // On edge, stretch the circle in radial direction.
                if (Math.abs(y) > Math.abs(x)) {
                    edges = y < 0 ? 0x08 : 0x10;
                } else {
                    edges = x < 0 ? 0x02 : 0x04;
                }
            } else if (distSq >= radius) {
                // Outside circle
                edges = 0x01;
            }
        } else {
            // Starts at 0x01 and ORs in every edge whose line is within baseMargin of the point
            // inside the widened span, so a corner gives two bits, e.g. left and top give 0x0A.
            edges = 0x01;
            // Check vertical edges.
            boolean v = yy >= r.top - baseMargin
                    && yy < r.bottom + baseMargin ? true : false;

            // Check horizontal edges.
            boolean h = xx >= r.left - baseMargin
                    && xx < r.right + baseMargin ? true : false;

            if (Math.abs(r.left - xx) < baseMargin && v) {
                edges |= 0x02; // Left.
            }
            if (Math.abs(r.right - xx) < baseMargin && v) {
                edges |= 0x04; // Right.
            }
            if (Math.abs(r.top - yy) < baseMargin && h) {
                edges |= 0x08; // Top.
            }
            if (Math.abs(r.bottom - yy) < baseMargin && h) {
                edges |= 0x10; // Bottom.
            }
            // No edge bit and a point inside the rect means a move, 32 being 0x20.
            if (edges == 1 && r.contains((int) xx, (int) yy)) {
                edges = 32;
            }
        }
        return edges;
    }

    /**
     * dx and dy are view-pixel drag deltas, scaled into image units by the ratio of image width to
     * display width; with image width 100 shown as 200, a drag of 10 becomes 5.
     */
    void moveHandle(int edge, float dx, float dy) {
        Rect r = computeDisplayRect();
        // An outside hit does nothing.
        if (edge == 0x01) {
        } else if (edge == 0x20) {
            moveBy(dx * (imageRect.width() / r.width()), dy
                    * (imageRect.height() / r.height()));
        } else {
            // A mask of 6 covers the left and right bits and 24 covers top and bottom, so a side
            // handle changes only its own axis.
            if (((edge & 6) == 0)) {
                dx = 0;
            }
            if (((edge & 24) == 0)) {
                dy = 0;
            }
            // The sign is flipped for the left and top edges so that dragging outward grows the
            // selection. resizeBy grows both sides symmetrically.
            resizeBy(((edge & 2) != 0 ? -1 : 1)
                    * (dx * (imageRect.width() / r.width())),
                    ((edge & 8) != 0 ? -1 : 1)
                            * (dy * (imageRect.height() / r.height())));
        }
    }

    void moveBy(float dx, float dy) {
        // The old screen rect is kept so the union of old and new area can be redrawn.
        Rect invalRect = new Rect(cropRect);
        imageRect.offset(dx, dy);
        // The first offset pushes back past the left and top bounds and the second pulls back past
        // the right and bottom bounds. If the selection is larger than viewRect, the second one is
        // applied last and wins.
        imageRect.offset(Math.max(0, viewRect.left - imageRect.left),
                Math.max(0, viewRect.top - imageRect.top));
        imageRect.offset(Math.min(0, viewRect.right - imageRect.right),
                Math.min(0, viewRect.bottom - imageRect.bottom));
        cropRect = computeDisplayRect();
        invalRect.union(cropRect);
        // Widened by 10 pixels so the border stroke and handles, which reach past cropRect, are
        // repainted.
        invalRect.inset(-10, -10);
        view.invalidate(invalRect);
    }

    /**
     * dx and dy are growth per side, so the width changes by 2*dx.
     */
    void resizeBy(float dx, float dy) {
        // With a fixed aspect the non-zero delta decides the other, giving dx priority.
        if (fixAspect) {
            if (dx != 0)
                dy = dx / aspectRatio;
            else if (dy != 0)
                dx = dy * aspectRatio;
        }
        RectF r = new RectF(imageRect);
        // Growth is capped at what fits in viewRect; with a viewRect width of 400, a width of 380
        // and dx 20, 380 + 40 > 400 so dx becomes 10.
        if (dx > 0 && r.width() + 2 * dx > viewRect.width()) {
            dx = (viewRect.width() - r.width()) / 2;
            if (fixAspect)
                dy = dx / aspectRatio;
        }
        if (dy > 0 && r.height() + 2 * dy > viewRect.height()) {
            dy = (viewRect.height() - r.height()) / 2;
            if (fixAspect)
                dx = dy * aspectRatio;
        }
        r.inset(-dx, -dy);
        // Grows back to the minimum size about the centre. With a fixed aspect the minimum height
        // is minDim / aspectRatio so the shape is kept.
        if (r.width() < minDim) {
            r.inset(-(minDim - r.width()) / 2, 0);
        }
        float minHeight = minDim;
        if (fixAspect)
            minHeight = minDim / aspectRatio;
        if (r.height() < minHeight) {
            r.inset(0, -(minHeight - r.height()) / 2);
        }
        // After the size is fixed, the rectangle is shifted, not shrunk, back inside viewRect.
        if (r.left < viewRect.left) {
            r.offset(viewRect.left - r.left, 0);
        } else if (r.right > viewRect.right) {
            r.offset(-(r.right - viewRect.right), 0);
        }
        if (r.top < viewRect.top) {
            r.offset(0, viewRect.top - r.top);
        } else if (r.bottom > viewRect.bottom) {
            r.offset(0, -(r.bottom - viewRect.bottom));
        }
        imageRect.set(r);
        cropRect = computeDisplayRect();
        view.invalidate();
    }

    /**
     * Returns the selection in image coordinates with each side truncated to an int; no matrix is
     * applied.
     */
    public Rect getDisplayRect() {
        Rect r = new Rect();
        r.left = (int) imageRect.left;
        r.top = (int) imageRect.top;
        r.right = (int) imageRect.right;
        r.bottom = (int) imageRect.bottom;
        return r;
    }

    /**
     * Maps a copy so imageRect itself stays in image coordinates, then rounds each side.
     */
    private Rect computeDisplayRect() {
        RectF r = new RectF(imageRect.left, imageRect.top, imageRect.right,
                imageRect.bottom);
        imageMatrix.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top),
                Math.round(r.right), Math.round(r.bottom));
    }

    /**
     * Recomputes cropRect from the current imageRect and imageMatrix.
     */
    public void updateDisplayRect() {
        cropRect = computeDisplayRect();
    }

    public void setup(Matrix m, Rect imageRect, RectF r, boolean isCircle,
                      boolean fixedAspect) {
        // A circular crop always keeps its aspect ratio.
        if (isCircle) {
            fixedAspect = true;
        }
        // The matrix is copied, so later changes to the caller's matrix are not seen.
        imageMatrix = new Matrix(m);
        this.imageRect = r;
        this.viewRect = new RectF(imageRect);
        this.fixAspect = fixedAspect;
        this.circle = isCircle;
        // Taken from the initial selection r, not from the image bounds.
        aspectRatio = this.imageRect.width() / this.imageRect.height();
        cropRect = computeDisplayRect();

        focusPaint.setARGB(125, 50, 50, 50);
        dimPaint.setARGB(125, 50, 50, 50);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(3.0f);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);

        dragMode = DragMode.None;
        loadHandles();
    }
}
