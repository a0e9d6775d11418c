/*
 * Provides a SmartRefreshLayout header made of a single Lottie animation that is reset to its
 * first frame while the user pulls and is played once refreshing begins. Only onStateChanged acts.
 * The drag callbacks are empty, so the animation does not follow the finger.
 */
package com.welrovex.danke.widget.refreshHeader;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.welrovex.danke.R;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

public class PullDownLoadeHeader extends RelativeLayout implements RefreshHeader {
    /**
     * The only view this header controls; onStateChanged acts on it alone.
     */
    private LottieAnimationView animationView;

    public PullDownLoadeHeader(Context context) {
        super(context);
        initViews();
    }

    public PullDownLoadeHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PullDownLoadeHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflating with this as the parent attaches the layout to the header and returns this
        // view.
        View rootView = View.inflate(getContext(), R.layout.pull_down_load_header, this);

        animationView = rootView.findViewById(R.id.animationView_two);
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @Override
    public SpinnerStyle getSpinnerStyle() {
        return SpinnerStyle.Translate;
    }

    @Override
    public void setPrimaryColors(int... colors) {

    }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) {

    }

    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {

    }

    @Override
    public void onStartAnimator(RefreshLayout refreshLayout, int height, int maxDragHeight) {

    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {

    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        switch (newState) {
            case None:
            case PullDownToRefresh:
                // Cancelling first stops any play still running from an earlier Refreshing state.
                // Progress and frame are then both set to 0, so the next Refreshing play starts at
                // the first frame.
                animationView.cancelAnimation();
                animationView.setProgress(0);
                animationView.setFrame(0);
                animationView.setVisibility(View.VISIBLE);
                break;
            // Refreshing makes the view visible and plays it. States under default keep whatever
            // the previous case left.
            case Refreshing:
                animationView.setVisibility(View.VISIBLE);
                animationView.playAnimation();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public int onFinish(RefreshLayout refreshLayout, boolean success) {
        // No case stops the animation, so it keeps running through this delay until a None or
        // PullDownToRefresh state cancels it.
        return 500;//延迟500毫秒之后再弹回
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {

    }

    private int loadMode = 0;

    public void setLoadMode(int loadMode) {
        this.loadMode = loadMode;
    }
}
