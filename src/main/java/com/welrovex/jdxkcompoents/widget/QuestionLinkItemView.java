/*
 * Shows one word of a link question as a centred 16 sp label. Its look is chosen from two flags by
 * updateState, which every setter calls. The constructor also calls it, so the view is coloured
 * before any state is set.
 */
package com.welrovex.jdxkcompoents.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One cell of a link question: its word, picked or not, and finished once linked to its pair.
 */
public class QuestionLinkItemView extends TextView {
    /**
     * Kept apart from the displayed text so getContent returns exactly what was set.
     */
    private String content;
    private boolean select;
    private boolean finished;

    public QuestionLinkItemView(Context context) {
        this(context, null);
    }

    public QuestionLinkItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        updateState();
    }

    public void setContent(String content) {
        this.content = content;
        setText(content);
    }

    public String getContent() {
        return content;
    }

    public void setSelect(boolean select) {
        this.select = select;
        updateState();
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
        updateState();
    }

    /** A linked cell takes no more taps. */
    public boolean isClickAble() {
        return !finished;
    }

    private void updateState() {
        // finished is checked first, so a finished cell looks finished even if it is still marked
        // selected.
        if (finished) {
            setBackgroundColor(Color.parseColor("#F0F0F0"));
            setTextColor(Color.parseColor("#BBBBBB"));
        } else if (select) {
            setBackgroundColor(Color.parseColor("#F5A623"));
            setTextColor(Color.WHITE);
        } else {
            setBackgroundColor(Color.WHITE);
            setTextColor(Color.parseColor("#333333"));
        }
    }
}
