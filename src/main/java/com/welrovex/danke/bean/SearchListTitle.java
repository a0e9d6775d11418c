/*
 * Header row for a search result list, kept in private fields behind plain getters and setters
 * with no checks.
 */
package com.welrovex.danke.bean;

public class SearchListTitle {
    private String title;
    private int type;
    private boolean isShowMore;
    private String searchType;//搜索类型

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The boolean field isShowMore is reached through setShowMore and isShowMore, so
     * accessor-based tools see a property named showMore.
     */
    public void setShowMore(boolean showMore) {
        isShowMore = showMore;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public boolean isShowMore() {
        return isShowMore;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }
}
