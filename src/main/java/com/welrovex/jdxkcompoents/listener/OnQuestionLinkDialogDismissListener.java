/*
 * Callback when a link question dialog closes: whether the user answered, the answer, a finished
 * flag, and the best participant result and the user's own.
 */
package com.welrovex.jdxkcompoents.listener;

import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.net.data.PostLinkQuestionAnswerData;

public interface OnQuestionLinkDialogDismissListener {
    void onDialogDismiss(boolean answered, Course.Answer answer, boolean finishedFlag,
                         PostLinkQuestionAnswerData.QuestionLinkPartcipant best,
                         PostLinkQuestionAnswerData.QuestionLinkPartcipant mine);
}
