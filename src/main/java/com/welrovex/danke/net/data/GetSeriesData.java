/*
 * Fetches one series by seriesId and returns its pages, description, cover, share texts and
 * packages. Each Package is Serializable and holds its pricing, album names, full album details,
 * and purchase and offline flags. Its page items are private and reached through a getter and a
 * setter.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.jdxkcompoents.bean.Course;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class GetSeriesData extends BaseRequestData {

    public long seriesId;

    @Override
    public Class<?> getResponseDataClass() {
        return SeriesDetialResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<String, String>();
    }

    @Override
    public String getStringParams() {
        // seriesId 2 gives "?seriesId=2".
        return "?seriesId=" + seriesId;
    }

    public static class SeriesDetialResponse extends BaseResponseData {
        public long id;
        public String title;

        public Course.PageItem[] items;

        public String desc;
        public String coverUrl;
        /**
         * Packages on offer in this series, each with its own price and purchase state.
         */
        public Package[] packages;


        public String shareTitle;
        public String shareDesc;
    }

    public static class Package implements Serializable {

        public long id;
        public int originalPrice;
        public int price;
        public String title;
        public String desc;

        /**
         * Private, so outside code reaches it only through getItems and setItems. The getter
         * returns the array itself, so changes made through it alter the stored items.
         */
        private Course.PageItem[] items;
        public String[] albumNames;
        /**
         * Kept as a separate array from albumNames, and nothing here forces the two to have the
         * same length.
         */
        public GetAlbumDetailData.AlbumDetailResponse[] albums;

        public int couponCount;

        public boolean hasBought;

        public boolean isOffline;
        public boolean isSellout;

        public int shareDiscount;

        public Course.PageItem[] getItems() {
            return items;
        }

        public void setItems(Course.PageItem[] items) {
            this.items = items;
        }
    }

}
