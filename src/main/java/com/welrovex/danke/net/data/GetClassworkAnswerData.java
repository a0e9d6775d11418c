/*
 * Requests one page of answers to a piece of classwork. The reply carries a total count, a page
 * count and a list of ClassworkAnswerBean.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.ClassworkAnswerBean;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

public class GetClassworkAnswerData extends BaseRequestData
{
    public long classworkId;

    public int pageNo;
    public int pageSize;

    @Override
    public Class<?> getResponseDataClass()
    {
        return GetClassworkAnswersResponse.class;
    }

    @Override
    public String getStringParams()
    {
        // classworkId goes out under the key homeworkId, so id 9 with pageNo 1 and pageSize 20
        // gives "?homeworkId=9&pageNo=1&pageSize=20".
        return "?homeworkId=" + classworkId + "&pageNo=" + pageNo + "&pageSize=" + pageSize;
    }

    @Override
    public Map<String, String> getParams()
    {
        return null;
    }

    public static class GetClassworkAnswersResponse extends BaseResponseData
    {
        public int count;
        public int pageCount;
        public ArrayList<ClassworkAnswerBean> data;
    }
}
