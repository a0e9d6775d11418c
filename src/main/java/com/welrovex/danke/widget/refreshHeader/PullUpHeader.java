/*
 * Provides a SmartRefreshLayout footer that prompts the user to pull up to switch to the next
 * issue. It reuses the header_pull_down layout with the arrow turned to 180 degrees and the root
 * height replaced. All behaviour is in onStateChanged: it rotates the arrow between the pull and
 * release states and hides the whole footer while refreshing or loading. The lastPage flag, set
 * through setLastPage, replaces the arrow and prompt with a fixed notice. It implements
 * RefreshFooter, so it also answers setNoMoreData.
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
import com.welrovex.danke.util.CommonUtils;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

public class PullUpHeader extends LinearLayout implements RefreshFooter {

    /**
     * Defaults to false; read on each pull state change.
     */
    private boolean lastPage = false;
    private ImageView arrowImage;
    private TextView stateText;

    public PullUpHeader(Context context) {
        super(context);
        initViews();
    }

    public PullUpHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PullUpHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews(){
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.header_pull_down, this, true);

        arrowImage = rootView.findViewById(R.id.hpd_iv_refresh);
        // Starts the arrow at 180, the angle PullUpToLoad expects, so the first pull after
        // construction runs no rotation animation.
        arrowImage.setRotation(180);
        stateText = rootView.findViewById(R.id.hpd_tv_state);

        // Writes the value CommonUtils.dpToPx returns for 47 into the root's existing layout
        // params. Because this happens during construction, the change is picked up by the first
        // layout pass.
        View rootLayout = rootView.findViewById(R.id.root);
        rootLayout.getLayoutParams().height = CommonUtils.dpToPx(47.0f);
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
        switch (newState) {
            case PullUpToLoad:
                // Makes the footer visible again after an earlier Refreshing or Loading state hid
                // the whole view, not just the arrow.
                setVisibility(VISIBLE);
                if(lastPage){
                    arrowImage.setVisibility(GONE);
                    stateText.setText("已是第一期");
                }else{
                    arrowImage.setVisibility(VISIBLE);
                    // Animates only when the arrow is not already at 180; the animator always runs
                    // from 0.
                    if(arrowImage.getRotation() != 180){
                        ObjectAnimator.ofFloat(arrowImage, "rotation", 0, 180).setDuration(300).start();
                    }
                    stateText.setText("上拉切换下一期");
                }
                break;
            case ReleaseToLoad:
                if(lastPage){
                    arrowImage.setVisibility(GONE);
                    stateText.setText("已是第一期");
                }else{
                    // This branch does not set the arrow visible, so it relies on PullUpToLoad
                    // having done that earlier in the same gesture. Turning to 0 marks that the
                    // drag has passed the release point.
                    if(arrowImage.getRotation() != 0){
                        ObjectAnimator.ofFloat(arrowImage, "rotation", 180, 0).setDuration(300).start();
                    }
                    stateText.setText("上拉切换下一期");
                }
                break;
            case Refreshing:
                // The footer hides both while the header refreshes and while it loads; the next
                // PullUpToLoad shows it again.
                setVisibility(INVISIBLE);
                break;
            case Loading:
                setVisibility(INVISIBLE);
                break;
        }
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        // A zero delay lets the layout retract the footer as soon as loading finishes.
        return 0;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {

    }

    /**
     * No view is updated here; the flag applies from the next pull state.
     */
    public void setLastPage(boolean lastPage){
        this.lastPage = lastPage;
    }

    /**
     * Always returns false and ignores noMoreData; the end notice comes only from lastPage.
     */
    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        return false;
    }
}
