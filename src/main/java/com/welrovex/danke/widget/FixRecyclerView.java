/*
 * A RecyclerView subclass whose three constructors pass their arguments unchanged to RecyclerView,
 * so it can be created in code or inflated from XML with or without a default style.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class FixRecyclerView extends RecyclerView{
    public FixRecyclerView(Context context) {
        super(context);
    }

    public FixRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FixRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void reset() {
    }
}
