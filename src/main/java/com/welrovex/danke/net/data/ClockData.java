/*
 * JSON request posting text and pictures against a recId and courseId, with only the base response
 * type back. GetAlbumCommentData reuses ClockDataBean as a comment's content.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

import java.io.Serializable;
import java.util.ArrayList;

public class ClockData extends BaseJsonRequestData {

    public long recId;
    public long courseId;
    public ClockDataBean content;

    public static class ClockDataBean {
        public String text;
        public ArrayList<PicturesBean> pictures;

        public static class PicturesBean implements Serializable{
            public String url;
            public int width;
            public int height;
        }
    }

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
