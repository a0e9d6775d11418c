/*
 * Styles a card label with fixed padding, colour and background. setFlipCard shows the card's text
 * and installs a click listener that passes this view and the current card to the caller's
 * listener.
 */
package com.welrovex.jdxkcompoents.widget.answertext;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.bean.FlipCard;
import com.welrovex.jdxkcompoents.utils.Util;

/**
 * One card of a flip-card component: its text; a tap hands the card to the listener, which opens
 * the card's pages.
 */
public class FlipCardView extends TextView {

    public interface OnTagClickListener {
        void onTagClick(FlipCardView view, FlipCard flipCard);
    }

    private FlipCard flipCard;

    public FlipCardView(Context context) {
        this(context, (AttributeSet) null);
    }

    public FlipCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        setPadding(Util.dip2px(15), Util.dip2px(8), Util.dip2px(15), Util.dip2px(8));
        setBackgroundResource(R.drawable.bg_blank_select_answer_unselect);
    }

    /**
     * flipCard must not be null, as its content is read at once. Each call replaces the previous
     * click listener.
     */
    public void setFlipCard(FlipCard flipCard, final OnTagClickListener listener) {
        this.flipCard = flipCard;
        setText(flipCard.getContent());
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The field is read at click time, so after a later setFlipCard a tap reports
                    // the newest card.
                    listener.onTagClick(FlipCardView.this, FlipCardView.this.flipCard);
                }
            }
        });
    }
}
