/*
 * Serializable base of the question beans; it carries only the numeric questionId, which is 0
 * until set.
 */
package com.welrovex.jdxkcompoents.bean;

import java.io.Serializable;

/**
 * 题目基类
 */
public class BaseQuestion implements Serializable {
    private long questionId;

    public long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }
}
