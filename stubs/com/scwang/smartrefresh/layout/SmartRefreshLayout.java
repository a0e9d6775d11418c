// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served by a registry):
// own code, written from the project's callers and the widget/refreshHeader classes that implement it.
package com.scwang.smartrefresh.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshInternal;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.api.ScrollBoundaryDecider;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnMultiPurposeListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * A layout holding a content view, a header above it and a footer below it. Pulling the content
 * down (up) past the header's (footer's) height and letting go starts a refresh (load-more) and
 * runs the listener; the code ends it with finishRefresh / finishLoadMore. Children given in a
 * layout file are sorted on inflation: a RefreshHeader, a RefreshFooter, and the content.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {
    private static final float DRAG_RATE = 0.5f;
    private static final float MAX_DRAG_RATE = 2.5f;
    /**
     * Spring-backs take a fixed 250 ms that cannot be set; the library's rebound duration can be
     * set and defaults to 300 ms.
     */
    private static final int ANIMATION_MS = 250;

    protected boolean mEnableRefresh = true;
    protected boolean mEnableLoadMore;
    protected boolean mEnableAutoLoadMore = true;
    protected boolean mEnableOverScrollBounce = true;
    protected boolean mEnableOverScrollDrag;

    private RefreshHeader header;
    private RefreshFooter footer;
    private View content;
    private int headerHeight;
    private int footerHeight;
    private int offset;
    private RefreshState state = RefreshState.None;

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private OnMultiPurposeListener multiListener;
    private ScrollBoundaryDecider boundaryDecider;

    private final int touchSlop;
    private float downY;
    private float startY;
    private int dragging;
    private ValueAnimator animator;
    /**
     * An empty kernel, so a header or footer cannot move or redraw the layout through it, as it
     * can through the library's kernel.
     */
    private final RefreshKernel kernel = new RefreshKernel() {
    };

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (header == null && child instanceof RefreshHeader) {
                header = (RefreshHeader) child;
            } else if (footer == null && child instanceof RefreshFooter) {
                footer = (RefreshFooter) child;
            } else if (content == null) {
                content = child;
            }
        }
    }

    // ---- set-up called by the code ----

    public SmartRefreshLayout setRefreshHeader(RefreshHeader newHeader) {
        if (header != null) {
            removeView(header.getView());
        }
        header = newHeader;
        headerHeight = 0;
        addEdgeView(newHeader.getView());
        return this;
    }

    public SmartRefreshLayout setRefreshFooter(RefreshFooter newFooter) {
        if (footer != null) {
            removeView(footer.getView());
        }
        footer = newFooter;
        footerHeight = 0;
        addEdgeView(newFooter.getView());
        return this;
    }

    private void addEdgeView(View view) {
        LayoutParams lp = view.getLayoutParams();
        addView(view, lp != null ? lp : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public RefreshHeader getRefreshHeader() {
        return header;
    }

    public RefreshState getState() {
        return state;
    }

    public SmartRefreshLayout setEnableRefresh(boolean enabled) {
        mEnableRefresh = enabled;
        return this;
    }

    public SmartRefreshLayout setEnableLoadMore(boolean enabled) {
        mEnableLoadMore = enabled;
        return this;
    }

    /** Kept as set; this layout starts a load-more only when the footer is pulled. */
    public SmartRefreshLayout setEnableAutoLoadMore(boolean enabled) {
        mEnableAutoLoadMore = enabled;
        return this;
    }

    /** Kept as set; this layout does no fling bounce. */
    public SmartRefreshLayout setEnableOverScrollBounce(boolean enabled) {
        mEnableOverScrollBounce = enabled;
        return this;
    }

    /** When true the content can be pulled (and springs back) even with refresh or load-more off. */
    public SmartRefreshLayout setEnableOverScrollDrag(boolean enabled) {
        mEnableOverScrollDrag = enabled;
        return this;
    }

    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnMultiPurposeListener(OnMultiPurposeListener listener) {
        multiListener = listener;
        return this;
    }

    public SmartRefreshLayout setScrollBoundaryDecider(ScrollBoundaryDecider decider) {
        boundaryDecider = decider;
        return this;
    }

    // ---- refresh and load-more ----

    public boolean autoRefresh(int delayed) {
        if (state != RefreshState.None || !mEnableRefresh) {
            return false;
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == RefreshState.None && mEnableRefresh) {
                    startRefresh();
                }
            }
        }, delayed);
        return true;
    }

    public SmartRefreshLayout finishRefresh() {
        // Closes with no delay; the library's no-argument finishRefresh waits until a short
        // minimum time has passed since the refresh opened.
        return finishRefresh(0);
    }

    public SmartRefreshLayout finishRefresh(int delayed) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state != RefreshState.Refreshing && state != RefreshState.RefreshReleased) {
                    return;
                }
                cancelAnimation();
                setState(RefreshState.RefreshFinish);
                int wait = 0;
                if (header != null) {
                    // The header is always told of success; the library also has
                    // finishRefresh(boolean success) for refreshes that failed.
                    wait = header.onFinish(SmartRefreshLayout.this, true);
                    if (multiListener != null) {
                        multiListener.onHeaderFinish(header, true);
                    }
                }
                springBackAfter(Math.max(wait, 0));
            }
        }, Math.max(delayed, 0));
        return this;
    }

    public SmartRefreshLayout finishLoadMore(int delayed) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state != RefreshState.Loading && state != RefreshState.LoadReleased) {
                    return;
                }
                cancelAnimation();
                setState(RefreshState.LoadFinish);
                int wait = 0;
                if (footer != null) {
                    wait = footer.onFinish(SmartRefreshLayout.this, true);
                    if (multiListener != null) {
                        multiListener.onFooterFinish(footer, true);
                    }
                }
                springBackAfter(Math.max(wait, 0));
            }
        }, Math.max(delayed, 0));
        return this;
    }

    private void springBackAfter(int wait) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                animateTo(0, new Runnable() {
                    @Override
                    public void run() {
                        setState(RefreshState.None);
                    }
                });
            }
        }, wait);
    }

    private void startRefresh() {
        setState(RefreshState.RefreshReleased);
        if (header != null) {
            header.onReleased(this, headerHeight, maxDrag(headerHeight));
            if (multiListener != null) {
                multiListener.onHeaderReleased(header, headerHeight, maxDrag(headerHeight));
            }
        }
        animateTo(headerHeight, new Runnable() {
            @Override
            public void run() {
                setState(RefreshState.Refreshing);
                if (header != null) {
                    header.onStartAnimator(SmartRefreshLayout.this, headerHeight, maxDrag(headerHeight));
                    if (multiListener != null) {
                        multiListener.onHeaderStartAnimator(header, headerHeight, maxDrag(headerHeight));
                    }
                }
                if (refreshListener != null) {
                    refreshListener.onRefresh(SmartRefreshLayout.this);
                }
                if (multiListener != null) {
                    multiListener.onRefresh(SmartRefreshLayout.this);
                }
            }
        });
    }

    private void startLoadMore() {
        setState(RefreshState.LoadReleased);
        if (footer != null) {
            footer.onReleased(this, footerHeight, maxDrag(footerHeight));
            if (multiListener != null) {
                multiListener.onFooterReleased(footer, footerHeight, maxDrag(footerHeight));
            }
        }
        animateTo(-footerHeight, new Runnable() {
            @Override
            public void run() {
                setState(RefreshState.Loading);
                if (footer != null) {
                    footer.onStartAnimator(SmartRefreshLayout.this, footerHeight, maxDrag(footerHeight));
                    if (multiListener != null) {
                        multiListener.onFooterStartAnimator(footer, footerHeight, maxDrag(footerHeight));
                    }
                }
                if (loadMoreListener != null) {
                    loadMoreListener.onLoadMore(SmartRefreshLayout.this);
                }
                if (multiListener != null) {
                    multiListener.onLoadMore(SmartRefreshLayout.this);
                }
            }
        });
    }

    private void setState(RefreshState newState) {
        if (newState == state) {
            return;
        }
        RefreshState old = state;
        state = newState;
        if (header != null) {
            header.onStateChanged(this, old, newState);
        }
        if (footer != null) {
            footer.onStateChanged(this, old, newState);
        }
        if (multiListener != null) {
            multiListener.onStateChanged(this, old, newState);
        }
    }

    private static int maxDrag(int height) {
        return (int) (height * MAX_DRAG_RATE);
    }

    /** Moves content, header and footer to the given offset and tells the header or footer. */
    private void moveTo(int newOffset, boolean isDragging) {
        offset = newOffset;
        applyOffset();
        if (offset >= 0 && header != null) {
            float percent = headerHeight > 0 ? offset / (float) headerHeight : 0f;
            header.onMoving(isDragging, percent, offset, headerHeight, maxDrag(headerHeight));
            if (multiListener != null) {
                multiListener.onHeaderMoving(header, isDragging, percent, offset, headerHeight, maxDrag(headerHeight));
            }
        }
        if (offset <= 0 && footer != null) {
            float percent = footerHeight > 0 ? -offset / (float) footerHeight : 0f;
            footer.onMoving(isDragging, percent, -offset, footerHeight, maxDrag(footerHeight));
            if (multiListener != null) {
                multiListener.onFooterMoving(footer, isDragging, percent, -offset, footerHeight, maxDrag(footerHeight));
            }
        }
    }

    private void applyOffset() {
        if (content != null) {
            content.setTranslationY(offset);
        }
        if (header != null) {
            // The header always slides with the content because getSpinnerStyle is never read; the
            // library places Scale, FixedBehind and other styles differently.
            header.getView().setTranslationY(Math.max(offset, 0));
        }
        if (footer != null) {
            footer.getView().setTranslationY(Math.min(offset, 0));
        }
    }

    private void animateTo(int target, final Runnable onEnd) {
        cancelAnimation();
        if (offset == target) {
            onEnd.run();
            return;
        }
        final ValueAnimator a = ValueAnimator.ofInt(offset, target);
        a.setDuration(ANIMATION_MS);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Integer) animation.getAnimatedValue(), false);
            }
        });
        a.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == a) {
                    animator = null;
                }
                if (!cancelled) {
                    onEnd.run();
                }
            }
        });
        animator = a;
        a.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            ValueAnimator a = animator;
            animator = null;
            a.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimation();
        super.onDetachedFromWindow();
    }

    // ---- touch ----

    private boolean canPullHeader() {
        if (header == null || content == null || !(mEnableRefresh || mEnableOverScrollDrag)) {
            return false;
        }
        return boundaryDecider != null ? boundaryDecider.canRefresh(content) : !content.canScrollVertically(-1);
    }

    private boolean canPullFooter() {
        if (footer == null || content == null || !(mEnableLoadMore || mEnableOverScrollDrag)) {
            return false;
        }
        return boundaryDecider != null ? boundaryDecider.canLoadMore(content) : !content.canScrollVertically(1);
    }

    /** Starts a drag when the move is past the slop towards an edge that may be pulled. */
    private boolean checkStartDrag(float y) {
        if (state != RefreshState.None || animator != null) {
            return false;
        }
        float dy = y - downY;
        if (dy > touchSlop && canPullHeader()) {
            dragging = 1;
        } else if (dy < -touchSlop && canPullFooter()) {
            dragging = -1;
        } else {
            return false;
        }
        startY = downY + dragging * touchSlop;
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = 0;
                return false;
            case MotionEvent.ACTION_MOVE:
                return dragging != 0 || checkStartDrag(ev.getY());
            default:
                return dragging != 0;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == 0 && !checkStartDrag(ev.getY())) {
                    return true;
                }
                // The pull follows half the finger's travel in a straight line and stops hard at
                // maxDrag; the library damps the pull more the further it goes.
                int moved = (int) ((ev.getY() - startY) * DRAG_RATE);
                if (dragging > 0) {
                    moveTo(Math.min(Math.max(moved, 0), maxDrag(headerHeight)), true);
                    setState(mEnableRefresh && offset >= headerHeight && headerHeight > 0
                            ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
                } else {
                    moveTo(Math.max(Math.min(moved, 0), -maxDrag(footerHeight)), true);
                    setState(mEnableLoadMore && -offset >= footerHeight && footerHeight > 0
                            ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging != 0) {
                    dragging = 0;
                    release();
                }
                return true;
            default:
                return true;
        }
    }

    private void release() {
        if (state == RefreshState.ReleaseToRefresh) {
            startRefresh();
        } else if (state == RefreshState.ReleaseToLoad) {
            startLoadMore();
        } else {
            animateTo(0, new Runnable() {
                @Override
                public void run() {
                    setState(RefreshState.None);
                }
            });
        }
    }

    // ---- measuring and layout ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = 0;
        int contentHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            boolean edge = (header != null && child == header.getView()) || (footer != null && child == footer.getView());
            if (edge) {
                measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            } else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                contentWidth = Math.max(contentWidth, child.getMeasuredWidth());
                contentHeight = Math.max(contentHeight, child.getMeasuredHeight());
            }
        }
        int w = contentWidth + getPaddingLeft() + getPaddingRight();
        int h = contentHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = getMeasuredHeight() - getPaddingBottom();
        View headerView = header != null ? header.getView() : null;
        View footerView = footer != null ? footer.getView() : null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            if (child == headerView) {
                child.layout(left, top - ch, left + cw, top);
            } else if (child == footerView) {
                child.layout(left, bottom, left + cw, bottom + ch);
            } else {
                child.layout(left, top, left + cw, top + ch);
            }
        }
        if (headerView != null && headerView.getMeasuredHeight() != headerHeight) {
            headerHeight = headerView.getMeasuredHeight();
            header.onInitialized(kernel, headerHeight, maxDrag(headerHeight));
        }
        if (footerView != null && footerView.getMeasuredHeight() != footerHeight) {
            footerHeight = footerView.getMeasuredHeight();
            footer.onInitialized(kernel, footerHeight, maxDrag(footerHeight));
        }
        applyOffset();
    }
}
