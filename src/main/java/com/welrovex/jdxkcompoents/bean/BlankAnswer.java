/*
 * One choosable answer of a word-selection question: its text and an AnswerState.
 */
package com.welrovex.jdxkcompoents.bean;

import com.welrovex.jdxkcompoents.constant.AnswerState;

/**
 * 选词填空题的一个可选答案
 */
public class BlankAnswer {
    private String content;
    /**
     * Starts as unselect, so a fresh answer needs no explicit state.
     */
    private AnswerState state = AnswerState.unselect;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public AnswerState getState() {
        return state;
    }

    public void setState(AnswerState state) {
        this.state = state;
    }
}
