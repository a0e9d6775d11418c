/*
 * Provides a pull-to-refresh header for the SmartRefreshLayout library that shows two Lottie
 * animations above a status line. Construction inflates the layout into this view and recolours
 * chosen layers of both animations. The refresh layout then drives the header through onMoving,
 * which scrubs the first animation with the drag distance, and through onStateChanged, which
 * switches to the second, playing animation once refreshing starts. The loadMode field, set
 * through setLoadMode, picks refresh or load-more wording for each text update, and a change shows
 * at the next state change.
 */
package com.welrovex.danke.widget.refreshHeader;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;
import com.welrovex.danke.R;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

/**
 * refresh header
 */

public class JdxkRefreshHeader extends RelativeLayout implements RefreshHeader {

    /**
     * Scrubbed by onMoving while dragging; visible only in the None and PullDownToRefresh states.
     */
    private LottieAnimationView animationOne;
    /**
     * Shown and played once the state becomes Refreshing; hidden again when the state returns to
     * None or PullDownToRefresh.
     */
    private LottieAnimationView animationTwo;
    private TextView stateText;

    public JdxkRefreshHeader(Context context) {
        super(context);
        initViews();
    }

    public JdxkRefreshHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public JdxkRefreshHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Every constructor calls this, so all three view fields are set before the refresh layout
     * calls any callback.
     */
    private void initViews() {
        // Inflating with this as the parent attaches the layout's children to this header and
        // returns this view, so the lookups below search those children.
        View rootView = View.inflate(getContext(), R.layout.jdxk_refresh_header, this);

        animationOne = rootView.findViewById(R.id.animationView_one);
        animationTwo = rootView.findViewById(R.id.animationView_two);
        //动态设置颜色组件，可以设置多个
        animationOne.addValueCallback(
                new KeyPath("形状图层 3", "矩形 1", "填充 1"),
                LottieProperty.COLOR,
                /*回调*/
                new LottieValueCallback<Integer>(Integer.valueOf(getResources().getColor(R.color.selected)))
        );
        // Each of the six callbacks gives one layer path, named by its three KeyPath segments, the
        // fixed R.color.selected fill colour; three target the drag animation and three the
        // playing one.
        animationOne.addValueCallback(
                new KeyPath("右", "矩形 1", "填充 1"),
                LottieProperty.COLOR,
                /*回调*/
                new LottieValueCallback<Integer>(Integer.valueOf(getResources().getColor(R.color.selected)))
        );
        animationOne.addValueCallback(
                new KeyPath("左", "矩形 1", "填充 1"),
                LottieProperty.COLOR,
                /*回调*/
                new LottieValueCallback<Integer>(Integer.valueOf(getResources().getColor(R.color.selected)))
        );
        animationTwo.addValueCallback(
                new KeyPath("左 5", "矩形 1", "填充 1"),
                LottieProperty.COLOR,
                /*回调*/
                new LottieValueCallback<Integer>(Integer.valueOf(getResources().getColor(R.color.selected)))
        );
        animationTwo.addValueCallback(
                new KeyPath("左 4", "矩形 1", "填充 1"),
                LottieProperty.COLOR,
                /*回调*/
                new LottieValueCallback<Integer>(Integer.valueOf(getResources().getColor(R.color.selected)))
        );
        animationTwo.addValueCallback(
                new KeyPath("左 3", "矩形 1", "填充 1"),
                LottieProperty.COLOR,
                /*回调*/
                new LottieValueCallback<Integer>(Integer.valueOf(getResources().getColor(R.color.selected)))
        );
        stateText = rootView.findViewById(R.id.jrh_tv_text);
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @Override
    public SpinnerStyle getSpinnerStyle() {
        // Translate makes the header move together with the content as it is pulled.
        return SpinnerStyle.Translate;//指定为平移，不能null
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

    //下拉根据百分比设置
    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
        // percent is the pull distance over the header height, so 1.0 means pulled exactly one
        // header height. For percent 1.2 this branch gives max(0.2, 0.65) = 0.65, and 1.9 gives
        // 0.9, so progress never falls below 0.65 here. Note that 1.0 itself takes the next branch
        // and gives 0.5.
        if(percent <= 2.0f && percent > 1.0f){
            animationOne.setProgress(Math.max((percent - 1.0f), 0.65f));
        }
        else if(percent >= 0.5){
            float progress = Math.min((percent - 0.5f), (float)1);
            animationOne.setProgress(progress);
        }else{
            // Below half the header height the drag animation stays on its first frame.
            animationOne.setProgress(0.0f);
        }
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        // Only None, PullDownToRefresh, Refreshing, RefreshReleased and ReleaseToRefresh change
        // anything; the load-side cases and unlisted states leave the views as they are.
        switch (newState) {
            case None:
            case PullDownToRefresh:
                // loadMode 0 selects refresh wording; any other value, not only 1, selects
                // load-more wording.
                if(loadMode==0){
                    stateText.setText("下拉即可刷新");
                }else{
                    stateText.setText("下拉即可加载更多");
                }
                // Restores the drag animation and hides the playing one, undoing the switch made
                // on Refreshing.
                animationOne.setVisibility(View.VISIBLE);
                animationTwo.setVisibility(View.INVISIBLE);
                break;
            case Refreshing:
                if(loadMode==0){
                    stateText.setText("正在刷新...");
                }else{
                    stateText.setText("正在加载...");
                }
                // Hands the display from the drag-scrubbed animation to the playing one.
                animationOne.setVisibility(View.INVISIBLE);
                animationTwo.setVisibility(View.VISIBLE);
                animationTwo.playAnimation();
                break;
            // Only the text changes here; the animations keep whatever the previous state left.
            case RefreshReleased:
                if(loadMode==0){
                    stateText.setText("正在刷新...");
                }else{
                    stateText.setText("正在加载...");
                }
                break;
            case PullUpToLoad:
                break;
            case Loading:
                break;
            case LoadReleased:
                break;
            case ReleaseToRefresh:
                if(loadMode==0){
                    stateText.setText("释放即可刷新");
                }else{
                    stateText.setText("释放即可加载更多");
                }
                break;
            case ReleaseToLoad:
                break;
        }
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public int onFinish(RefreshLayout refreshLayout, boolean success) {
        // During this delay, the second animation keeps playing and the text stays, because no
        // case stops them.
        return 500;//延迟500毫秒之后再弹回
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {

    }

    /**
     * Read on each text update in onStateChanged.
     */
    private int loadMode = 0;//0刷新1加载

    /**
     * The current text is not rewritten; the new mode applies from the next state change.
     */
    public void setLoadMode(int loadMode) {
        this.loadMode = loadMode;
    }
}
