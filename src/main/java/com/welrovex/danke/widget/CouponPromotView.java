/*
 * A dismissible promotion bubble that shows how many coupons are usable and pops in with a scale
 * animation. It keeps no state: the close button only hides the view, and each showAnimated call
 * makes it visible and replays the animation.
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
import com.welrovex.danke.other.ElasticInterpolator;
import com.welrovex.danke.util.CommonUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class CouponPromotView extends FrameLayout {
    private TextView couponCountText;
    private View closeView;

    public CouponPromotView(Context context) {
        this(context, null);
    }

    public CouponPromotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CouponPromotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(context).inflate(R.layout.view_coupon_promot, this, true);
        couponCountText = (TextView) view.findViewById(R.id.vcp_tv_coupon_count);
        closeView = view.findViewById(R.id.vcp_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                setVisibility(GONE);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    public void setCouponCount(int couponCount) {
        // A count of 3 yields 您有3张优惠券可用.
        couponCountText.setText("您有" + couponCount + "张优惠券可用");
    }

    public void showAnimated() {
        setVisibility(VISIBLE);
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new ElasticInterpolator(0.58f));
        set.setDuration(350);
        // Without a measured width, the width is estimated as the text width plus 33dp. Pivot X is
        // half of that estimate or of the measured width, so scaling grows from the horizontal
        // center. E.g. text 120px with dpToPx(33)=66 gives pivot 93.
        if (getWidth() <= 0) {
            Rect rect = new Rect();
            couponCountText.getPaint().getTextBounds(couponCountText.getText().toString(), 0, couponCountText.getText().toString().length(), rect);
            setPivotX((rect.width() + CommonUtils.dpToPx(33)) / 2);
        } else {
            setPivotX(getMeasuredWidth() / 2);
        }
        // The vertical pivot is fixed 29dp from the top instead of being derived from the height.
        setPivotY(CommonUtils.dpToPx(29));
        set.playTogether(ObjectAnimator.ofFloat(this, "ScaleX", 0, 1), ObjectAnimator.ofFloat(this, "ScaleY", 0, 1));
        set.start();
    }
}
