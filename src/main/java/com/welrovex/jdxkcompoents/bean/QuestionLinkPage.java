/*
 * Serializable page of a linking question, holding the Word pairs to be matched.
 */
package com.welrovex.jdxkcompoents.bean;

import java.io.Serializable;

/**
 * 连线题的一页：若干组要连起来的词
 */
public class QuestionLinkPage implements Serializable {
    private Word[] words;

    public Word[] getWords() {
        return words;
    }

    public void setWords(Word[] words) {
        this.words = words;
    }
}
