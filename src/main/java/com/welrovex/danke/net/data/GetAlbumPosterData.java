/*
 * Requests share and poster details for one id by query string, with null map params. The reply
 * holds a share icon, description and title, a link, the item's id, title and author, and an array
 * of preset share URLs.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.Map;

public class GetAlbumPosterData extends BaseRequestData {

    public long id;
    @Override
    public String getStringParams() {
        // For example, id 42 gives ?id=42.
        return "?id="+id;
    }

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return GetAlbumPosterResponse.class;
    }

    public static class GetAlbumPosterResponse extends BaseResponseData {
        public String shareIcon;
        public String shareDesc;
        public String shareTitle;
        public String link;
        public long id;
        public String title;
        public String author;
        public String[] presetShareUrls;
    }
}
