/*
 * Callback reporting a like toggle on an answer, with its list position and answer id.
 */
package com.welrovex.danke.callback;

public interface AnswerLikeListener {
    void onAnswerLikeSelect(boolean flag, int position, long answerId);
}
