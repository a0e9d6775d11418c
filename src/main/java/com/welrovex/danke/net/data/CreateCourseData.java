/*
 * JSON request sending a type and a title. The response describes the resulting item in full,
 * including its list of courses and its configuration. The response and both nested beans
 * implement Serializable.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

import java.io.Serializable;
import java.util.ArrayList;

public class CreateCourseData extends BaseJsonRequestData {
    public String type;
    public String title;

    @Override
    public Class<?> getResponseDataClass() {
        return CreateCourseResponse.class;
    }

    public static class CreateCourseResponse extends BaseResponseData implements Serializable{

        public String type;
        public String title;
        public long id;
        public String detail;
        /**
         * Arrays of preset image URLs. The top and cover fields below each pair a background URL
         * with an image URL and text.
         */
        public String[] presetBackgroundUrls;
        public String[] presetIconUrls;
        public String topBackgroundUrl;
        public String topUrl;
        public String topText;
        public String coverBackgroundUrl;
        public String coverUrl;
        public String coverText;
        public String previewUrl;
        public long startDate;
        public int size;
        public boolean editable;
        public ArrayList<CourseBean> courses;
        public boolean hasOffline;
        public boolean hasModified;
        public boolean hasPublished;
        /**
         * Holds the same settings that ConfigAlbumData sends: counts, icon fields, author, contact
         * and price.
         */
        public CourseConfig config;
        public int price;
    }

    /**
     * CourseBean and CourseConfig must stay Serializable because the response holds them, and Java
     * serialization of the response would fail otherwise.
     */
    public static class CourseBean implements Serializable{
        public long id;
        public long duration;
        public String title;
        public String mediaUrl;
        public String mediaId;
    }

    public static class CourseConfig implements Serializable{
        public int totalCount;
        public int freeCount;
        public String iconBackgroundUrl;
        public String iconText;
        public String iconUrl;
        public String author;
        public String contact;
        public int price;
    }
}
