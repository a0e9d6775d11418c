/*
 * Draws a list of strings as a wheel whose whole position is one pixel offset. Drag moves change
 * the offset directly, clamped between the first and last item. On release, either a Scroller
 * fling or settle takes over, and computeScroll copies the scroller's position into the offset
 * each frame, calling settle when it stops. Item height is a fifth of the padded height and is
 * zero before layout, so setCurrentStr and onSizeChanged use pendingIndex to carry a choice across
 * that gap. onDraw places each item by its distance from the offset.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel of strings. Dragging or flinging turns the wheel; it always comes to rest with one
 * item centred, which is the current item. Curved draws the items on a cylinder, atmospheric fades
 * them towards the edges, and the indicator draws two lines around the centred item.
 */
public class CustomWheelPicker extends View {
    /**
     * The padded height holds this many item heights, which also makes the curved cylinder's
     * radius 2.5 item heights.
     */
    private static final int VISIBLE_ITEMS = 5;

    private final List<String> data = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    /**
     * Obtained on the first touch event of a gesture and recycled on up or cancel, so it holds
     * only the current gesture's movements.
     */
    private VelocityTracker velocityTracker;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    /**
     * Colour of every item but the current one; no setter changes it.
     */
    private int itemTextColor = Color.parseColor("#999999");
    private int selectedItemTextColor = Color.BLACK;
    private boolean atmospheric;
    private boolean curved;
    private boolean indicator;
    /**
     * Thickness in pixels of each indicator line.
     */
    private int indicatorSize = 1;

    /** Scroll offset in pixels: item i is centred when it equals i * item height. */
    private int offset;
    /** The item asked for by setCurrentStr before the wheel had its height; -1 when none. */
    private int pendingIndex = -1;
    /**
     * Y of the previous touch event; each move scrolls by the difference from it.
     */
    private float lastY;

    public CustomWheelPicker(Context context) {
        this(context, null);
    }

    public CustomWheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 18 scaled pixels, so the default size follows the user's font-size setting;
        // setItemTextSize takes raw pixels instead.
        textPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
        indicatorPaint.setColor(Color.parseColor("#eeeeee"));
    }

    public void setAtmospheric(boolean atmospheric) {
        this.atmospheric = atmospheric;
        invalidate();
    }

    public void setCurved(boolean curved) {
        this.curved = curved;
        invalidate();
    }

    public void setIndicator(boolean indicator) {
        this.indicator = indicator;
        invalidate();
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setIndicatorSize(int size) {
        this.indicatorSize = size;
        invalidate();
    }

    public void setSelectedItemTextColor(int color) {
        this.selectedItemTextColor = color;
        invalidate();
    }

    public void setItemTextSize(int size) {
        textPaint.setTextSize(size);
        invalidate();
    }

    /**
     * Replaces the items and turns the wheel back to the first one.
     */
    public void setUpStrs(List<String> strs) {
        data.clear();
        if (strs != null) {
            data.addAll(strs);
        }
        // Stops a running fling or settle, which would otherwise keep writing old positions into
        // the offset for the new items.
        scroller.forceFinished(true);
        offset = 0;
        pendingIndex = -1;
        invalidate();
    }

    /**
     * Centres the first item equal to str; an unknown string leaves the wheel where it is. Before
     * the wheel is laid out the item is kept and centred once its height is known.
     */
    public void setCurrentStr(String str) {
        int index = data.indexOf(str);
        if (index < 0) {
            return;
        }
        scroller.forceFinished(true);
        // With no height yet this sets offset to 0, and pendingIndex below keeps the index until
        // onSizeChanged can place it.
        offset = index * getItemHeight();
        pendingIndex = getItemHeight() == 0 ? index : -1;
        invalidate();
    }

    public int getCurrentItemPosition() {
        if (pendingIndex >= 0) {
            return pendingIndex;
        }
        int itemHeight = getItemHeight();
        if (data.isEmpty() || itemHeight == 0) {
            return 0;
        }
        // Example: item height 40 and offset 70 give 1.75, which rounds to item 1.75 → 2; the
        // clamp keeps an offset past either end on a real item.
        int position = Math.round(offset / (float) itemHeight);
        return Math.max(0, Math.min(data.size() - 1, position));
    }

    private int getItemHeight() {
        // Integer division. Example: height 210 with 5 padding top and bottom gives 200 / 5 = 40.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / VISIBLE_ITEMS;
    }

    private int getMaxOffset() {
        // Offset that centres the last item; 0 for an empty or one-item list.
        return Math.max(0, data.size() - 1) * getItemHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the same item centred when the item height changes with the view's height, and
        // centres the item asked for before there was a height.
        if (pendingIndex >= 0) {
            if (getItemHeight() > 0) {
                offset = pendingIndex * getItemHeight();
                pendingIndex = -1;
            }
        } else if (oldh > 0) {
            int oldItemHeight = (oldh - getPaddingTop() - getPaddingBottom()) / VISIBLE_ITEMS;
            if (oldItemHeight > 0) {
                // Example: old height 200 (items of 40) with offset 80 centres item 2; at a new
                // height of 300 (items of 60) the offset becomes 2 * 60 = 120.
                offset = Math.round(offset / (float) oldItemHeight) * getItemHeight();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemHeight = getItemHeight();
        if (itemHeight <= 0) {
            return;
        }
        // Centre of the padded area: left + (width - left - right) / 2 simplifies to this.
        float centerX = (getWidth() + getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = (getHeight() + getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = itemHeight * VISIBLE_ITEMS / 2f;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Ascent is negative, so this shift puts the middle of the glyphs, not the baseline, on y.
        float baselineShift = -(metrics.ascent + metrics.descent) / 2f;
        int current = getCurrentItemPosition();
        for (int i = 0; i < data.size(); i++) {
            float distance = i * itemHeight - offset;
            // Skips items more than half the visible rows plus one item from the centre; they
            // cannot be on screen.
            if (Math.abs(distance) > radius + itemHeight) {
                continue;
            }
            float y = centerY + distance;
            float scaleY = 1f;
            if (curved) {
                // Example: item height 40 gives radius 100; a distance of 40 gives angle 0.2π, y =
                // centre + sin·100 ≈ centre + 59, scaleY = cos ≈ 0.81. Items 100 or more away
                // reach ±90° and are skipped.
                double angle = distance / radius * (Math.PI / 2);
                if (Math.abs(angle) >= Math.PI / 2) {
                    continue;
                }
                y = centerY + (float) (Math.sin(angle) * radius);
                scaleY = (float) Math.cos(angle);
            }
            // setColor also resets the alpha, so a fade from the previous item never carries over.
            textPaint.setColor(i == current ? selectedItemTextColor : itemTextColor);
            if (atmospheric) {
                // Example: radius 100 and item height 40 divide by 120, so a distance of 40 gives
                // fade 0.67 and alpha 170; the 0.1 floor keeps far items at alpha 25.
                float fade = 1f - Math.min(1f, Math.abs(distance) / (radius + itemHeight / 2f));
                textPaint.setAlpha((int) (255 * Math.max(0.1f, fade)));
            }
            canvas.save();
            // Scales about the item's own y, so a squashed item shrinks towards its slot, not
            // towards the top.
            canvas.scale(1f, scaleY, centerX, y);
            canvas.drawText(data.get(i), centerX, y + baselineShift, textPaint);
            canvas.restore();
        }
        if (indicator) {
            // The two lines sit on the top and bottom edges of the centred slot, each drawn inward
            // by indicatorSize.
            float top = centerY - itemHeight / 2f;
            float bottom = centerY + itemHeight / 2f;
            canvas.drawRect(0, top, getWidth(), top + indicatorSize, indicatorPaint);
            canvas.drawRect(0, bottom - indicatorSize, getWidth(), bottom, indicatorPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the whole gesture to the parent when there is nothing to scroll.
        if (data.isEmpty() || getItemHeight() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture once the wheel has it.
                getParent().requestDisallowInterceptTouchEvent(true);
                scroller.forceFinished(true);
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastY;
                lastY = event.getY();
                // A downward finger move (positive dy) lowers the offset and brings earlier items
                // to the centre.
                offset = Math.max(0, Math.min(getMaxOffset(), offset - Math.round(dy)));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Pixels per second, capped at the system's maximum fling speed.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(velocity) > minFlingVelocity) {
                    // Velocity is negated for the same reason dy is subtracted. The fling is
                    // bounded to the first and last item, and computeScroll calls settle when it
                    // ends.
                    scroller.fling(0, offset, 0, -velocity, 0, 0, 0, getMaxOffset());
                    invalidate();
                } else {
                    settle();
                }
                break;
        }
        return true;
    }

    /** Turns the wheel the rest of the way so that the nearest item is centred. */
    private void settle() {
        int target = getCurrentItemPosition() * getItemHeight();
        if (target != offset) {
            // 200 ms. When the offset is already on an item, no scroll starts, which is what ends
            // the computeScroll and settle loop.
            scroller.startScroll(0, offset, 0, target - offset, 200);
        }
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrY();
            if (scroller.isFinished()) {
                // When a fling stops between items, settle starts a short scroll. When that scroll
                // ends exactly on an item, settle finds nothing left to do.
                settle();
            }
            invalidate();
        }
    }
}
