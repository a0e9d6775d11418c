/*
 * Requests an album's content by albumId and index through the query string, with an empty params
 * map. AlbumContentData carries album fields and a list of CoursesBean entries with finished and
 * locked flags. Its starComments reuse the comment DataBean from GetAlbumCommentData.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//获取目录返回
public class GetAlbumContentData extends BaseRequestData {

    public long albumId;
    public int index;

    @Override
    public Class<?> getResponseDataClass() {
        return AlbumContentData.class;
    }

    @Override
    public String getStringParams() {
        // For example, albumId 3 with the default index 0 gives ?albumId=3&index=0.
        return "?albumId=" + albumId + "&index=" + index;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<String, String>();
    }

    public static class AlbumContentData extends BaseResponseData {
        public long id;
        public String title;
        public String thumbUrl;
        public String coverType;
        public String coverUrl;
        public long startDate;
        public int length;
        public int index;
        public String showList;
        public String serviceGroupURL;
        public ArrayList<CoursesBean> courses;
        public ArrayList<GetAlbumCommentData.AlbumCommentData.DataBean> starComments;

        /**
         * CoursesBean extends BaseResponseData, so each entry also carries whatever fields the
         * base defines.
         */
        public static class CoursesBean extends BaseResponseData {
            public String title;
            public long id;
            public boolean hasFinished;
            public boolean isLocked;
        }
    }
}
