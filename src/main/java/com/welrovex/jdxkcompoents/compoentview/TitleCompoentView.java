/*
 * Builds a vertical, horizontally centred block of one or two centred text lines: a dark 22sp bold
 * main title always, then a grey 16sp subtitle under it. All setup happens in the constructor, so
 * the texts are fixed once the view exists.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 主次标题组件
 */
public class TitleCompoentView extends LinearLayout {

    public TitleCompoentView(Context context, String mainTitle, String secondTitle) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        TextView main = new TextView(context);
        main.setText(mainTitle);
        main.setTextColor(Color.parseColor("#333333"));
        main.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        main.getPaint().setFakeBoldText(true);
        main.setGravity(Gravity.CENTER);
        addView(main);
        // A null or empty secondTitle adds no second line, so the block holds only the main title.
        if (secondTitle != null && secondTitle.length() > 0) {
            TextView second = new TextView(context);
            second.setText(secondTitle);
            second.setTextColor(Color.parseColor("#999999"));
            second.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            second.setGravity(Gravity.CENTER);
            addView(second);
        }
    }
}
