/*
 * Footer for a list that loads more items. setState switches between a loading animation, a
 * tappable failure text and a hidden footer, and taps on the failure text go to the registered
 * OnLoadMoreClickListener. Every constructor runs initView, which recolours the animation and
 * starts in the loading state.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;
import com.welrovex.danke.R;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * Description :加载更多view
 */
public class LoadMoreView extends FrameLayout implements View.OnClickListener{
    /**
     * 1 means loading, 2 failed and 3 finished; -1 holds only until initView sets 1.
     */
    private int state = -1;
    private LottieAnimationView loadingView;
    private TextView failText;
    private RelativeLayout rootLayout;
    private OnLoadMoreClickListener clickListener;

    public LoadMoreView(@NonNull Context context) {
        super(context);
        initView();
    }

    public LoadMoreView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoadMoreView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LoadMoreView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        View view =  inflate(getContext(), R.layout.loadmoreview, this);
        rootLayout = (RelativeLayout) view.findViewById(R.id.lmv_rl_root);
        failText = (TextView) view.findViewById(R.id.lmv_tv_fail_text);
        loadingView = (LottieAnimationView) view.findViewById(R.id.lmv_pb);
        //初始化,只要填充颜色的图层会改色，其余不変.
        loadingView.addValueCallback(new KeyPath("左 5", "矩形 1", "填充 1"), LottieProperty.COLOR,
                new LottieValueCallback<Integer>(getResources().getColor(R.color.selected)));//根据自己的进度条颜色修改结尾参数.
        // The same fill path in two more layers is recoloured, so all three animated shapes share
        // R.color.selected while other layers keep their colours.
        loadingView.addValueCallback(new KeyPath("左 4", "矩形 1", "填充 1"), LottieProperty.COLOR,
                new LottieValueCallback<Integer>(getResources().getColor(R.color.selected)));
        loadingView.addValueCallback(new KeyPath("左 3", "矩形 1", "填充 1"), LottieProperty.COLOR,
                new LottieValueCallback<Integer>(getResources().getColor(R.color.selected)));
        // Starting in state 1 makes a new footer show the loading animation.
        setState(1);
    }

    public void setState(int state){
        this.state = state;
        // Other values are stored but leave the views unchanged. State 3 hides only the root, so
        // states 1 and 2 set both children explicitly when the footer returns.
        switch (this.state){
            case 1:// 加载中
                rootLayout.setVisibility(VISIBLE);
                loadingView.setVisibility(VISIBLE);
                failText.setVisibility(GONE);
                break;
            case 2:// 加载失败
                rootLayout.setVisibility(VISIBLE);
                loadingView.setVisibility(GONE);
                failText.setVisibility(VISIBLE);
                // The listener is attached only on failure; in the other states the text is GONE
                // and cannot be tapped.
                failText.setOnClickListener(this);
                break;
            case 3:// 加载完成
                rootLayout.setVisibility(GONE);
                break;
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // With no listener set, the tap is only reported to analytics.
        if (EmptyUtils.isNotEmpty(clickListener)){
            clickListener.onLoadMoreClick(v);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    public void setLoadMoreClickListener(OnLoadMoreClickListener loadMoreClickListener){
        this.clickListener = loadMoreClickListener;
    }

    public interface OnLoadMoreClickListener{
        void onLoadMoreClick(View v);
    }
}
