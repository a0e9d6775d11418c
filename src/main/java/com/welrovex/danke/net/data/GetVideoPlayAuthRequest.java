/*
 * Describes a play-authorization request whose query string takes one of three key shapes, and
 * whose reply carries an auth string and an array of play URLs.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.Map;

public class GetVideoPlayAuthRequest extends BaseRequestData {
    public long albumId;
    public long id;
    public String videoId;

    @Override
    public Map<String, String> getParams() {
        return null;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return GetVideoPlayAuthResponse.class;
    }

    @Override
    public String getStringParams() {
        // Precedence is id first, then albumId, then the bare videoId. For example, id=0,
        // albumId=7 and videoId "v1" give "?albumId=7&videoId=v1". A zero or negative id counts as
        // unset.
        if(id > 0) {
            return "?id=" + id;
        } else if (albumId > 0) {
            return "?albumId=" + albumId +
                    "&videoId=" + videoId;
        } else {
            // With neither numeric id positive, only videoId is sent, and a null videoId becomes
            // the text "null".
            return "?videoId=" + videoId;
        }
    }

    public static class GetVideoPlayAuthResponse extends BaseResponseData {
        public String playAuth;
        public String[] playUrls;
    }
}
