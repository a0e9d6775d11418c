/*
 * Banner cell that shows a cover image in a rounded view with a light-gray 8dp corner background.
 * setDataBean loads the cover through Glide and sets a click handler. On click it navigates by the
 * item's target id and type, passing targetName and title, then sends a "clickHome" analytics
 * event tagged with the carousel position and banner name.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.welrovex.danke.R;
import com.welrovex.danke.net.data.GetHomePageData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.bumptech.glide.Glide;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.HashMap;

import org.json.JSONObject;

public class BannerViewItem extends FrameLayout {
    private RoundedImageView photoView;

    public BannerViewItem(@NonNull Context context) {
        super(context);
        initView();
    }

    public BannerViewItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BannerViewItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        View view = View.inflate(getContext(), R.layout.fragment_home_banner, this);
        photoView = ((RoundedImageView) view.findViewById(R.id.photoview));
        // The gray rounded background is what shows until Glide delivers the cover.
        GradientDrawable gradientDrawable = CommonUtils.createCornerDrawable("#F5F5F5", 8.0F);
        photoView.setBackgroundDrawable(gradientDrawable);
    }

    /**
     * Each call replaces the click listener, and the final bannerItem is captured for that click.
     */
    public void setDataBean(final GetHomePageData.HomePageData.BannerBean.BannerBeanItem bannerItem) {
        Glide.with(getContext()).load(bannerItem.cover).into(photoView);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                HashMap<String, Object> customParams = new HashMap<>();
                customParams.put("targetName", bannerItem.targetName);
                customParams.put("title", bannerItem.title);
                CommonUtils.navigateByType(getContext(), bannerItem.targetId, bannerItem.targetType, customParams);

                // Navigation has already run, so a failure building or sending the analytics event
                // only prints a stack trace.
                try {
                    JSONObject properties = new JSONObject();
                    properties.put("position", "轮播Banner");
                    // The banner property is left out when the item has no targetName.
                    if (EmptyUtils.isNotEmpty(bannerItem.targetName)) {
                        properties.put("banner", bannerItem.targetName);
                    }
                    SensorsDataAPI.sharedInstance().track("clickHome", properties);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }
}
