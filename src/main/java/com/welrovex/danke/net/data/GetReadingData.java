/*
 * Requests reading data without any parameters. The response holds a package id, a description
 * made of Course.PageItem pages, and two lists of ReadingItem split into before-start and
 * after-start items. Each ReadingItem is Serializable and keeps its type private behind a getter
 * and a setter.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.jdxkcompoents.bean.Course;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetReadingData extends BaseRequestData {

    @Override
    public Class<?> getResponseDataClass()
    {
        return GetReadingResponseData.class;
    }

    @Override
    public Map<String, String> getParams()
    {
        return new HashMap<String, String>();
    }

    @Override
    public String getStringParams()
    {
        return "";
    }

    public static class GetReadingResponseData extends BaseResponseData {

        public long packageId;

        public Course.PageItem[] desc;

        /**
         * Items before the start, kept apart from the after-start list; one entry may appear in
         * both only if the server sends it twice.
         */
        public ArrayList<ReadingItem> beforeStartItems;
        public ArrayList<ReadingItem> afterStartItems;
    }

    public static class ReadingItem implements Serializable {
        public long id;

        /**
         * Private, so code outside the class reads and writes it only through getType and setType.
         */
        private int type;

        public String title;

        public String author;

        public int price;

        public long startDate;
        public String coverUrl;

        public boolean hasBought;
        public int current;
        public int length;

        public void setType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
