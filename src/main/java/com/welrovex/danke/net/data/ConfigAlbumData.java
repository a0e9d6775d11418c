/*
 * JSON request sending an album's settings by id (author, contact, free and total counts, icon
 * fields and price), answered by the base response type.
 */
package com.welrovex.danke.net.data;

import com.welrovex.danke.net.BaseResponseData;

public class ConfigAlbumData extends BaseJsonRequestData {
    public long id;
    public String author;
    public String contact;
    public int freeCount;
    public int totalCount;
    public String iconBackgroundUrl;
    public String iconText;
    public String iconUrl;
    public int price;

    @Override
    public Class<?> getResponseDataClass() {
        return BaseResponseData.class;
    }
}
