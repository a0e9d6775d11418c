/*
 * Shows adapter pages as a stack of cards that the user flips by dragging sideways, or through
 * nextPage and lastPage. Four child views form a ring in childs. In the resting arrangement from
 * onLayout, the slot at currentShow is the front card, the slot before it is parked off to the
 * left and tilted, and the other slots sit behind the front card, lowered by verticalOffset and
 * scaled to 95%. Touch handling moves a card with the finger and records the direction in
 * moveState. On release, or at the end of a 300 ms animation, the ring turns one step, one slot is
 * rebuilt from the adapter, and the listener is told the new page.
 */
package com.welrovex.jdxkcompoents.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welrovex.jdxkcompoents.adapter.BaseCardScrollAdapter;
import com.welrovex.jdxkcompoents.listener.OnCompoentPageChangeListener;
import com.welrovex.jdxkcompoents.utils.Util;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * Builds on FrameLayout, where a child added later or raised with bringToFront draws on top; the
 * code relies on this to order the cards.
 */
public class JDXKSlideCardView extends FrameLayout {
    /**
     * Source of every card view: bindViewData is called with an adapter position, and getCount
     * bounds paging in both directions.
     */
    private BaseCardScrollAdapter mAdapter;
    /**
     * Told the new front card and its adapter position after each page change, and once 100 ms
     * after initViews.
     */
    private OnCompoentPageChangeListener listener;
    //每一个子view的padding距离
    private int childLeftPadding, childRightPadding, childTopPadding, childBottomPadding;
    /**
     * Card size is the measured size minus the four child paddings, e.g. 1080 - 80 - 80 = 920
     * wide. It is recomputed only in onMeasure, when the measured size changes.
     */
    private int contentWidth, contentHeight;
    //子view的4个view
    private View[] childs;
    //控件测量的宽、高
    private int mWidth,mHeight;
    //当前显示的view 索引
    private int currentShow = 0;
    //最大的倾斜旋转角度 (0---90)
    private int maxMoveDegree = 25;
    //正在左滑，正在右滑，默认是停止
    private int moveState = 0;
    //每个view 竖直方向上的间隔高度
    private int verticalOffset = 80, mCurrentLoad;
    /**
     * Only gates drag handling in onTouchEvent; nextPage and lastPage still animate when it is
     * false.
     */
    private boolean dragable = true;
    /**
     * Touch start, written on ACTION_DOWN by both onInterceptTouchEvent and onTouchEvent. When a
     * drag is intercepted, the down event only went through the intercept path, so that value is
     * the one the drag measures from.
     */
    float startX = 0, startY = 0;
    float baseValue;

    public JDXKSlideCardView(Context context) {
        this(context, null);
    }

    public JDXKSlideCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Asks for match_parent both ways; a parent adding this view with its own params replaces
        // these.
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Four slots, the ring that getLastIndex and getNextIndex walk.
        childs = new View[4];
        setFocusableInTouchMode(true);
        setFocusable(true);
        // Clickable makes View.onTouchEvent return true, so the super call at the end of
        // onTouchEvent keeps MOVE and UP events coming to this view.
        setClickable(true);
        // Default card insets, in raw pixels rather than dp.
        childLeftPadding = 80;
        childRightPadding = 80;
        childTopPadding = 80;
        childBottomPadding = 80;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first so FrameLayout records the measured dimension; the cards are resized
        // afterwards.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = measureWidth(widthMeasureSpec);
        // Height goes through the same spec resolver as width.
        int height = measureWidth(heightMeasureSpec);
        if (width != mWidth || height != mHeight) {
            // Without an adapter the new size is not stored, so the first measure after initPages
            // still sees a change and sizes the cards.
            if(mAdapter == null){
                return;
            }
            mWidth = width;
            mHeight = height;
            contentWidth = mWidth - childLeftPadding - childRightPadding;
            contentHeight = mHeight - childTopPadding - childBottomPadding;
            FrameLayout.LayoutParams l;
            // Walks slots by child count, so children and slots must line up, at most four. The
            // cast holds because FrameLayout converts the plain params given in initViews into its
            // own type when the child is added.
            for(int i=getChildCount()-1;i>=0;i--){
                l = (LayoutParams) childs[i].getLayoutParams();
                l.width = contentWidth;
                l.height = contentHeight;
                childs[i].setLayoutParams(l);
                updateViewLayout(childs[i], l);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            // During a drag the cards keep the positions the touch code set; a layout pass here
            // would snap them back.
            if(moveState!=0){
                return;
            }
            for (int i = 0; i < childs.length; i++) {
                childs[i].requestLayout();
                childs[i].postInvalidate();
                childs[i].invalidate();
                if (i == currentShow) {
                    childs[i].layout(childLeftPadding, childTopPadding, childLeftPadding + contentWidth, childTopPadding + contentHeight);
                } else if (i == getLastIndex(currentShow)) {
                    // Offset that parks the previous card: contentHeight times cos plus
                    // contentWidth times sin of the tilt. With a 920 by 1000 card at 25 degrees,
                    // 1000*0.906 + 920*0.423 ≈ 1295, so the left edge lands at 80 - 1295 = -1215,
                    // fully off screen.
                    double distance = contentHeight * Math.cos(maxMoveDegree * Math.PI / 180) + (contentWidth * Math.cos((90 - maxMoveDegree) * Math.PI / 180));
                    childs[i].layout(childLeftPadding - (int) distance, childTopPadding, childLeftPadding - (int) distance + contentWidth, childTopPadding + contentHeight);
                    childs[i].setRotation(maxMoveDegree);
                } else {
                    // Back cards are lowered by verticalOffset and shrunk to 95%, so a strip of
                    // them shows below the front card.
                    childs[i].layout(childLeftPadding, childTopPadding + verticalOffset, childLeftPadding + contentWidth, childTopPadding + contentHeight + verticalOffset);
                    childs[i].setScaleY(0.95f);
                    childs[i].setScaleX(0.95f);
                }
                updateViewLayout(childs[i], childs[i].getLayoutParams());
            }
        } catch (Exception e) {
            // Any exception is printed and the rest of the pass is skipped. An example is the null
            // pointer from an empty slot before initPages or after cleaerCache.
            ThrowableExtension.printStackTrace(e);
        }
    }


    /**
     * Leaves no cards at all; the view stays empty until initPages builds the ring again.
     */
    public void cleaerCache(){
        childs = new View[4];
        this.removeAllViews();
    }

    /**
     * Resolves one measure spec. EXACTLY gives the spec size. AT_MOST caps a 200 px default, so a
     * 150 px limit gives 150. Any other mode gives 200.
     */
    private int measureWidth(int widthMeasureSpec) {
        int result;
        int specModel = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        if (specModel == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            int defaultSize = 200;
            result = defaultSize;
            if (specModel == MeasureSpec.AT_MOST) {
                result = Math.min(defaultSize, specSize);
            }
        }
        return result;
    }

    /**
     * Stores the adapter and rebuilds all four cards with currentIndex as the front page; calling
     * it again discards the old cards.
     */
    public void initPages(BaseCardScrollAdapter adapter, int currentIndex) {
        this.mAdapter = adapter;
        initViews(currentIndex);
    }

    private void initViews(int currentIndex){
        removeAllViews();
        // Slot 0 becomes the front card, slots 1 and 2 follow it, and slot 3 is the one
        // getLastIndex treats as previous.
        currentShow = 0;
        mCurrentLoad = currentIndex;
        // Adding from 3 down to 0 leaves slot 0 added last, so it draws on top. Slot i is bound to
        // adapter position currentIndex + i, and only slot 0 gets false as the last bindViewData
        // argument.
        for (int i = 3; i >= 0; i--) {
            // Before the first useful measure, contentWidth and contentHeight are still 0;
            // onMeasure resizes these params later.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(contentWidth, contentHeight);
            View w;
            if (i == 0) {
                w = mAdapter.bindViewData(null, (mCurrentLoad + i), false);
            } else {
                w = mAdapter.bindViewData(null, (mCurrentLoad + i), true);
            }
            w.setTag(i);
            childs[i] = w;
            final View child = w;
            // Elevation exists from API 21; each card is lifted 5 dp, converted to pixels by
            // Util.dip2px.
            if(Build.VERSION.SDK_INT>=21){
                child.setElevation(Util.dip2px(5));
            }
            child.setLayoutParams(params);
            this.addView(child, params);
            final int position = i;
            // 50 ms later each card is placed directly: slots 1 to 3 at the lowered, 95% back
            // position and slot 0 at the front spot.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (position == 2 || position == 1 || position == 3) {
                        child.layout(childLeftPadding, childTopPadding + verticalOffset, childLeftPadding + contentWidth, childTopPadding + contentHeight + verticalOffset);
                        child.setScaleX(0.95f);
                        child.setScaleY(0.95f);
                    } else {
                        child.layout(childLeftPadding, childTopPadding, childLeftPadding + contentWidth, childTopPadding + contentHeight);
                    }
                }
            }, 50);
            // Positions past the adapter's end still get a view but are hidden. With 3 pages and
            // currentIndex 1, slots 2 and 3 (positions 3 and 4) are invisible.
            if(mCurrentLoad + i>=mAdapter.getCount()){
                child.setVisibility(INVISIBLE);
            }
        }
        // Reports the starting page 100 ms later, after the 50 ms placements above.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if(listener!=null){
                    listener.onPageChanageListener(childs[currentShow],mCurrentLoad);
                }
            }
        },100);
    }

    /**
     * Adapter position of the front card, as opposed to currentShow, which is its slot in childs.
     */
    public int getCurrentItem(){
        return mCurrentLoad;
    }

    public View getCurrentView(){
        // Returns null when there are fewer children than currentShow needs, as before initPages
        // or after cleaerCache.
        if(getChildCount()>currentShow&&currentShow>=0){
            return childs[currentShow];
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Cards move only when dragable; the event reaches super either way.
        if (dragable) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startX = event.getX();
                startY = event.getY();
                baseValue = 0;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Direction is judged against the down point on every move, so one gesture can
                // switch between the left and right handlers; moveState keeps whichever acted
                // last.
                if (event.getX() < startX) {
                    performMoveLeft(event.getX());
                } else if (event.getX() > startX) {
                    performMoveRight(event.getX());
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL) {
                // A release with no drag recorded, such as a tap or a drag blocked at either end,
                // leaves the cards as they are.
                if (moveState != 0) {
                    performMoveUp(event.getX());
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Finishes a drag. With moveState 1 (right drag, pulling the previous card in) or -1 (left
     * drag, pushing the front card out), the move is committed if the finger travelled at least a
     * sixth of the width; otherwise the moved card snaps back. Ends with moveState 0 so onLayout
     * arranges cards again.
     */
    private void performMoveUp(float currentX) {
        if (moveState == 1) {
            final View child = childs[getLastIndex(currentShow)];
            double distance = contentHeight * Math.cos(maxMoveDegree * Math.PI / 180) + (contentWidth * Math.cos((90 - maxMoveDegree) * Math.PI / 180));
            // The threshold uses integer division: with mWidth 1080 it needs 180 px.
            if ((currentX - startX) >= (mWidth / 6)) {
                //如果滑走
                mCurrentLoad--;
                // The previous card becomes the untilted front card, and the old front card drops
                // to the back position.
                child.layout(childLeftPadding, childTopPadding, childLeftPadding + contentWidth, childTopPadding + contentHeight);
                child.setRotation(0);
                final View currentview = childs[currentShow];
                currentview.layout(childLeftPadding, childTopPadding + verticalOffset, childLeftPadding + contentWidth, childTopPadding + contentHeight + verticalOffset);
                currentview.setScaleY(0.95f);
                currentview.setScaleX(0.95f);
                // The ring turns back one slot.
                currentShow = getLastIndex(currentShow);
                // The slot now before the new front card held the farthest-back card; it is
                // recycled for the page before the new one. When the new page is 0, this binds
                // position -1.
                this.removeView(childs[getLastIndex(currentShow)]);
                View w = mAdapter.bindViewData(null, (mCurrentLoad - 1), false);
                childs[getLastIndex(currentShow)] = w;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(contentWidth, contentHeight);
                w.setLayoutParams(params);
                if(Build.VERSION.SDK_INT>=21){
                    w.setElevation(Util.dip2px(5));
                }
                this.addView(w, params);
                // Parked at the same left offset and tilt that onLayout gives the previous card.
                w.layout(childLeftPadding - (int) distance, childTopPadding, childLeftPadding - (int) distance + contentWidth, childTopPadding + contentHeight);
                w.setRotation(maxMoveDegree);
                w.setScaleX(1);
                w.setScaleY(1);
                w.setVisibility(VISIBLE);
                if(listener!=null){
                    listener.onPageChanageListener(child,mCurrentLoad);
                }
            } else {
                // Not far enough, so the card returns to its parked offset.
                child.layout(childLeftPadding - (int) distance, childTopPadding, childLeftPadding - (int) distance + contentWidth, childTopPadding + contentHeight);
            }
        } else {
            final View currentview = childs[currentShow];
            double distance = contentHeight * Math.cos(maxMoveDegree * Math.PI / 180) + (contentWidth * Math.cos((90 - maxMoveDegree) * Math.PI / 180));
            if ((startX - currentX >= (mWidth / 6))) {
                // The old front card moves to the parked-left offset and becomes the previous card
                // once the ring advances.
                currentview.layout(childLeftPadding - (int) distance, childTopPadding, childLeftPadding - (int) distance + contentWidth, childTopPadding + contentHeight);
                mCurrentLoad++;
                // The old previous slot lies two slots ahead of the new front card, so it is
                // rebuilt for position mCurrentLoad + 2 and placed at the back.
                this.removeView(childs[getLastIndex(currentShow)]);
                View w = mAdapter.bindViewData(null, (mCurrentLoad + 2), false);
                childs[getLastIndex(currentShow)] = w;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(contentWidth, contentHeight);
                w.setLayoutParams(params);
                this.addView(w, params);
                w.layout(childLeftPadding, childTopPadding + verticalOffset, childLeftPadding + contentWidth, childTopPadding + contentHeight + verticalOffset);
                w.setScaleX(0.95f);
                w.setScaleY(0.95f);
                w.setRotation(0);
                // Hidden once the front page is the last one.
                if(mCurrentLoad==mAdapter.getCount()-1){
                    w.setVisibility(INVISIBLE);
                }else{
                    w.setVisibility(VISIBLE);
                }

                // The next slot becomes the front card at full size with no tilt.
                final View view2 = childs[getNextIndex(currentShow)];
                view2.setRotation(0);
                view2.layout(childLeftPadding, childTopPadding, childLeftPadding + contentWidth, childTopPadding + contentHeight);
                view2.setScaleX(1);
                view2.setScaleY(1);
                view2.offsetTopAndBottom(0);
                currentShow = getNextIndex(currentShow);

                View view3 = childs[getNextIndex(currentShow)];
                view3.layout(childLeftPadding, childTopPadding + verticalOffset, childLeftPadding + contentWidth, childTopPadding + contentHeight + verticalOffset);
                view3.setScaleX(0.95f);
                view3.setScaleY(0.95f);
                view3.setRotation(0);
                // Each bringToFront puts that child on top, so these three calls end with the
                // parked card topmost, then the front card, then view3.
                view3.bringToFront();
                childs[currentShow].bringToFront();
                childs[getLastIndex(currentShow)].bringToFront();

                // With the last page in front, nothing lies behind it, so this back card is hidden
                // too.
                if(mCurrentLoad==mAdapter.getCount()-1){
                    view3.setVisibility(INVISIBLE);
                }else{
                    view3.setVisibility(VISIBLE);
                }
                if(listener!=null){
                    listener.onPageChanageListener(view2, mCurrentLoad);
                }
            } else {
                currentview.layout(childLeftPadding, childTopPadding, childLeftPadding + contentWidth, childTopPadding + contentHeight);
                currentview.setRotation(0);
            }
        }
        // Cleared on every outcome, so onLayout no longer skips.
        moveState = 0;
    }

    /**
     * Animated form of a committed left drag, with the same guard against moving past the last
     * page.
     */
    public void nextPage(){
        if(mCurrentLoad+1>=mAdapter.getCount()){
            return;
        }
        // Captured so every frame moves the card that was in front when the animation began.
        final int current = currentShow;
        // The Animation serves only as a 300 ms clock. applyTransformation moves the front card
        // along getLeftBottomPos and tilts it toward -maxMoveDegree, but leaves t untouched, so
        // this view itself is not transformed.
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                View childAt = childs[current];
                int value = (int) getLeftBottomPos(interpolatedTime);
                childAt.layout(value, childTopPadding,
                        value + contentWidth,
                        childTopPadding + contentHeight);
                childAt.setRotation(-maxMoveDegree * interpolatedTime);
            }
        };
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                final View currentview = childs[currentShow];
                // From here the end handler repeats the left-drag commit of performMoveUp: advance
                // the ring, rebuild the freed slot for mCurrentLoad + 2, reorder the cards and
                // notify the listener.
                mCurrentLoad++;

                View lastChild = childs[getLastIndex(currentShow)];
                removeView(lastChild);
                View w = mAdapter.bindViewData(null, (mCurrentLoad + 2), false);
                childs[getLastIndex(currentShow)] = w;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(contentWidth, contentHeight);
                w.setLayoutParams(params);
                addView(w, params);
                w.layout(childLeftPadding, childTopPadding + verticalOffset, childLeftPadding + contentWidth, childTopPadding + contentHeight + verticalOffset);
                w.setScaleX(0.95f);
                w.setScaleY(0.95f);
                w.setRotation(0);
                if(mCurrentLoad==mAdapter.getCount()-1){
                    w.setVisibility(INVISIBLE);
                }else{
                    w.setVisibility(VISIBLE);
                }

                final View view2 = childs[getNextIndex(currentShow)];
                view2.setRotation(0);
                view2.layout(childLeftPadding, childTopPadding, childLeftPadding + contentWidth, childTopPadding + contentHeight);
                view2.setScaleX(1);
                view2.setScaleY(1);
                view2.offsetTopAndBottom(0);
                currentShow = getNextIndex(currentShow);

                View view3 = childs[getNextIndex(currentShow)];
                view3.layout(childLeftPadding, childTopPadding + verticalOffset, childLeftPadding + contentWidth, childTopPadding + contentHeight + verticalOffset);
                view3.setScaleX(0.95f);
                view3.setScaleY(0.95f);
                view3.setRotation(0);
                view3.bringToFront();
                childs[currentShow].bringToFront();
                childs[getLastIndex(currentShow)].bringToFront();

                if(mCurrentLoad==mAdapter.getCount()-1){
                    view3.setVisibility(INVISIBLE);
                }else{
                    view3.setVisibility(VISIBLE);
                }
                if(listener!=null){
                    listener.onPageChanageListener(view2, mCurrentLoad);
                }
                moveState = 0;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setDuration(300);
        startAnimation(animation);
    }

    /**
     * Animated form of a committed right drag; does nothing on page 0.
     */
    public void lastPage(){
        if(mCurrentLoad-1<0){
            return;
        }
        final int current = currentShow;
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                // Moves the previous card along getRightBottomPos from the left-drag end point to
                // the front spot, untilting it from -maxMoveDegree to 0.
                View childAt = childs[getLastIndex(current)];
                double pos = getRightBottomPos(interpolatedTime);
                childAt.layout((int) (pos - contentWidth), childTopPadding,
                        (int) pos,
                        childTopPadding + contentHeight);
                childAt.setRotation(-maxMoveDegree * (1 - interpolatedTime));
            }
        };
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Same commit as the right-drag branch of performMoveUp, except that the rebuilt
                // parked card is also raised with bringToFront.
                final View child = childs[getLastIndex(currentShow)];
                double distance = contentHeight * Math.cos(maxMoveDegree * Math.PI / 180) + (contentWidth * Math.cos((90 - maxMoveDegree) * Math.PI / 180));
                //如果滑走
                mCurrentLoad--;
                child.layout(childLeftPadding, childTopPadding, childLeftPadding + contentWidth, childTopPadding + contentHeight);
                child.setRotation(0);
                final View currentview = childs[currentShow];
                currentview.layout(childLeftPadding, childTopPadding + verticalOffset, childLeftPadding + contentWidth, childTopPadding + contentHeight + verticalOffset);
                currentview.setScaleY(0.95f);
                currentview.setScaleX(0.95f);
                currentShow = getLastIndex(currentShow);
                View staleChild = childs[getLastIndex(currentShow)];
                removeView(staleChild);
                View w = mAdapter.bindViewData(null, (mCurrentLoad - 1), false);
                childs[getLastIndex(currentShow)] = w;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(contentWidth, contentHeight);
                w.setLayoutParams(params);
                addView(w, params);
                w.bringToFront();
                w.layout(childLeftPadding - (int) distance, childTopPadding, childLeftPadding - (int) distance + contentWidth, childTopPadding + contentHeight);
                w.setRotation(maxMoveDegree);
                w.setScaleX(1);
                w.setScaleY(1);
                w.setVisibility(VISIBLE);
                if(listener!=null){
                    listener.onPageChanageListener(child,mCurrentLoad);
                }
                moveState = 0;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setDuration(300);
        startAnimation(animation);
    }

    /**
     * Left drag: the front card follows the finger. On the last page it returns at once and leaves
     * moveState unchanged.
     */
    private void performMoveLeft(float currentX) {
        if(mCurrentLoad+1>=mAdapter.getCount()){
            return;
        }
        moveState = -1;
        final View currentview = childs[currentShow];
        // axis is the dragged fraction of the card width: 460 px over a 920 px card gives 0.5, so
        // half the full tilt.
        double axis = (startX - currentX) / currentview.getWidth();
        int pos = (int) getLeftBottomPos(axis);
        currentview.layout(pos, childTopPadding,
                pos + contentWidth,
                childTopPadding + contentHeight);
        currentview.setRotation((float) (-maxMoveDegree * (axis)));
    }

    /**
     * Right drag: pulls the previous card in from the left; blocked on page 0.
     */
    private void performMoveRight(float currentX) {
        if(mCurrentLoad-1<0){
            return;
        }
        if (moveState != 1) {
            moveState = 1;
        }
        final View child = childs[getLastIndex(
                currentShow)];
        // axis 0 leaves the card where a full left drag ends; axis 1 brings it to the front spot
        // with no tilt.
        double axis = (currentX - startX) / child.getWidth();
        double pos = getRightBottomPos(axis);
        child.layout((int) (pos - contentWidth), childTopPadding, (int) pos, childTopPadding + contentHeight);
        child.setRotation((float) (-maxMoveDegree * (1 - axis)));
    }

    /**
     * Gives the front card's left edge after a left drag of fraction axis. temp is how much wider
     * the card's rotated bounding box is than the card, at angle maxMoveDegree*axis; half is added
     * because rotation turns about the centre. At axis 0 the result is childLeftPadding. With 920
     * by 1000, padding 80 and 25 degrees, axis 1 gives 80 - (423 + 834 + 80) + 337/2 ≈ -1088.
     */
    private double getLeftBottomPos(double axis) {
        double width = contentHeight * Math.cos((90 - maxMoveDegree) * Math.PI / 180)
                + contentWidth * Math.cos(maxMoveDegree * Math.PI / 180) + childLeftPadding;
        double minus = width * axis;
        double temp = contentHeight * Math.cos(
                (90 - (maxMoveDegree * axis)) * Math.PI / 180) + contentWidth * Math.cos(
                (maxMoveDegree * axis) * Math.PI / 180) - contentWidth;
        return childLeftPadding - minus + (temp) / 2;
    }

    /**
     * Gives the previous card's right edge after a right drag of fraction axis, with the tilt
     * shrinking as axis grows. With the same numbers, axis 0 gives -337/2 ≈ -168, a left edge of
     * about -1088, matching where a full left drag ends. Axis 1 gives 920 + 80 = 1000, a left edge
     * of 80, the front spot.
     */
    private double getRightBottomPos(double axis) {
        double add = (contentWidth + childLeftPadding) * axis;
        double temp = contentHeight * Math.cos(
                ((90 - maxMoveDegree * (1 - axis))) * Math.PI / 180) + contentWidth * Math.cos(
                (maxMoveDegree * (1 - axis)) * Math.PI / 180) - contentWidth;
        return add - (temp) / 2;
    }

    /**
     * Takes horizontal drags away from the cards. Once horizontal travel beats vertical and passes
     * the touch slop, returning true sends the rest of the gesture to onTouchEvent, which still
     * measures from the startX recorded here.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startX = ev.getX();
            startY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Multiplying by 1.0f only widens to float; a tie is left to the children.
            if (Math.abs(startX - ev.getX()) > Math.abs(startY - ev.getY()) * 1.0f) {
                int width = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(startX - ev.getX()) > width) {
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setListener(OnCompoentPageChangeListener listener){
        this.listener = listener;
    }

    /**
     * Tilt in degrees, read by every position formula, so it applies from the next layout, drag or
     * animation.
     */
    public void setMaxMoveDegree(int t){
        this.maxMoveDegree = t;
    }

    /**
     * Only stores the insets. contentWidth and contentHeight pick them up when onMeasure next sees
     * a changed size, while card positions use them at once.
     */
    public void setContentPadding(int left, int top, int right, int bottom) {
        childLeftPadding = left;
        childRightPadding = right;
        childTopPadding = top;
        childBottomPadding = bottom;
    }

    /**
     * Read at every layout and commit, so it applies from the next one.
     */
    public void setVerticalOffset(int t) {
        this.verticalOffset = t;
    }

    public void setDragable(boolean dragable) {
        this.dragable = dragable;
    }

    /**
     * Previous slot in the ring of four: 0 wraps to 3.
     */
    private int getLastIndex(int index) {
        int res = index - 1;
        if (res < 0) {
            res = 3;
        }
        return res;
    }

    /**
     * Next slot in the ring of four: 3 wraps to 0.
     */
    private int getNextIndex(int index) {
        int res = index + 1;
        if (res > 3) {
            res = 0;
        }
        return res;
    }
}
