/*
 * Requests one page of VIP points history, and the reply is a list of BookVipPoints.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.BookVipPoints;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.Map;

public class GetBookVipPointsDetailData extends BaseRequestData
{
    public int pageNo;

    public int pageSize;

    @Override
    public String getStringParams()
    {
        // pageNo 2 and pageSize 20 give "?pageNo=2&pageSie=20", because the size is sent under the
        // key pageSie exactly as written.
        return "?pageNo=" + pageNo + "&pageSie=" + pageSize;
    }

    @Override
    public Class<?> getResponseDataClass()
    {
        return BookVipPointsDetailResponse.class;
    }

    @Override
    public Map<String, String> getParams()
    {
        // This returns null instead of an empty map, since the paging values travel in the query
        // suffix.
        return null;
    }

    public static class BookVipPointsDetailResponse extends BaseResponseData
    {
        public ArrayList<BookVipPoints> data;
    }
}
