package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;

import java.util.Map;

/**
 * 获取单个课程具体信息
 */
public class GetVideoContentData extends BaseRequestData {
    public long videoId;
    public int index;


    @Override
    public Class<?> getResponseDataClass() {
        // The response is a single VideoDetail.ListBean, the same type as one entry of
        // GetVideoDetailData.list.
        return GetVideoDetailData.VideoDetail.ListBean.class;
    }

    @Override
    public String getStringParams() {
        // Both values are always sent, index first.
        return "?index=" + index + "&videoId=" + videoId;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }
}
