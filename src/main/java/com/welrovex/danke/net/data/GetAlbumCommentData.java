/*
 * Requests one page of an album's comments by query string and names AlbumCommentData as the
 * reply: a list of DataBean entries plus count and pageCount. Each DataBean keeps its text and
 * pictures in a ClockData.ClockDataBean. Its helper methods reshape those pictures into PhotoInfo
 * objects, plain URLs, or URLs tagged with their size.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.PhotoInfo;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//获取专辑评论 comment
public class GetAlbumCommentData extends BaseRequestData {

    public long pageNo;
    public long pageSize;
    public long albumId;
    public long index;

    public GetAlbumCommentData() {
        // Pages default to 10 entries; pageNo, albumId and index stay 0 until set.
        pageSize = 10;
    }

    @Override
    public Class<?> getResponseDataClass() {
        return AlbumCommentData.class;
    }

    @Override
    public String getStringParams() {
        // With the defaults and albumId 8, this gives ?pageNo=0&pageSize=10&albumId=8&index=0.
        return "?pageNo=" + pageNo + "&pageSize=" + pageSize + "&albumId=" + albumId + "&index=" + index;
    }

    @Override
    public Map<String, String> getParams() {
        // Returns a new empty map rather than null.
        return new HashMap<String, String>();
    }

    public static class AlbumCommentData extends BaseResponseData {
        public ArrayList<DataBean> data;
        public int count;
        public int pageCount;

        public static class DataBean {
            public ClockData.ClockDataBean content;
            public String nick;
            public String avatar;
            public String reply;
            public long id;
            public long courseId;
            public long createTime;
            public int likeCount;
            public boolean isEditable;
            public boolean hasLiked;
            public boolean isStar;

            /**
             * content must be set; its text is returned as is and may be null.
             */
            public String getContent() {
                return content.text;
            }

            /**
             * Copies the width, height and url of each picture, in order, into a new PhotoInfo.
             * content must not be null. When EmptyUtils.isNotEmpty rejects the list, the result is
             * an empty list, never null.
             */
            public List<PhotoInfo> getPicturesInfo(){
                List<PhotoInfo> photoInfos=new ArrayList<>();
                ArrayList<ClockData.ClockDataBean.PicturesBean> pictures=content.pictures;
                if (EmptyUtils.isNotEmpty(pictures)) {
                    for (int i=0;i<pictures.size();i++){
                        ClockData.ClockDataBean.PicturesBean picturesBean=pictures.get(i);
                        PhotoInfo photoInfo=new PhotoInfo();
                        photoInfo.w=picturesBean.width;
                        photoInfo.h=picturesBean.height;
                        photoInfo.url=picturesBean.url;
                        photoInfos.add(photoInfo);
                    }
                }
                return photoInfos;
            }

            /**
             * Same walk as getPicturesInfo, but keeps only each url.
             */
            public List<String> getPicUrl() {
                List<String> picUrl = new ArrayList<>();
                ArrayList<ClockData.ClockDataBean.PicturesBean> pictures = content.pictures;
                if (EmptyUtils.isNotEmpty(pictures)) {
                    for (int i = 0; i < pictures.size(); i++) {
                        picUrl.add(pictures.get(i).url);
                    }
                }
                return picUrl;
            }

            public List<String> getFormatPicUrl() {
                List<String> formatPicUrl = new ArrayList<>();
                ArrayList<ClockData.ClockDataBean.PicturesBean> pictures = content.pictures;
                if (EmptyUtils.isNotEmpty(pictures)) {
                    for (int i = 0; i < pictures.size(); i++) {
                        ClockData.ClockDataBean.PicturesBean pictureBean = pictures.get(i);
                        // Appends the size after a question mark, so url a.jpg at 300 by 200 gives
                        // a.jpg?300x200.
                        formatPicUrl.add(pictureBean.url + "?" + pictureBean.width + "x" + pictureBean.height);
                    }
                }
                return formatPicUrl;
            }

        }
    }
}
