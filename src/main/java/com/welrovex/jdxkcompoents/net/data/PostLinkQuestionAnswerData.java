/*
 * Request with a JSON body whose reply data gives the user's own result, the best result and the
 * whole list. Each entry is a participant with nick, avatar, time in milliseconds and rank. The
 * participant class is also handed to OnQuestionLinkDialogDismissListener as best and mine.
 */
package com.welrovex.jdxkcompoents.net.data;

import com.welrovex.jdxkcompoents.net.BaseJsonRequestData;
import com.welrovex.jdxkcompoents.net.BaseResponseData;

import java.io.Serializable;

/**
 * Sends a link question's time (or asks for its ranking) and gets the ranking back.
 */
public class PostLinkQuestionAnswerData extends BaseJsonRequestData {

    @Override
    public Class<?> getResponseDataClass() {
        return LinkQuestionAnswerResponseData.class;
    }

    public static class LinkQuestionAnswerResponseData extends BaseResponseData {
        public QuestionLinkPartcipant mine;
        public QuestionLinkPartcipant best;
        public QuestionLinkPartcipant[] list;
    }

    public static class QuestionLinkPartcipant implements Serializable {
        public String nick;
        public String avatar;
        /** milliseconds */
        public long duration;
        public int rank;
    }
}
