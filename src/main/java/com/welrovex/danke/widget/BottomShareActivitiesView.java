/*
 * A dismissible bottom banner that shows either a share-discount label or an invite-friend label,
 * each with its own icon, and scales into view when asked. The int state gates the entrance
 * animation: callers must setState(1) before showAnimated() does anything, showAnimated then moves
 * it to 0, and the close button moves it to 2 and hides the view. Nothing inside the class sets
 * state back to 1, so after a close the banner stays hidden until a caller changes the state.
 */
package com.welrovex.danke.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.other.ElasticInterpolator;
import com.welrovex.danke.util.CommonUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class BottomShareActivitiesView extends FrameLayout {
    /**
     * Inside the class, only showAnimated and the close listener change this; setState lets
     * callers write any value.
     */
    private int state = -1; // -1 初始 0 显示 1 待显示 2 手动关闭

    private TextView amountText;
    private ImageView iconView;
    private View closeView;

    public BottomShareActivitiesView(Context context) {
        this(context, null);
    }

    public BottomShareActivitiesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomShareActivitiesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(context).inflate(R.layout.view_bottom_share_activities, this, true);
        amountText = (TextView) view.findViewById(R.id.vsa_tv_reduce_amount);
        iconView = (ImageView) view.findViewById(R.id.vsa_activity_icon);
        closeView = view.findViewById(R.id.vsa_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Recording 2 blocks later showAnimated calls, because they only run at state 1.
                state = 2;
                setVisibility(GONE);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    /**
     * Switches to the share-discount icon, a 20dp text margin and a label built around
     * reduceAmount, so "5" gives 分享立减5元; setInviteFriend does the same with a 25dp margin and
     * shows the title as given.
     */
    public void setReduceAmount(String reduceAmount) {
        iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_share_reduce_red_envelope));
        LayoutParams params = (LayoutParams) amountText.getLayoutParams();
        params.leftMargin = CommonUtils.dpToPx(20);
        amountText.setText("分享立减" + reduceAmount + "元");
    }

    public void setInviteFriend(String title) {
        iconView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_share_invite_gift));
        LayoutParams params = (LayoutParams) amountText.getLayoutParams();
        params.leftMargin = CommonUtils.dpToPx(25);
        amountText.setText(title);
    }

    public void showAnimated() {
        // Runs once per setState(1): the check plus the switch to 0 make a second call do nothing.
        if (state == 1) {
            state = 0;
            setVisibility(VISIBLE);
            AnimatorSet set = new AnimatorSet();
            set.setInterpolator(new ElasticInterpolator(0.58f));
            set.setDuration(350);
            // Before the first layout the width is 0, so it is estimated as the text width plus
            // 75dp; either way the pivot sits 16dp in from the right edge. E.g. text 200px,
            // dpToPx(75)=150 and dpToPx(16)=32 give pivot 318.
            if (getWidth() <= 0) {
                Rect rect = new Rect();
                amountText.getPaint().getTextBounds(amountText.getText().toString(), 0, amountText.getText().toString().length(), rect);
                setPivotX(rect.width() + CommonUtils.dpToPx(75) - CommonUtils.dpToPx(16));
            } else {
                setPivotX(getWidth() - CommonUtils.dpToPx(16));
            }
            // With the pivot on the top edge, the scale from 0 to 1 grows the banner outward from
            // a point near its top-right corner.
            setPivotY(0);
            set.playTogether(ObjectAnimator.ofFloat(this, "ScaleX", 0, 1), ObjectAnimator.ofFloat(this, "ScaleY", 0, 1));
            set.start();
        }
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
