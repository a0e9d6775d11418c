/*
 * An advertising card that shows the first ad of a list, slides in from the right at the ad's
 * popup time and opens the ad's target when tapped. initView builds the views and backgrounds and
 * parks the card off-screen. setDataBean fills the card and either calls show() at once or
 * schedules it with a CountDownTimer. Closing sets a flag that turns every later setDataBean into
 * a no-op. The single timer field is cancelled before it is replaced, on close and on detach, so a
 * pending show() never fires after any of those.
 */
package com.welrovex.danke.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.net.data.GetLiveAddressData;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.bumptech.glide.Glide;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.HashMap;

public class BusinessView extends FrameLayout implements View.OnClickListener {
    private FrameLayout rootLayout;
    private RoundedImageView coverView;
    private ImageView arrow;
    private TextView title;
    private TextView desc;
    private ImageView close;
    private LinearLayout contentContainer;

    private CountDownTimer timer;
    private boolean closed;

    public BusinessView(@NonNull Context context) {
        super(context);
        initView();
    }

    public BusinessView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BusinessView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BusinessView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        View view = View.inflate(getContext(), R.layout.business_view_item, this);
        rootLayout = (FrameLayout) view.findViewById(R.id.bvi_root);

        // The card background is a white rounded drawable with 4dp corners and a 10dp shader
        // width; the type value 0 is passed as is.
        RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(Color.WHITE);
        roundCornerDrawable.shaderStartColor = Color.parseColor("#0915213C");
        roundCornerDrawable.setCorner(CommonUtils.dpToPx(4f));
        roundCornerDrawable.setType(0);
        roundCornerDrawable.setShaderWidth(CommonUtils.dpToPx(10f));
        rootLayout.setBackground(roundCornerDrawable);

        // This fill sits behind the cover image, giving the slot a background of its own under
        // whatever Glide loads.
        GradientDrawable drawable1 = CommonUtils.createCornerDrawable("#F5F5F5", 4f);

        coverView = (RoundedImageView) view.findViewById(R.id.bvi_cover);
        arrow = (ImageView) view.findViewById(R.id.bvi_right_arrow);
        ViewCompat.setBackground(coverView, drawable1);

        title = (TextView) view.findViewById(R.id.bvi_title);
        desc = (TextView) view.findViewById(R.id.bvi_desc);
        close = (ImageView) view.findViewById(R.id.bvi_close);
        close.setOnClickListener(this);

        contentContainer = (LinearLayout) view.findViewById(R.id.bvi_content_root);

        // The content area gets its own rounded white background with a 0.5dp outline.
        GradientDrawable drawable2 = CommonUtils.createCornerDrawable("#FFFFFF", 4f);
        drawable2.setStroke(CommonUtils.dpToPx(0.5f), Color.parseColor("#0D000000"));
        ViewCompat.setBackground(contentContainer, drawable2);

        // start off-screen to the right; show() slides the view in
        post(new Runnable() {
            @Override
            public void run() {
                setTranslationX(getWidth());
            }
        });
    }

    public void setDataBean(ArrayList<GetLiveAddressData.LiveAddressResponse.LiveAdsResponse> responses) {
        // Once the user has closed the card, new data is ignored, so it cannot reappear through
        // this method.
        if (closed) {
            return;
        }
        if (EmptyUtils.isEmpty(responses)) {
            setVisibility(GONE);
            return;
        }
        // Only the first ad is used, and any further entries are ignored.
        final GetLiveAddressData.LiveAddressResponse.LiveAdsResponse ad = responses.get(0);
        if (EmptyUtils.isEmpty(ad.coverUrl)) {
            coverView.setVisibility(GONE);
        } else {
            Glide.with(getContext()).load(ad.coverUrl).dontAnimate().into(coverView);
            coverView.setVisibility(VISIBLE);
        }
        title.setText(ad.title);
        desc.setText(ad.desc);
        // The arrow is hidden when there is no target type or the type is "NONE" in any letter
        // case; the click listener below is still set in both cases.
        if (EmptyUtils.isEmpty(ad.targetType) || "NONE".equalsIgnoreCase(ad.targetType)) {
            arrow.setVisibility(GONE);
        } else {
            arrow.setVisibility(VISIBLE);
        }

        // This replaces any earlier listener. The final ad is captured so a tap tracks and
        // navigates with this ad's type, name, id and title.
        setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                AnalyticsTracker.trackClickByType("clickLiveAds", ad.targetType, ad.targetName);
                HashMap<String, Object> event = new HashMap<>();
                event.put("targetName", ad.targetName);
                event.put("title", ad.title);
                CommonUtils.navigateByType(getContext(), ad.targetId, ad.targetType, event);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // popupTime is compared with the corrected clock in the millisecond units the timer takes.
        // If popupTime is 5000 ahead, a 5000ms countdown with no-op 1s ticks calls show() when it
        // ends.
        if (DateUtils.getCorrectedTime() >= ad.popupTime) {
            show();
        } else {
            // Cancelling first keeps a single pending timer when setDataBean is called again
            // before the earlier timer fires.
            cancelTimer();
            timer = new CountDownTimer(ad.popupTime - DateUtils.getCorrectedTime(), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    show();
                }
            };
            timer.start();
        }
    }

    /**
     * Makes the card visible and animates it over 300ms from the off-screen offset set in initView
     * back to its laid-out position; calling it again just reruns the animation to 0.
     */
    public void show() {
        setVisibility(VISIBLE);
        animate().translationX(0).setDuration(300).start();
    }

    private void cancelTimer() {
        if (EmptyUtils.isNotEmpty(timer)) {
            timer.cancel();
        }
    }

    /**
     * Stops a pending countdown so show() is not called on a card that is no longer attached.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelTimer();
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // This class listener is only attached to the close button. Closing hides the card, blocks
        // future data and drops any scheduled show.
        if (v.getId() == R.id.bvi_close) {
            setVisibility(GONE);
            closed = true;
            cancelTimer();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    public boolean isClosed() {
        return closed;
    }
}
