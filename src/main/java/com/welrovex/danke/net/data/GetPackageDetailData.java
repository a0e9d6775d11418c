/*
 * Fetches one package by packageId. The response reuses the detail types for albums, videos and
 * lives from other request classes. A package therefore carries full album, video and live details
 * alongside its own price, coupon and purchase fields.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetPackageDetailData extends BaseRequestData {

    public long packageId;

    @Override
    public Class<?> getResponseDataClass()
    {
        return PackageDetailResponse.class;
    }

    @Override
    public String getStringParams()
    {
        // packageId 3 gives "?packageId=3".
        return "?packageId=" + packageId;
    }

    @Override
    public Map<String, String> getParams()
    {
        return new HashMap<String, String>();
    }

    public static class PackageDetailResponse extends BaseResponseData {
        public long id;
        public String title;
        public String desc;
        public ArrayList<GetAlbumDetailData.AlbumDetailResponse> albums;
        public ArrayList<GetVideoDetailData.VideoDetail> videos;
        /**
         * Each live entry is a full LiveDetail, with the same fields as a single live detail
         * request returns.
         */
        public ArrayList<GetLiveDetailData.LiveDetail> lives;

        public int couponCount;
        public int originalPrice;
        public int price;

        public int shareDiscount;
        public boolean isOffline;
        public int boughtCount;
        public boolean hasBought;
    }
}
