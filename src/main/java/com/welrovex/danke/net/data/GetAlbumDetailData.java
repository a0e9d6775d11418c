/*
 * Requests one album's detail by albumId, using only the query string and an empty params map, and
 * names AlbumDetailResponse as the reply. The response mixes public fields with private ones
 * behind getters and setters. It reuses GetSeriesData.Package for bestPackage and Course.PageItem
 * for items. Catalogs describes sections with a title, a start date, and completed and total
 * counts.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.jdxkcompoents.bean.Course;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

//获取专辑详情
public class GetAlbumDetailData extends BaseRequestData {

    public long albumId;

    @Override
    public Class<?> getResponseDataClass() {
        return AlbumDetailResponse.class;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public String getStringParams() {
        // For example, albumId 12 gives ?albumId=12.
        return "?albumId=" + albumId;
    }

    public static class AlbumDetailResponse extends BaseResponseData {
        /**
         * Private, unlike most fields here, and reached only through getPackageId and
         * setPackageId.
         */
        private long packageId;
        public long id;
        public String name;
        public String title;
        public String subtitle;
        public String desc;
        public String author;

        public boolean isSellout;
        public boolean hasStarted;
        public boolean isOffline;
        public boolean hasBought;
        public boolean specialPriceCountdown;
        public int originalPrice;
        public int price;
        public int boughtCount;
        public int couponCount;
        public long specialPriceEndTime;
        public String specialPriceDesc;
        public String topUrl;
        public String coverUrl;
        public String shareTitle;
        public String shareDesc;
        public int shareDiscount;
        public String serviceGroupURL;
        public int length;
        public String[] tags;
        public Catalogs[] catalogs;

        public long authorId;
        public GetSeriesData.Package bestPackage;
        /**
         * A boxed Boolean, so it starts as null rather than false, unlike the primitive flags
         * above; callers must check for null before unboxing.
         */
        public Boolean hasExpired;
        public long startDate;
        public String type;
        public Course.PageItem[] items;
        public boolean showTimetable;
        public int index;
        public int freeCourseCount;
        public String[] freeCourseIds;
        /**
         * position and total have no public field, only the accessors below, and nothing in this
         * class sets them on its own; both stay 0 until a setter runs.
         */
        private int position;
        private int total;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public long getPackageId() {
            return packageId;
        }

        public void setPackageId(long packageId) {
            this.packageId = packageId;
        }
    }

    public static class Catalogs implements Serializable {
        public String title;
        public long startDate;
        public int completedCount;
        public int totalCount;
    }
}
