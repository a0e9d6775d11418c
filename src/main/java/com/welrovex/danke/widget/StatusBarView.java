/*
 * A plain View whose two constructors only pass through to View, adding no drawing or measuring.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class StatusBarView extends View {
    public StatusBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatusBarView(Context context) {
        super(context);
    }


}
