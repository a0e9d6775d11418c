/*
 * Carries one home-page list entry as public mutable fields with no logic; object and arg1 are
 * untyped, and only isFirstLoadData starts non-default, as true.
 */
package com.welrovex.danke.bean;

/**
 * 首页数据bean
 */
public class HomePageBean {
    public String title;
    public String subtitle;
    public Object object;
    public String columnType;
    public Object arg1;
    public int itemSize;
    public boolean isLastItem;
    public boolean isFirstItem;

    /**
     * 是否展示更多
     */
    public boolean isShowMore;
    /**
     * 栏目id
     */
    public long categoryId;
    /**
     * 是否是第一次加载数据
     */
    public boolean isFirstLoadData = true;

    /**
     * 自定义的item类型
     */
    public int itemType;

}
