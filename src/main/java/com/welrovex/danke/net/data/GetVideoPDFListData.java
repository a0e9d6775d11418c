/*
 * Describes a request keyed by one video id, sent only in the query string, with an empty
 * parameter map.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;

import java.util.HashMap;
import java.util.Map;

public class GetVideoPDFListData extends BaseRequestData {
    public long videoId;

    @Override
    public Map<String, String> getParams() {
        return new HashMap();
    }

    @Override
    public String getStringParams() {
        return "?videoId="+videoId;
    }

    @Override
    public Class<?> getResponseDataClass() {
        // The reply shares its model with the album PDF list request in GetAlbumPDFListData.
        return GetAlbumPDFListData.GetAlbumPDFListMode.class;
    }
}
