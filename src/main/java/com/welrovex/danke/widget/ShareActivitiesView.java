/*
 * A promotion badge with an icon, one line of text and a close button, whose visibility is driven
 * by the state field. show() acts only from state 1, and it pops the badge open with a scale
 * animation. hide() acts only from state 0. The close button sets state 2, so neither method
 * reacts until setState is called again. Because state starts at -1, callers must call setState(1)
 * before the first show() does anything.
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

public class ShareActivitiesView extends FrameLayout {
    private TextView reduceAmountText;
    private ImageView icon;
    private View closeView;
    /**
     * Values used here: -1 before setup, 0 shown, 1 hidden and ready to show, 2 closed by the
     * user.
     */
    private int state = -1;

    public ShareActivitiesView(Context context) {
        this(context, null);
    }

    public ShareActivitiesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareActivitiesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_share_activities, this, true);

        reduceAmountText = (TextView)view.findViewById(R.id.vsa_tv_reduce_amount);
        icon = (ImageView)view.findViewById(R.id.vsa_activity_icon);
        closeView = view.findViewById(R.id.vsa_close);
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // Marking the badge closed stops a later show() or hide() from bringing it back.
                state = 2;
                setVisibility(View.GONE);
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
    }

    /**
     * Switches to the reduce-amount icon with a 20dp text margin, and wraps amount in a fixed
     * prefix and suffix.
     */
    public void setReduceAmount(String amount) {
        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_share_reduce_red_envelope));
        LayoutParams params = (LayoutParams)reduceAmountText.getLayoutParams();
        params.leftMargin = CommonUtils.dpToPx(20.0F);
        reduceAmountText.setText("分享立减" + amount + "元");
    }

    /**
     * Same layout as setReduceAmount, but with the invite icon, a 25dp margin and the text shown
     * as given.
     */
    public void setInviteFriend(String text) {
        icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_share_invite_gift));
        LayoutParams params = (LayoutParams)reduceAmountText.getLayoutParams();
        params.leftMargin = CommonUtils.dpToPx(25.0F);
        reduceAmountText.setText(text);
    }

    public void show() {
        if (state == 1) {
            state = 0;
            setVisibility(View.VISIBLE);
            AnimatorSet set = new AnimatorSet();
            set.setInterpolator(new ElasticInterpolator((float)0.58));
            set.setDuration(350);
            // Before the first layout the width is 0, so it is estimated as the label's text width
            // plus 75dp. For example, a 200px label at density 2 gives a pivot of 200 + 150 - 32 =
            // 318px.
            if (getWidth() <= 0) {
                Rect rect = new Rect();
                reduceAmountText.getPaint()
                        .getTextBounds(reduceAmountText.getText().toString(), 0, reduceAmountText.getText().toString().length(),
                                rect);
                setPivotX(rect.width() + CommonUtils.dpToPx(75.0F) - CommonUtils.dpToPx(16.0F));
            } else {
                setPivotX(getWidth() - CommonUtils.dpToPx(16.0F));
            }
            // With the pivot 16dp in from the right edge and on the top edge, the badge grows out
            // from near its top-right corner.
            setPivotY(0);
            // Both axes scale from 0 to 1 together over 350 ms through the elastic interpolator.
            set.playTogether(ObjectAnimator.ofFloat(this, "ScaleX", 0, 1),
                    ObjectAnimator.ofFloat(this, "ScaleY", 0, 1));
            set.start();
        }
    }

    public void hide() {
        if (state == 0) {
            state = 1;
            setVisibility(View.GONE);
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
