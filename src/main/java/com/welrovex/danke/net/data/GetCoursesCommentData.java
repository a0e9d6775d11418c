/*
 * Requests one page of a course's comments. Page number, page size and course id all go into the
 * query string, and the reply is read with the album-comment response type from
 * GetAlbumCommentData.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 获取课程评论
 */

public class GetCoursesCommentData extends BaseRequestData {
    /**
     * 第几页
     */
    public long pageNo;
    /**
     * 每页条数
     */
    public long pageSize = 10;
    /**
     * 课程Id
     */
    public long courseId;

    @Override
    public Class<?> getResponseDataClass() {
        return GetAlbumCommentData.AlbumCommentData.class;
    }

    @Override
    public String getStringParams() {
        // With pageNo 2, the default pageSize of 10 and course 5, this yields
        // "?pageNo=2&pageSize=10&courseId=5"; pageNo is 0 if never set.
        return "?pageNo=" + pageNo + "&pageSize=" + pageSize + "&courseId=" + courseId;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    /**
     * Response type named by GetCoursesCommentStarData; its list reuses the album comment
     * DataBean.
     */
    public static class CourseStarCommentData extends BaseResponseData {
        public ArrayList<GetAlbumCommentData.AlbumCommentData.DataBean> list;
    }
}
