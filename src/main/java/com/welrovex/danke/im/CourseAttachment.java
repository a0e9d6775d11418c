/*
 * Carries a course-like card (target type and id, title, subtitle and cover) as an IM message
 * attachment. A card is built either from a search result or, on receipt, by the parser calling
 * the int constructor and then fromJson, which reaches parseData. packData goes the other way,
 * producing the data object that the base class wraps for sending.
 */
package com.welrovex.danke.im;

import com.alibaba.fastjson.JSONObject;
import com.welrovex.danke.net.data.DoLiveSearchData;

public class CourseAttachment extends CustomAttachment {
    public CustomCourse course;

    public CourseAttachment(int type) {
        super(type);
    }

    /**
     * item.type is a String here, so super resolves to the name-mapping constructor; for example,
     * "live" gives type 1.
     */
    public CourseAttachment(DoLiveSearchData.SearchItem item) {
        super(item.type);
        course = new CustomCourse();
        if (item.data != null) {
            course.targetId = item.data.id;
            course.title = item.data.title;
            course.subTitle = item.data.desc;
            course.cover = item.data.coverUrl;
        }
        course.targetType = item.type;
    }

    @Override
    protected JSONObject packData() {
        JSONObject data = new JSONObject();
        if (course != null) {
            data.put("targetType", course.targetType);
            data.put("targetId", course.targetId);
            data.put("title", course.title);
            data.put("subTitle", course.subTitle);
            data.put("cover", course.cover);
        }
        return data;
    }

    @Override
    protected void parseData(JSONObject data) {
        // Keys missing from data leave the string fields null and targetId at 0.
        course = new CustomCourse();
        course.targetType = data.getString("targetType");
        course.targetId = data.getLongValue("targetId");
        course.title = data.getString("title");
        course.subTitle = data.getString("subTitle");
        course.cover = data.getString("cover");
    }

    public static class CustomCourse {
        public String targetType;
        public long targetId;
        public String title;
        public String subTitle;
        public String cover;
    }
}
