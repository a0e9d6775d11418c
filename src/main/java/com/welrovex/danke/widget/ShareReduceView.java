/*
 * A dismissible banner that shows a share discount, with an int state that controls when it may
 * appear. The states are -1 unset, 0 showing, 1 hidden but showable, and 2 closed by the user.
 * Callers set the state with setState. showWithAnimation acts only from state 1, and hide acts
 * only from state 0. Tapping close sets state 2, after which neither method does anything until
 * setState changes it.
 */
package com.welrovex.danke.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.anim.EaseInterpolator;
import com.welrovex.danke.util.CommonUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class ShareReduceView extends FrameLayout {

    private TextView reduceAmountView;
    private View closeView;

    private int state = -1;//-1 未设置 0 显示中 1 隐藏(可显示) 2 已关闭

    public ShareReduceView(Context context) {
        this(context, null);
    }

    public ShareReduceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareReduceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_share_reduce, this, true);
        reduceAmountView = (TextView) view.findViewById(R.id.vsr_tv_reduce_amount);
        closeView = view.findViewById(R.id.vsr_close);
        closeView.setOnClickListener(new OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                // Closing uses its own state, so a later hide or showWithAnimation cannot bring
                // the banner back.
                state = 2;
                setVisibility(GONE);
            }
        });
    }

    public void setReduceAmount(String amount) {
        // For example, an amount of "5" shows as 分享立减5元.
        reduceAmountView.setText("分享立减" + amount + "元");
    }

    //向外通知显示动画
    public void showWithAnimation() {
        if (state == 1) {
            state = 0;
            setVisibility(VISIBLE);
            AnimatorSet set = new AnimatorSet();
            set.setInterpolator(new EaseInterpolator(0.58F));
            set.setDuration(350);
            // Before the first layout the width is 0, so the pivot is estimated as the text width
            // plus 75dp minus 16dp. For example, 100px of text at density 2 gives 100 + 150 - 32 =
            // 218px. Once laid out, the pivot sits 16dp in from the right edge.
            if (getWidth() <= 0) {
                Rect rect = new Rect();
                reduceAmountView.getPaint().getTextBounds(reduceAmountView.getText().toString(), 0,
                        reduceAmountView.getText().toString().length(), rect);
                setPivotX(rect.width() + CommonUtils.dpToPx(75.0F) - CommonUtils.dpToPx(16.0F));
            } else {
                setPivotX(getWidth() - CommonUtils.dpToPx(16.0F));
            }
            // With pivot Y at 0, the scale-up grows out from the top edge near the right.
            setPivotY(0);
            set.playTogether(
                    ObjectAnimator.ofFloat(this, "ScaleX", 0, 1),
                    ObjectAnimator.ofFloat(this, "ScaleY", 0, 1));
            set.start();
        }
    }

    //向外通知隐藏
    public void hide() {
        if (state == 0) {
            state = 1;
            setVisibility(GONE);
        }
    }

    /**
     * Any int is accepted without checks. Values outside -1 to 2 make both showWithAnimation and
     * hide do nothing.
     */
    public void setState(int state) {
        this.state = state;
    }
}
