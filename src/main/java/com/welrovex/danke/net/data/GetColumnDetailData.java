/*
 * Fetches a column's details by type, where the same string both forms the path suffix and picks
 * which response class decodes the reply. There are four possible reply shapes. They are book
 * items with VIP info, book index data with a search bean and an alert, the home page model, or a
 * generic column with sort keys, an intro, categories and a shape. The other nested classes are
 * Serializable building blocks used by those replies, plus a row model that gathers category and
 * shape data together.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.bean.BookVip;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponseData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetColumnDetailData extends BaseRequestData
{
    public String type;

    @Override
    public Class<?> getResponseDataClass()
    {
        // The checks run in order: "book" in any case, then "book/v3" with exact case only, then
        // the two v3 types in any case. Anything else, null included, falls through to
        // GetColumnDetailResponse, so "BOOK/V3" also gets the generic response.
        if ("book".equalsIgnoreCase(type))
        {
            return GetBookColumnResponse.class;
        }
        else if ("book/v3".equals(type))
        {
            return GetBookIndexResponse.class;
        }
        else if ("v3/teaching".equalsIgnoreCase(type) || "v3/administration".equalsIgnoreCase(type))
        {
            return GetHomePageData.HomePageData.class;
        }
        else
        {
            return GetColumnDetailResponse.class;
        }
    }

    @Override
    public String getStringParams()
    {
        // type becomes a path segment, e.g. "v3/teaching" gives "/v3/teaching", and a null type
        // gives "/null".
        return "/" + type;
    }

    @Override
    public Map<String, String> getParams()
    {
        return new HashMap<>();
    }

    public static class GetColumnDetailResponse extends BaseResponseData
    {
        public String[] sort;
        public ColumnIntro intro;
        public Category[] categories;
        public GetHomePageData.HomePageData.ShapeBean shape;
    }

    public static class Category implements Serializable
    {
        public long id;

        public String title;

        public ArrayList<CategoryItem> items;

        public boolean isShowMore;
    }

    public static class CategoryItem implements Serializable
    {
        public long id;
        public long targetId;
        /**
         * This is a boxed Integer, so price can be null as well as a number.
         */
        public Integer price;
        public String boughtCount;
        public String title;
        public String desc;
        public String cover;
        public String totalSize;
        public String tag;
        public String targetType;
        public String targetName;
        public String subtitle;
    }

    public static class ColumnIntro implements Serializable
    {
        public String toUrl;
        public String title;
        public String backgroundUrl;
    }

    public static class GetBookColumnResponse extends BaseResponseData
    {
        public String feedbackUrl;
        public ArrayList<GetHomePageData.HomePageData.BookBean.BookBeanItem> items;
        public BookVip vip;
    }

    public static class GetBookIndexResponse extends BaseResponseData
    {
        public int totalCount;
        public SearchBean search;
        public BookVip vip;
        public BookAlert alert;
        public String feedbackUrl;
    }

    public static class BookAlert implements Serializable
    {
        public String pic;
        public int days;
    }

    public static class SearchBean implements Serializable
    {
        public String defaultText;
    }

    /**
     * A row model that can hold a category item, a shape item, a title, the columnType and
     * categoryId, and a showMore flag, all in one object.
     */
    public static class CommonColumnDataItem implements Serializable
    {
        public String type;
        public String columnType;
        public CategoryItem categoryItem;
        public String title;
        public GetHomePageData.HomePageData.ShapeBean.ShapeBeanItem shapeBeanItem;
        public long categoryId;
        public boolean showMore;
    }

    public static class BookIndexModuleData implements Serializable
    {
        public String title;
        public String tips;
        public BookVip vip;
        public String feedbackUrl;
        public ArrayList<BookIndexModuleDtaItem> items;
    }

    /**
     * It adds target and cover fields on top of BookBeanItem, and it is the item type inside
     * BookIndexModuleData, which GetBookShapesData also uses.
     */
    public static class BookIndexModuleDtaItem extends GetHomePageData.HomePageData.BookBean.BookBeanItem implements Serializable
    {
        public String targetType;
        public String type;
        public String cover;
        public String targetName;
        public long targetId;
    }
}
