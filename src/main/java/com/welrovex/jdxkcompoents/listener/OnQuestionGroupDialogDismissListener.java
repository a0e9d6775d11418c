/*
 * Callback when a question group dialog closes, with completion, answers by key and correctness.
 */
package com.welrovex.jdxkcompoents.listener;

import com.welrovex.jdxkcompoents.bean.Course;

import java.util.HashMap;

public interface OnQuestionGroupDialogDismissListener {
    void onDialogDismiss(boolean finished, HashMap<String, Course.Answer> answers, boolean isRight);
}
