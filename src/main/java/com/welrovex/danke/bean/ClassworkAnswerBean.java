/*
 * Serializable answer to a classwork exercise: submit, correct and modify times, status, author,
 * like data and an optional correction. The nested correction type turns its picture list into
 * PhotoInfo objects or plain URLs for display.
 */
package com.welrovex.danke.bean;

import com.welrovex.danke.net.data.ClockData;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClassworkAnswerBean implements Serializable {
    public long id;
    public long userId;
    public long submitTime;
    public long correctTime;
    public long modifyTime;
    public int  version;
    public boolean isExcellent;
    public ClassworkAnswerCorrection correction;
    public String content;
    public String contentText;
    public String status;
    public String statusText;
    public String nick;
    public String avatar;
    public boolean hasLiked;
    public int likeCount;

    /**
     * Must stay Serializable, because the outer bean holds it as a field and Java serialization
     * covers the whole object graph.
     */
    public static class ClassworkAnswerCorrection implements Serializable{
        public String text;
        public ArrayList<ClockData.ClockDataBean.PicturesBean> pictures;

        /**
         * Builds one PhotoInfo per picture, in list order, copying width, height and url. Returns
         * an empty list, never null, when pictures is null or empty.
         */
        public List<PhotoInfo> getPicturesInfo() {
            List<PhotoInfo> infos = new ArrayList<>();
            if (EmptyUtils.isNotEmpty(pictures)) {
                for (int i = 0; i < pictures.size(); i++) {
                    ClockData.ClockDataBean.PicturesBean bean = pictures.get(i);
                    PhotoInfo photoInfo = new PhotoInfo();
                    photoInfo.w = bean.width;
                    photoInfo.h = bean.height;
                    photoInfo.url = bean.url;
                    infos.add(photoInfo);
                }
            }
            return infos;
        }

        /**
         * Same order as getPicturesInfo but URLs only; returns an empty list when there are no
         * pictures.
         */
        public List<String> getPicUrl() {
            List<String> list = new ArrayList<>();
            if (EmptyUtils.isNotEmpty(pictures)) {
                for (int i = 0; i < pictures.size(); i++) {
                    ClockData.ClockDataBean.PicturesBean bean = pictures.get(i);
                    list.add(bean.url);
                }
            }
            return list;
        }
    }
}
