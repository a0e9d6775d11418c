/*
 * Requests the English home page with no query string and an empty parameter map. The reply,
 * EnglishOnLineData, has its own TopBean header and reuses the ShapeBean, LiveBean and
 * CategoriesBean types from GetHomePageData.HomePageData. Any change to those beans therefore also
 * changes the shape of this reply.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 英语首页数据
 */
public class GetEnglishOnLineData extends BaseRequestData {
    /**
     * @return 返回对象类
     */
    @Override
    public Class<?> getResponseDataClass() {
        return EnglishOnLineData.class;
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
        // An empty string means the request carries no query parameters.
        return "";
    }

    /**
     * 英语首页内容
     */
    public static class EnglishOnLineData extends BaseResponseData {
        /**
         * 头部
         */
        public TopBean top;

        /**
         * Same ShapeBean type as the home page reply, so its title and item fields match
         * HomePageData.shape.
         */
        public GetHomePageData.HomePageData.ShapeBean shape;

        public GetHomePageData.HomePageData.LiveBean live;

        public ArrayList<String> sort;

        /**
         * Each category reuses HomePageData.CategoriesBean, including its nullable Integer price
         * in every item.
         */
        public ArrayList<GetHomePageData.HomePageData.CategoriesBean> categories;

        /**
         * 头部内容Bean
         */
        public static class TopBean extends BaseResponseData {
            /**
             * 标题
             */
            public String title;
            /**
             * list
             */
            public ArrayList<TopBeanItem> items;

            /**
             * 头部内容Item
             */
            public static class TopBeanItem extends BaseResponseData {
                /**
                 * id
                 */
                public long id;
                /**
                 * 封面
                 */
                public String cover;
                /**
                 * 跳转类型
                 */
                public String targetType;
                /**
                 * 跳转目标
                 */
                public long targetId;

                /**
                 * Completes the jump target described by targetType and targetId, alongside the
                 * item's own id and cover.
                 */
                public String targetName;

                public String title;
            }
        }


    }
}
