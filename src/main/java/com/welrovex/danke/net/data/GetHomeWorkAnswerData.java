/*
 * Requests a homework answer by homeworkId, optionally narrowed to an answerId. The reply is read
 * as HomeWorkAnswerData, which holds the content, status, version, user and modify time, plus tip
 * and question arrays of Course.PageItem.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.jdxkcompoents.bean.Course;

import java.util.HashMap;
import java.util.Map;

/**
 * 獲取作業內容
 */
public class GetHomeWorkAnswerData extends BaseRequestData {
    /**
     * 作业id
     */
    public long homeworkId;
    /**
     * 答案ID
     */
    public long answerId;

    /**
     * @return 返回对象类
     */
    @Override
    public Class<?> getResponseDataClass() {
        return HomeWorkAnswerData.class;
    }

    /**
     * @return 返回字符串格式的参数
     */
    @Override
    public String getStringParams() {
        StringBuilder builder = new StringBuilder();
        builder.append("?");
        builder.append("homeworkId=");
        builder.append(homeworkId);
        // answerId is added only when positive: homeworkId 7 with answerId 0 gives
        // "?homeworkId=7", while answerId 3 gives "?homeworkId=7&answerId=3".
        if (answerId > 0) {
            builder.append("&answerId=" + answerId);
        }
        return builder.toString();
    }

    /**
     * @return 返回后台必须验证类
     */
    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    /**
     * 作业内容数据
     */
    public static class HomeWorkAnswerData extends BaseResponseData {
        public int version;

        public String content;

        public String status;

        public long userId;

        /**
         * tip and question are arrays rather than lists of the page item type from the Course
         * bean.
         */
        public Course.PageItem[] tip;

        public Course.PageItem[] question;

        public long modifyTime;

        public long id;

        public long homeworkId;
    }
}
