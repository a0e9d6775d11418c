/*
 * A TextView that draws its text with a line through it. Every constructor calls applyStrike right
 * after the superclass setup, so the flag is on the paint before the first draw.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build.VERSION_CODES;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 带删除线的TextView
 */
public class StrikeTextView extends TextView {
    public StrikeTextView(Context context) {
        super(context);
        applyStrike();
    }

    public StrikeTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyStrike();
    }

    public StrikeTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStrike();
    }

    @RequiresApi(api = VERSION_CODES.LOLLIPOP)
    public StrikeTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyStrike();
    }

    private void applyStrike() {
        // setFlags assigns the whole flag set rather than adding one flag, so after this call the
        // paint carries only the strike-through flag.
        getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
    }
}
