/*
 * Plain public-field bean for one piece of a word-selection question's stem; the TYPE_ constants
 * tell text, skippable space and blank apart.
 */
package com.welrovex.jdxkcompoents.bean;

import android.graphics.RectF;

import com.welrovex.jdxkcompoents.constant.BlankState;

/**
 * 选词填空题题干的一个片段：文字（type 0）、行首可略去的空白（type -1）或一个空（type 1）
 */
public class BlankItem {
    public static final int TYPE_SPACE = -1;
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_BLANK = 1;

    /**
     * One of TYPE_SPACE, TYPE_TEXT or TYPE_BLANK; BlankSelectQuestion picks out TYPE_BLANK items
     * by this field.
     */
    public int type;
    /** 文字片段的文字；空里当前填入的答案，未填时为 null */
    public String content;
    /** 空的正确答案 */
    public String rightAnswer;
    /** 填入空的答案 */
    public BlankAnswer answer;
    public BlankState state = BlankState.unselect;
    /** 空在 BlankTextView 里的位置，布局时写入 */
    public RectF rectf;
}
