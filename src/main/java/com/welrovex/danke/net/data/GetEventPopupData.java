/*
 * Requests the event popup with no query string and a null parameter map. The reply describes one
 * popup: a picture, a title, and a target given by type, name and id. It also has a showed flag
 * kept on the object.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.Map;

/**
 * GetEventPopupData
 * <p>
 */
public class GetEventPopupData extends BaseRequestData {
    /**
     * @return 返回对象类
     */
    @Override
    public Class<?> getResponseDataClass() {
        return GetEventPopupResponse.class;
    }

    /**
     * @return 返回后台必须验证类
     */
    @Override
    public Map<String, String> getParams() {
        return null;
    }

    /**
     * @return 返回字符串格式的参数
     */
    @Override
    public String getStringParams() {
        return "";
    }

    /**
     * 活动弹窗内容数据
     */
    public static class GetEventPopupResponse extends BaseResponseData {
        /**
         * id
         */
        public long id;

        public String pic;

        public String title;

        public String targetType;

        public String targetName;

        public long targetId;

        /**
         * Private with accessor methods, unlike the public fields. Each new instance starts as
         * true until setShowed changes it.
         */
        private boolean showed = true;

        public boolean isShowed() {
            return showed;
        }

        public void setShowed(boolean showed) {
            this.showed = showed;
        }
    }
}
