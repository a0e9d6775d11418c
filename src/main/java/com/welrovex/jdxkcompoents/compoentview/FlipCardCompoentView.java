/*
 * Vertical stack of FlipCardViews, one per FlipCard, each sized to wrap its content so its gravity
 * can place it, and bound once in the constructor.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.welrovex.jdxkcompoents.bean.FlipCard;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.answertext.FlipCardView;

import java.util.ArrayList;

/**
 * 翻页组件：一列卡片，按 align（left/center/right）对齐
 */
public class FlipCardCompoentView extends LinearLayout {

    public FlipCardCompoentView(Context context, ArrayList<FlipCard> flipCards,
                                FlipCardView.OnTagClickListener onTagClickListener, String align) {
        super(context);
        setOrientation(VERTICAL);
        // Any align other than "right" or "center", null included, gives LEFT; calling equals on
        // the literal means a null align does not throw.
        int gravity = "right".equals(align) ? Gravity.RIGHT : "center".equals(align) ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT;
        for (FlipCard flipCard : flipCards) {
            FlipCardView cardView = new FlipCardView(context);
            cardView.setFlipCard(flipCard, onTagClickListener);
            // Wrap-content width leaves room in the row, so the gravity set next can move the card
            // left, centre or right.
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = gravity;
            // Every card gets the 10dp top margin, the first one too.
            params.topMargin = Util.dip2px(10);
            addView(cardView, params);
        }
    }
}
