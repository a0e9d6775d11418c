/*
 * Lays out a flow of tappable answer chips, one AnswerTextItemView per BlankAnswer, and keeps
 * mAnswers in the same order as the child views. Each chip carries its BlankAnswer as its view
 * tag, which is how clicks, lookups, removal and restyling find it again. Taps and long taps go to
 * the OnTagClickListener together with the blank view, component view and text size given through
 * the setters, unless setFinished(true) has been called. Callers change an answer's state
 * themselves and then call notifyDateChanged to restyle its chip.
 */
package com.welrovex.jdxkcompoents.widget.answertext;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.bean.BlankAnswer;
import com.welrovex.jdxkcompoents.compoentview.BaseBlankSelectCompoentView;
import com.welrovex.jdxkcompoents.constant.AnswerState;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.BlankTextView;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

public class AnswerTextView extends FlowLayout {

    private OnTagClickListener mOnTagClickListener;
    /**
     * Answers in insertion order, matching the children added by inflateTagView; getTags hands out
     * this live list, not a copy.
     */
    private final List<BlankAnswer> mAnswers = new ArrayList<BlankAnswer>();
    private int minWidth;
    private BlankTextView mBlankTextView;
    private BaseBlankSelectCompoentView blankSelectCompoentView;
    /**
     * Text size in pixels; zero or less means the blank_select_text_size dimension is used
     * instead.
     */
    private int textSize;
    /**
     * While true, chip clicks and long clicks reach no listener.
     */
    private boolean finished = false;

    public AnswerTextView(Context context) {
        super(context);
        init();
    }

    public AnswerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnswerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        minWidth = Util.dip2px(25);
    }

    /**
     * Builds one chip, tags it with its answer and appends it as the last child; every new chip
     * starts in the unselected style with white text.
     */
    private void inflateTagView(BlankAnswer tag, boolean locked) {
        AnswerTextItemView tagView = new AnswerTextItemView(getContext());
        tagView.setBackgroundColor(getResources().getColor(R.color.selected));
        tagView.setText(tag.getContent());
        tagView.setTag(tag);
        if (textSize > 0) {
            tagView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        } else {
            tagView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.blank_select_text_size));
        }
        Util.dip2px(5);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            tagView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
        } else {
            tagView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
        }
        tagView.setTextColor(Color.WHITE);
        // The analytics tracking call runs on every click, even when finished is set or no
        // listener is registered.
        tagView.setOnClickListener(new OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                if (view instanceof AnswerTextItemView) {
                    if (!finished) {
                        BlankAnswer answerTag = (BlankAnswer) view.getTag();
                        if (mOnTagClickListener != null) {
                            mOnTagClickListener.onTagClick(blankSelectCompoentView,mBlankTextView, AnswerTextView.this, (AnswerTextItemView) view, answerTag, textSize);
                        }
                    }
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        // Returns true only when a listener received the long press; otherwise false leaves it
        // unhandled, so the normal click can still fire on release.
        tagView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                if (view instanceof AnswerTextItemView) {
                    if (!finished) {
                        BlankAnswer answerTag = (BlankAnswer) view.getTag();
                        if (mOnTagClickListener != null) {
                            mOnTagClickListener.onTagLongClick(blankSelectCompoentView, mBlankTextView, AnswerTextView.this, (AnswerTextItemView) view, answerTag, textSize);
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        // Zero margins here; the spacing between chips comes from the 10dp margins inside each
        // AnswerTextItemView.
        FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = 0;
        lp.topMargin = 0;
        tagView.setLayoutParams(lp);
        addView(tagView, lp);
    }

    /**
     * 添加选项
     *
     * @param answerTag
     */
    public void addTag(BlankAnswer answerTag) {
        addTag(answerTag,false);
    }
    /**
     * No duplicate check: adding the same answer twice yields two chips and two list entries.
     */
    public void addTag(BlankAnswer answerTag,boolean locked) {
        mAnswers.add(answerTag);
        inflateTagView(answerTag,locked);
    }

    /**
     * 添加选项
     *
     * @param answerTags
     */
    public void addTags(List<BlankAnswer> answerTags) {
        addTags(answerTags,false);
    }


    /**
     * 添加选项
     *
     * @param answerTags
     */
    public void addTags(List<BlankAnswer> answerTags, boolean locked) {
        for (int i = 0; i < answerTags.size(); i++) {
            addTag(answerTags.get(i),locked);
        }
    }

    /**
     * 获取所有选项
     *
     * @return
     */
    public List<BlankAnswer> getTags() {
        return mAnswers;
    }

    /**
     * 根据item获取对应的view
     *
     * @param option
     * @return
     */
    public View getViewByTag(BlankAnswer option) {
        return findViewWithTag(option);
    }

    /**
     * 删除某个选项
     *
     * @param option
     */
    public void removeTag(BlankAnswer option) {
        // List.remove drops only the first equal entry, and findViewWithTag matches tags by
        // equals, so with duplicates one entry and the first matching chip are removed.
        mAnswers.remove(option);
        removeView(getViewByTag(option));
    }

    /**
     * 完全覆盖当前的
     *
     * @param answerTags
     */
    public void setTags(List<? extends BlankAnswer> answerTags) {
        setTags(answerTags,false);
    }

    public void setTags(List<? extends BlankAnswer> answerTags, boolean locked) {
        // Both the children and the list are cleared before re-adding, so they stay in step; an
        // empty list leaves the layout empty.
        removeAllViews();
        mAnswers.clear();
        for (int i = 0; i < answerTags.size(); i++) {
            addTag(answerTags.get(i),locked);
        }
    }

    /**
     * 修改后通知 更新其显示
     *
     * @param tag
     */
    public void notifyDateChanged(BlankAnswer tag) {
        // The answer must already have a chip in this layout, because the looked-up view is used
        // below without a null check.
        AnswerTextItemView view = (AnswerTextItemView) getViewByTag(tag);
        // Both selected and animing show the selected style with #EEEEEE text; every other state
        // goes back to the unselected style with white text.
        if (tag.getState() == AnswerState.selected || tag.getState() == AnswerState.animing) {
            view.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_selected));
            view.setTextColor(Color.parseColor("#EEEEEE"));
        } else {
            view.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_blank_select_answer_unselect));
            view.setTextColor(Color.WHITE);
        }
        // A new background drawable can bring different padding and so a different chip size,
        // hence the layout pass before the redraw.
        requestLayout();
        postInvalidate();
    }


    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }


    /**
     * Receives the component view and blank view as last set (either may be null), this layout,
     * the tapped chip, its answer and the current textSize, which is zero if it was never set.
     */
    public interface OnTagClickListener {
        void onTagClick(BaseBlankSelectCompoentView compoentView,BlankTextView textView, AnswerTextView answerTextView, AnswerTextItemView view, BlankAnswer blankAnswer, int textSize);

        void onTagLongClick(BaseBlankSelectCompoentView compoentView,BlankTextView textView, AnswerTextView answerTextView, AnswerTextItemView view, BlankAnswer blankAnswer, int textSize);
    }

    public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
        mOnTagClickListener = onTagClickListener;
    }

    public void setmBlankTextView(BlankTextView mBlankTextView) {
        this.mBlankTextView = mBlankTextView;
    }

    public BlankTextView getmBlankTextView() {
        return mBlankTextView;
    }

    public void setBlankSelectCompoentView(BaseBlankSelectCompoentView blankSelectCompoentView) {
        this.blankSelectCompoentView = blankSelectCompoentView;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * Only gates the listener calls; chips stay clickable and still report clicks to analytics.
     */
    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
