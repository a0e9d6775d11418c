/*
 * Adapts an array of CheckpointPages to group cards. Each card is a RelativeLayout holding one
 * CompoentLayout that fills it. bindViewData builds that pair on first use and finds the
 * CompoentLayout again as child 0 on reuse. It then hands that layout the page, both listeners,
 * the current flag and the course id through updateViews. The array, listeners and course id are
 * fixed at construction.
 */
package com.welrovex.jdxkcompoents.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.bean.CheckpointPage;
import com.welrovex.jdxkcompoents.compoentview.CompoentLayout;
import com.welrovex.jdxkcompoents.listener.OnQuestionGroupItemFinishListener;
import com.welrovex.jdxkcompoents.widget.CustomScorollView;

/**
 * Card adapter of a question group: one CheckpointPage per card, shown by a CompoentLayout that
 * is the first child of the card.
 */
public class QuestionGroupCardAdapter extends BaseCardScrollAdapter {
    private final Context mContext;
    /**
     * Indexed directly by position; getCount and getItem read it without a null check, so it must
     * not be null.
     */
    private final CheckpointPage[] checkpointPages;
    private final long courseId;
    private final CustomScorollView.OnScrollOutTouchListener onScrollOutTouchListener;
    private final OnQuestionGroupItemFinishListener onQuestionGroupItemFinishListener;

    public QuestionGroupCardAdapter(Context context, CheckpointPage[] checkpointPages, long courseId,
                                    CustomScorollView.OnScrollOutTouchListener onScrollOutTouchListener,
                                    OnQuestionGroupItemFinishListener onQuestionGroupItemFinishListener) {
        this.mContext = context;
        this.checkpointPages = checkpointPages;
        this.courseId = courseId;
        this.onScrollOutTouchListener = onScrollOutTouchListener;
        this.onQuestionGroupItemFinishListener = onQuestionGroupItemFinishListener;
    }

    @Override
    public int getCount() {
        return checkpointPages.length;
    }

    @Override
    public Object getItem(int position) {
        return checkpointPages[position];
    }

    @Override
    public View getEmptyView() {
        // A bare TextView with no text, created fresh on every call.
        return new TextView(mContext);
    }

    @Override
    public View bindViewData(View convertView, int position, boolean isCurrentItem) {
        CompoentLayout compoentLayout;
        if (convertView == null) {
            RelativeLayout card = new RelativeLayout(mContext);
            compoentLayout = new CompoentLayout(mContext);
            // A group card: its page's time limit runs when the card is shown.
            compoentLayout.setQuestionGroup(true);
            card.addView(compoentLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            convertView = card;
        } else {
            // This cast holds only for views this method built, since it relies on a
            // RelativeLayout with the CompoentLayout at index 0.
            compoentLayout = (CompoentLayout) ((RelativeLayout) convertView).getChildAt(0);
        }
        // A position outside the array returns the card without updating it, so it keeps whatever
        // page it showed before; for example, position 5 of 5 pages skips updateViews.
        if (position >= 0 && position < checkpointPages.length) {
            compoentLayout.updateViews(checkpointPages[position], onScrollOutTouchListener,
                    onQuestionGroupItemFinishListener, isCurrentItem, courseId);
        }
        return convertView;
    }
}
