/*
 * Moves its own scroll offset, from 0 to maxY, in dispatchTouchEvent, so a vertical drag moves the
 * header before the children see it. Once it takes a drag it sends the children one cancel and
 * consumes the rest of the gesture. A release after such a drag starts a Scroller fling, which
 * computeScroll steps through scrollTo. Every change of offset goes through scrollTo, which clamps
 * it and tells the listener. onMeasure sets maxY, so the clamp range holds only after a measure
 * pass.
 */
package com.welrovex.jdxkcompoents.widget.scrollablelayoutlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * A vertical layout whose first child is a header that scrolls away before the content below it
 * (the helper's current scrollable view) scrolls; the header comes back once that view is at its
 * top again. addSpace keeps that many pixels of the header on screen (under a title bar).
 */
public class ScrollableLayout extends LinearLayout {

    public interface OnScrollListener {
        void onScroll(int currentY, int maxY);
    }

    private final ScrollableHelper mHelper = new ScrollableHelper();
    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;
    private VelocityTracker mVelocityTracker;
    private OnScrollListener onScrollListener;

    private View mHeadView;
    private int mSpace;
    /**
     * Header height less mSpace, never below 0; with no header it stays 0 and the layout cannot
     * scroll.
     */
    private int maxY;
    /**
     * Kept equal to getScrollY by scrollTo; the drag and fling logic read this field rather than
     * the view's scroll.
     */
    private int mCurY;
    private float mDownX;
    private float mDownY;
    private float mLastY;
    private boolean mDragging;
    /**
     * Direction is decided once per gesture and stays fixed until the next ACTION_DOWN.
     */
    private boolean mVerticalDecided;
    private boolean mVertical;

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public ScrollableHelper getHelper() {
        return mHelper;
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    /** Pixels of the header that stay visible when it is scrolled up. */
    public void addSpace(int space) {
        this.mSpace = space;
        requestLayout();
    }

    public int getMaxY() {
        return maxY;
    }

    /** The header is scrolled up as far as it goes. */
    public boolean isSticked() {
        return mCurY >= maxY;
    }

    /** The header is fully shown. */
    public boolean isHeadTop() {
        return mCurY <= 0;
    }

    /** The header is fully shown and the content is at its top: pull to refresh may start. */
    public boolean canPtr() {
        // Both conditions are needed: the header must be fully down and the content list must be
        // at its own top.
        return mCurY <= 0 && mHelper.isTop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            // The first child is taken as the header; onMeasure takes it too, in case the layout
            // is built in code and never inflated.
            mHeadView = getChildAt(0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mHeadView == null && getChildCount() > 0) {
            mHeadView = getChildAt(0);
        }
        if (mHeadView != null) {
            // Measured with an UNSPECIFIED height, so maxY comes from the header's full height
            // rather than from the space left over.
            measureChildWithMargins(mHeadView, widthMeasureSpec, 0, MeasureSpec.UNSPECIFIED, 0);
            // Example: a 600 px header with addSpace(100) gives maxY 500; with addSpace(700) it
            // stays 0.
            maxY = Math.max(0, mHeadView.getMeasuredHeight() - mSpace);
        }
        // The content below the header gets the whole height less the space, so it fills the
        // screen once the header has scrolled up.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Example: with 1000 px offered and maxY 500, the layout is measured 1500 px tall, so
        // after scrolling 500 px the part below the header fills the 1000 visible px.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + maxY, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When disabled, events pass straight to the children, with no velocity tracking and no
        // header scrolling.
        if (!isEnabled()) {
            return super.dispatchTouchEvent(ev);
        }
        float x = ev.getX();
        float y = ev.getY();
        // The tracker is made lazily on the first event of a gesture and recycled at UP or CANCEL.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mLastY = y;
                mDragging = false;
                mVerticalDecided = false;
                mVertical = false;
                // A new touch stops a fling that is still running, so the header stays where the
                // finger caught it.
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(x - mDownX);
                float dy = Math.abs(y - mDownY);
                // Locks once either axis passes the touch slop; a tie counts as horizontal, and a
                // horizontal gesture never moves the header.
                if (!mVerticalDecided && (dx > mTouchSlop || dy > mTouchSlop)) {
                    mVerticalDecided = true;
                    mVertical = dy > dx;
                }
                if (mVertical) {
                    // Positive when the finger moves up, which matches the sign of the scroll
                    // offset.
                    float deltaY = mLastY - y;
                    mLastY = y;
                    // Up: the header goes first. Down: it comes back once the content is at top.
                    if ((deltaY > 0 && !isSticked()) || (deltaY < 0 && mCurY > 0 && mHelper.isTop())) {
                        // Rounds by adding 0.5 and truncating: 2.6 gives 3, but -3.2 gives -2
                        // because truncation goes toward zero; scrollTo clamps the result to
                        // 0..maxY.
                        scrollBy(0, (int) (deltaY + 0.5f));
                        if (!mDragging) {
                            mDragging = true;
                            // The children get one cancel on the first taken move so they drop
                            // pressed states and their own scrolling; later taken moves return
                            // true and never reach them.
                            MotionEvent cancel = MotionEvent.obtain(ev);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            super.dispatchTouchEvent(cancel);
                            cancel.recycle();
                        }
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging && mVertical) {
                    // Velocity is measured in pixels per second (units of 1000 ms) and capped at
                    // the system maximum.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    // Negated so an upward flick, which has a negative y velocity, gives a
                    // positive value that pushes the offset toward maxY.
                    int velocityY = (int) -mVelocityTracker.getYVelocity();
                    if (Math.abs(velocityY) > mMinimumVelocity) {
                        // The fling is bounded to 0..maxY, so it cannot overshoot the header's
                        // range.
                        mScroller.fling(0, mCurY, 0, velocityY, 0, 0, 0, maxY);
                        postInvalidate();
                    }
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                // An UP or CANCEL that ends a taken drag is consumed, so the children never see it
                // as the end of a tap.
                if (mDragging) {
                    mDragging = false;
                    return true;
                }
                break;
            default:
                break;
        }
        // Untaken events, including moves the header does not need, go to the children as usual.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // Each frame moves to the Scroller's current position and asks for another frame until the
        // fling ends.
        if (mScroller.computeScrollOffset()) {
            scrollTo(0, mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Clamped to 0..maxY and x is ignored, so the layout never scrolls sideways; with maxY 0
        // it stays pinned at 0.
        int target = Math.max(0, Math.min(y, maxY));
        mCurY = target;
        super.scrollTo(0, target);
        if (onScrollListener != null) {
            onScrollListener.onScroll(target, maxY);
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        // Builds on mCurY, so a relative scroll is clamped by scrollTo just like an absolute one.
        scrollTo(0, mCurY + y);
    }
}
