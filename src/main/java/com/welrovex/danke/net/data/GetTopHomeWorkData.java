/*
 * Requests a ranked page of question-and-answer homework for one album and index, read into
 * TopHomeWorkData. Each row pairs the question text with one answer, plus the rank, nick and
 * avatar of whoever gave it.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 问答作业排行
 */

public class GetTopHomeWorkData extends BaseRequestData {
    public long albumId;
    /**
     * Sent even when 0, because all four parameters go into the query unconditionally.
     */
    public int index;
    public int pageSize=10;
    public int pageNo;

    public static class TopHomeWorkData extends BaseResponseData{

        public int count;
        public int pageCount;
        public ArrayList<DataBean> data;

        public static class DataBean {

            public QuestionBean question;
            public AnswerBean answer;
            public int rank;
            public String nick;
            public String avatar;

            public static class QuestionBean {

                public String text;
            }

            public static class AnswerBean {

                public long id;
                public int questionId;
                public long costTime;
                public int score;
                public boolean isCorrect;
                public String answer;
                public String reply;
            }
        }
    }

    @Override
    public Class<?> getResponseDataClass() {
        return TopHomeWorkData.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        // Example: albumId 5, index 2 and pageNo 1, with the default size, give
        // "?albumId=5&index=2&pageNo=1&pageSize=10".
        return "?albumId="+albumId+"&index="+index+"&pageNo="+pageNo+"&pageSize="+pageSize;
    }
}
