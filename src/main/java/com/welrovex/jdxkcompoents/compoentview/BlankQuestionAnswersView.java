/*
 * Builds one white row per correct answer in the constructor; nothing updates the rows afterwards.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.utils.Util;

/**
 * 填空题的正确答案，按空的顺序一行一个
 */
public class BlankQuestionAnswersView extends LinearLayout {

    public BlankQuestionAnswersView(Context context, String[] answers) {
        super(context);
        setOrientation(VERTICAL);
        // A null array leaves the layout empty rather than failing.
        if (answers == null) {
            return;
        }
        for (int i = 0; i < answers.length; i++) {
            TextView text = new TextView(context);
            // Numbering starts at 1: answers {"go", "went"} give rows "1. go" and "2. went".
            text.setText((i + 1) + ". " + answers[i]);
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            text.setPadding(0, Util.dip2px(5), 0, Util.dip2px(5));
            addView(text);
        }
    }
}
