/*
 * Provides a SmartRefreshLayout header with a text line and an arrow that rotates to show whether
 * releasing the pull will switch to the previous issue. All behaviour is in onStateChanged, which
 * reacts only to the PullDownToRefresh and ReleaseToRefresh states and reads the firstPage flag
 * set from outside through setFirstPage. While that flag is true, the arrow is hidden and a fixed
 * notice replaces the switch prompt.
 */
package com.welrovex.danke.widget.refreshHeader;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

public class PullDownHeader extends LinearLayout implements RefreshHeader {

    /**
     * Defaults to false, so the arrow and switch prompt show until setFirstPage(true) is called.
     */
    private boolean firstPage = false;
    private ImageView arrowImage;
    private TextView stateText;

    public PullDownHeader(Context context) {
        super(context);
        initViews();
    }

    public PullDownHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PullDownHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews(){
        // attachToRoot true adds the layout's children to this LinearLayout and returns this view,
        // so the lookups below search them.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.header_pull_down, this, true);

        arrowImage = rootView.findViewById(R.id.hpd_iv_refresh);
        stateText = rootView.findViewById(R.id.hpd_tv_state);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @NonNull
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
        // The other listed cases and all unlisted states do nothing, so the arrow and text keep
        // the values set by the last pull state.
        switch (newState) {
            case PullDownToRefresh:
                // The flag is read on each state change, so setFirstPage affects the next pull
                // without rebuilding the view.
                if(firstPage){
                    //在第一期 显示已是最新一期
                    arrowImage.setVisibility(GONE);
                    stateText.setText("已是最新一期");
                }else{
                    arrowImage.setVisibility(VISIBLE);
                    // The check stops a repeated pull state from replaying the animation. The
                    // animator always runs from 180 to 0, so the arrow starts from 180 even if it
                    // was caught mid-turn.
                    if(arrowImage.getRotation() != 0){
                        ObjectAnimator.ofFloat(arrowImage, "rotation", 180, 0).setDuration(300).start();
                    }
                    stateText.setText("下拉切换上一期");
                }
                break;
            case RefreshReleased:
                break;
            case Refreshing:
                break;
            case PullUpToLoad:
                break;
            case ReleaseToRefresh:
                // Same firstPage rule as the pull case, so the arrow stays hidden whichever pull
                // state arrives first.
                if(firstPage){
                    //在第一期 显示已是最新一期
                    arrowImage.setVisibility(GONE);
                    stateText.setText("已是最新一期");
                }else{
                    arrowImage.setVisibility(VISIBLE);
                    // Turns the arrow to 180 once the drag passes the release point; if the user
                    // drags back, PullDownToRefresh turns it back to 0.
                    if(arrowImage.getRotation() != 180){
                        ObjectAnimator.ofFloat(arrowImage, "rotation", 0, 180).setDuration(300).start();
                    }
                    stateText.setText("下拉切换上一期");
                }
                break;
            case Loading:
                break;
        }
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        // A zero delay lets the layout retract the header as soon as the refresh finishes.
        return 0;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {

    }

    /**
     * No view is updated here; the value applies from the next state change.
     */
    public void setFirstPage(boolean firstPage){
        this.firstPage = firstPage;
    }
}
