/*
 * Click listener that passes a click on to onDebouncedClick only when more than clickInterval
 * milliseconds (1000 by default) have passed since the last click it passed on. Every click,
 * passed on or not, is still reported to the analytics tracker.
 */
package com.welrovex.danke.callback;

import android.view.View;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.Calendar;

/**
 * 防抖动点击监听的实现
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
    private long clickInterval = 1000;
    private long lastClickTime = 0;

    public DebouncedClickListener() {
    }

    public DebouncedClickListener(long clickInterval) {
        this.clickInterval = clickInterval;
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // The comparison is strict, so with the default a click exactly 1000 ms after the last
        // accepted one is dropped. Dropped clicks leave lastClickTime unchanged.
        if (currentTime - lastClickTime > clickInterval) {
            lastClickTime = currentTime;
            onDebouncedClick(v);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    public abstract void onDebouncedClick(View v);
}
