/*
 * Requests the new events module data with no query string and an empty parameter map. The reply
 * nests three levels. modules is a list of ModulesBean, each pairing a type string with a
 * DataBean. Each DataBean holds a title and a list of EventDataBean items carrying a cover, title,
 * type, and a target type, name and id.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 新活动模块数据
 */
public class GetEventsData extends BaseRequestData {
    /**
     * @return 返回对象类
     */
    @Override
    public Class<?> getResponseDataClass() {
        return GetEventsResponseData.class;
    }

    /**
     * @return 返回后台必须验证类
     */
    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    /**
     * @return 返回字符串格式的参数
     */
    @Override
    public String getStringParams() {
        return "";
    }

    /**
     * 事件类型内容数据
     */
    public static class GetEventsResponseData extends BaseResponseData {
        /**
         * 交互模块列表
         */
        public ArrayList<ModulesBean> modules;

        /**
         * 交互模块数据结构
         */
        public static class ModulesBean {
            /**
             * 交互数据
             */
            public DataBean data;
            /**
             * 模块类型
             */
            public String type;

            /**
             * 交互模块数据结构
             */
            public static class DataBean {
                /**
                 * Left null when nothing assigns it, so code that iterates the items needs a null
                 * check first.
                 */
                public ArrayList<EventDataBean> items;

                public String title;

                /**
                 * 具体事件数据
                 */
                public static class EventDataBean {
                    public String title;

                    public String type;

                    public String cover;

                    public String targetType;

                    public String targetName;

                    /**
                     * targetId is a long, while targetType and targetName are strings; together
                     * they describe one item's target.
                     */
                    public long targetId;
                }
            }
        }


    }
}
