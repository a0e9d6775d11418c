package com.welrovex.danke.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

public class CustomRefreshLayout extends SmartRefreshLayout {
    public CustomRefreshLayout(Context context) {
        super(context);
    }

    public CustomRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Exposes the inherited field mEnableRefresh as a public getter and returns it unchanged.
     */
    public boolean isRefreshEnabled() {
        return mEnableRefresh;
    }
}
