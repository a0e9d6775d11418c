/*
 * Single callback with the id of a finished question.
 */
package com.welrovex.jdxkcompoents.listener;

public interface OnQuestionGroupItemFinishListener {
    void onQuestionFinish(long qId);
}
