/*
 * Word-selection question bean; setBlankItems keeps the full stem pieces and rebuilds
 * questionBlankItems from each list it is given, so the blank-only list matches the last stem set.
 */
package com.welrovex.jdxkcompoents.bean;

import java.util.ArrayList;

/**
 * 选词填空题：题干切成的片段（文字与空）和可选的答案
 */
public class BlankSelectQuestion extends BaseQuestion {
    private ArrayList<BlankAnswer> blankAnswers;
    private ArrayList<BlankItem> blankItems;
    /**
     * Starts empty, so getQuestionBlankItems never returns null, even before setBlankItems or
     * after it is given null.
     */
    private ArrayList<BlankItem> questionBlankItems = new ArrayList<>();
    private int fontSize;//px

    public ArrayList<BlankAnswer> getBlankAnswers() {
        return blankAnswers;
    }

    public void setBlankAnswers(ArrayList<BlankAnswer> blankAnswers) {
        this.blankAnswers = blankAnswers;
    }

    /** 题干的全部片段 */
    public ArrayList<BlankItem> getBlankItems() {
        return blankItems;
    }

    public void setBlankItems(ArrayList<BlankItem> blankItems) {
        this.blankItems = blankItems;
        questionBlankItems = new ArrayList<>();
        if (blankItems != null) {
            for (BlankItem item : blankItems) {
                // Null entries and non-blank pieces are skipped; items [text, blank, space, blank]
                // give a two-item list holding the same BlankItem objects, so a state change shows
                // through both lists.
                if (item != null && item.type == BlankItem.TYPE_BLANK) {
                    questionBlankItems.add(item);
                }
            }
        }
    }

    /** 只含空的片段，按题干中的顺序 */
    public ArrayList<BlankItem> getQuestionBlankItems() {
        return questionBlankItems;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }
}
