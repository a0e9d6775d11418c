/*
 * Requests one classwork item, optionally for a given user, and models it. The reply holds a
 * title, tip and question as Course.PageItem arrays, an answer count and list, reminder text, and
 * an itemType with an itemId.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.ClassworkAnswerBean;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.jdxkcompoents.bean.Course;

import java.util.ArrayList;
import java.util.Map;

public class GetClassworkData extends BaseRequestData
{
    public long classworkId;

    /**
     * A value of -1 means no user, and any negative value keeps userId out of the query.
     */
    public long userId = -1L;

    @Override
    public Class<?> getResponseDataClass()
    {
        return ClassworkResponse.class;
    }

    @Override
    public String getStringParams()
    {
        // homeworkId 9 with the default userId gives "?homeworkId=9", while userId 4 gives
        // "?homeworkId=9&userId=4". A userId of 0 is not negative, so it is sent.
        if (userId < 0)
            return "?homeworkId=" + classworkId;
        else
            return "?homeworkId=" + classworkId + "&userId=" + userId;
    }

    @Override
    public Map<String, String> getParams()
    {
        return null;
    }

    public static class ClassworkResponse extends BaseResponseData
    {
        public long id;
        public String title;
        public Course.PageItem[] tip;
        public int answerCount;
        public Course.PageItem[] question;
        public ArrayList<ClassworkAnswerBean> answers;
        public String reminderText;
        public String itemType;
        public long itemId;
    }
}
