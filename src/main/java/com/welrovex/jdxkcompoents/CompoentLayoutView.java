/*
 * Shows pages from a BaseHroizontalScrollAdapter one at a time. It keeps three child views in a
 * ring, holding the current page and one neighbour on each side, and slides them sideways.
 * initPages must be called first to bind the three views. After that, loadNext and loadPre animate
 * one step and rebind the view that dropped out to the page beyond the new neighbour. Swipes are
 * only reported to the OnCompoentPageChangeListener as next or last requests; the view does not
 * move itself on a swipe. mLastLoad holds the current page index plus one and drives the bounds
 * checks and reported page numbers.
 */
package com.welrovex.jdxkcompoents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welrovex.jdxkcompoents.adapter.BaseHroizontalScrollAdapter;
import com.welrovex.jdxkcompoents.compoentview.CompoentLayout;
import com.welrovex.jdxkcompoents.listener.OnChildHoldingListener;
import com.welrovex.jdxkcompoents.listener.OnCompoentPageChangeListener;

public class CompoentLayoutView extends FrameLayout implements OnChildHoldingListener {
    /**
     * Slot in childs of the page in view; the slot before it (wrapping 0 to 2) holds the previous
     * page and the slot after it the next one.
     */
    private int currentShow = 0;
    private BaseHroizontalScrollAdapter mAdapter;
    private View[] childs = new View[3];
    /**
     * Set while a slide runs; loadNext and loadPre refuse to start another until onAnimationEnd
     * clears it.
     */
    private boolean isAnimaing = false;
    private int mHeight;
    private int mWidth;
    /**
     * Shared by both touch methods, because once a gesture is intercepted its down event was only
     * seen by onInterceptTouchEvent.
     */
    float startX = 0, startY = 0;
    float baseValue;
    /**
     * Set by a child through OnChildHoldingListener; while true, swipes are not reported.
     */
    private boolean isChildHolding = false;
    private Context context;

    public CompoentLayoutView(Context mContext, AttributeSet attrs) {
        super(mContext, attrs);
        this.context = mContext;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);
        setFocusableInTouchMode(true);
        setFocusable(true);
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int tempWidth = measureWidth(widthMeasureSpec);
        int tempHeight = measureWidth(heightMeasureSpec);
        if (tempWidth != mWidth || tempHeight != mHeight) {
            if (mAdapter == null)
                return;
            mWidth = tempWidth;
            mHeight = tempHeight;
            for (int i = getChildCount() - 1; i >= 0; i--) {
                LayoutParams params = (LayoutParams) childs[i].getLayoutParams();
                params.width = mWidth;
                params.height = mHeight;
                childs[i].setLayoutParams(params);
                updateViewLayout(childs[i], params);
            }
        }
    }

    private int measureWidth(int measureSpec) {
        int preferred = 200;
        return getMeasurement(measureSpec, preferred);
    }

    private int getMeasurement(int measureSpec, int preferred) {
        int specSize = MeasureSpec.getSize(measureSpec);
        int measurement = 0;

        // E.g. a spec of 1080 px gives 1080 for EXACTLY, 200 for AT_MOST and 200 for UNSPECIFIED.
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.EXACTLY:
                // This means the width of this view has been given.
                measurement = specSize;
                break;
            case MeasureSpec.AT_MOST:
                // Take the minimum of the preferred size and what
                // we were told to be.
                measurement = Math.min(preferred, specSize);
                break;
            default:
                measurement = preferred;
                break;
        }

        return measurement;
    }

    public void initPages(BaseHroizontalScrollAdapter mAdapter, int position) {
        this.mAdapter = mAdapter;
        initViews(position);
    }

    /**
     * Binds three fresh views: position, its next page and its previous page, wrapping at both
     * ends. With 5 pages and position 0 the loop (i = 2, 1, 0) gives offsets +1, -1 and 0. Those
     * are pages 1, 4 and 0, stored in slots 2, 0 and 1. The current page is added last and laid
     * out at x 0, with its neighbours one width to either side.
     */
    private void initViews(int position) {
        removeAllViews();
        currentShow = 1;
        mLastLoad = position + 1;
        for (int i = 2; i >= 0; i--) {
            int increase;
            if (i % 2 == 0) {
                increase = i / 2;
            } else {
                increase = -(i + 1) / 2;
            }
            int cusPosition = position + increase;
            if (cusPosition < 0) {
                cusPosition = cusPosition + mAdapter.getCount();
            } else if (cusPosition >= mAdapter.getCount()) {
                cusPosition = cusPosition - mAdapter.getCount();
            }
            View child = mAdapter.bindViewData(null, cusPosition, this);
            child.setTag(i);
            childs[currentShow + increase] = child;

            addView(child);
            // startLayout
            child.layout(increase * mWidth, 0, (increase + 1) * mWidth, mHeight);
        }
        // Reports the starting page, which is position itself.
        if (listener != null)
            listener.onPageChanageListener(this, mLastLoad - 1);
        if (getCurrentView() instanceof CompoentLayout) {
            ((CompoentLayout) getCurrentView()).onShow();
        }
    }

    private OnCompoentPageChangeListener listener;
    private int mLastLoad;

    /**
     * Refuses while sliding or on the last page, where mLastLoad equals the page count, e.g. 5 of
     * 5. Otherwise the current view slides out left and the next view slides in from the right
     * over 300 ms. The view of the previous page is hidden and, when the slide ends, rebound as
     * the new right neighbour.
     */
    public synchronized boolean loadNext() {
        if (isAnimaing)
            return false;
        if (mLastLoad >= mAdapter.getCount()) {
            return false;
        }
        isAnimaing = true;
        final View left = childs[currentShow];
        // With currentShow 1 the incoming slot is 2 and the recycled slot is 0; with currentShow 2
        // they wrap to 0 and 1.
        int cnext = currentShow == 2 ? 0 : currentShow + 1;
        final View centerRight = childs[cnext];
        int crright = currentShow - 1 < 0 ? 2 : currentShow - 1;
        final View nextRight = childs[crright];
        nextRight.setVisibility(GONE);
        centerRight.setVisibility(VISIBLE);

        if (left instanceof CompoentLayout) {
            ((CompoentLayout) left).onHide();
        }
        if (centerRight instanceof CompoentLayout) {
            ((CompoentLayout) centerRight).onShow();
        }

        final int centerPos = cnext;
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                left.layout((int) (-interpolatedTime * mWidth), 0,
                        (int) (mWidth - interpolatedTime * mWidth), mHeight);
                centerRight.layout((int) (mWidth - interpolatedTime * mWidth), 0,
                        (int) (2 * mWidth - interpolatedTime * mWidth), mHeight);
            }
        };
        animation.setDuration(300);
        animation.setFillAfter(false);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLastLoad++;
                left.setVisibility(View.GONE);
                currentShow = centerPos;
                // mLastLoad now equals the page after the new current one: from page 0 of 5 it
                // goes 1 to 2 and the freed view gets page 2. On the last page this wraps to page
                // 0, which loadNext never slides to.
                mAdapter.bindViewData(nextRight, mLastLoad % mAdapter.getCount(), CompoentLayoutView.this);
                if (listener != null)
                    listener.onPageChanageListener(CompoentLayoutView.this, mLastLoad - 1);
                isAnimaing = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(animation);
        return true;
    }

    /**
     * Refuses while sliding or on the first page, where mLastLoad - 2 is negative. The current
     * view slides out right and the previous view slides in from the left over 500 ms, and the
     * view after the current one is recycled as the new left neighbour.
     */
    public synchronized boolean loadPre() {
        if (isAnimaing)
            return false;
        if (mLastLoad - 2 < 0) {
            return false;
        }
        isAnimaing = true;
        final View right = childs[currentShow];
        int cleft = currentShow - 1 < 0 ? 2 : currentShow - 1;
        final View centerLeft = childs[cleft];
        int clleft = currentShow + 1 > 2 ? 0 : currentShow + 1;
        final View nextLeft = childs[clleft];
        centerLeft.setVisibility(VISIBLE);
        nextLeft.setVisibility(GONE);
        if (right instanceof CompoentLayout) {
            ((CompoentLayout) right).onHide();
        }
        if (centerLeft instanceof CompoentLayout) {
            ((CompoentLayout) centerLeft).onShow();
        }
        final int centerPos = cleft;
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                right.layout((int) (interpolatedTime * mWidth), 0,
                        (int) (mWidth + interpolatedTime * mWidth), mHeight);
                centerLeft.layout((int) (-mWidth + interpolatedTime * mWidth), 0,
                        (int) (interpolatedTime * mWidth), mHeight);
            }
        };
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLastLoad--;
                right.setVisibility(View.GONE);
                // Binds the page before the new current one, wrapping: from page 1 of 5, mLastLoad
                // goes 2 to 1 and the freed view gets (1 - 2 + 5) % 5 = 4.
                mAdapter.bindViewData(nextLeft, (mLastLoad - 2 + mAdapter.getCount()) % mAdapter.getCount(), CompoentLayoutView.this);
                currentShow = centerPos;
                if (listener != null)
                    listener.onPageChanageListener(CompoentLayoutView.this, mLastLoad - 1);
                isAnimaing = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(animation);
        return true;
    }

    /**
     * Returns mLastLoad - 1. Before initPages, when that is negative or no adapter is set, it
     * returns 0, and a value at or past the page count comes back as the count.
     */
    public int getCurrentItem() {
        int ret = mLastLoad - 1;
        if (ret < 0 || mAdapter == null) {
            ret = 0;
        } else {
            if (mAdapter != null && ret >= mAdapter.getCount()) {
                ret = mAdapter.getCount();
            }
        }
        return ret;
    }

    /**
     * Returns the view in the current slot, or null while fewer than currentShow + 1 children are
     * attached.
     */
    public View getCurrentView() {
        if (getChildCount() > currentShow && currentShow >= 0) {
            return childs[currentShow];
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startX = ev.getX();
            startY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (Math.abs(startX - ev.getX()) > Math.abs(startY - ev.getY()) * 1f) {
                if (Math.abs(startX - ev.getX()) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
            baseValue = 0;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (Math.abs(startX - event.getX()) > Math.abs(startY - event.getY()) * 1f) {
                float value = startX - event.getX();
                if (value > 135.0f && startX != 0) {
                    if(listener!=null&&!isChildHolding&&!CompoentMediaManager.getInstance().isTrackingTouch())
                        listener.onNextPage(this, mLastLoad - 1);
                    startX = 0;
                } else if (value < -135.0f && (startX != 0)) {
                    if(listener!=null&&!isChildHolding&&!CompoentMediaManager.getInstance().isTrackingTouch())
                        listener.onLastPage(this, mLastLoad - 1);
                    startX = 0;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onChildHoldingStatusChanged(boolean isChildHolding) {
        this.isChildHolding = isChildHolding;
    }

    /**
     * Set this before initPages for the starting page to be reported too.
     */
    public void setListener(OnCompoentPageChangeListener listener) {
        this.listener = listener;
    }
}
