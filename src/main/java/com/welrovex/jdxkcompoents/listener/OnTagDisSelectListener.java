/*
 * Callback when an answer tag is deselected. It carries the blank-select view, the answer view,
 * the blank view, the answer, a rectangle, a text size and the isRightRemove flag.
 */
package com.welrovex.jdxkcompoents.listener;

import android.graphics.RectF;

import com.welrovex.jdxkcompoents.bean.BlankAnswer;
import com.welrovex.jdxkcompoents.compoentview.BaseBlankSelectCompoentView;
import com.welrovex.jdxkcompoents.widget.BlankTextView;
import com.welrovex.jdxkcompoents.widget.answertext.AnswerTextView;

public interface OnTagDisSelectListener {
    void onDisSelect(BaseBlankSelectCompoentView blankSelectCompoentView, AnswerTextView answerTextView,
                     BlankTextView blankTextView, BlankAnswer answer, RectF rectF, int textsize,
                     boolean isRightRemove);
}
