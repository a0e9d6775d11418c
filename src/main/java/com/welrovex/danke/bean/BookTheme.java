/*
 * Serializable theme response built on BaseResponseData, with an id, start date, background, its
 * BookBean items and an updated flag.
 */
package com.welrovex.danke.bean;

import com.welrovex.danke.net.BaseResponseData;

import java.io.Serializable;
import java.util.ArrayList;

public class BookTheme extends BaseResponseData implements Serializable {
    public long id;
    public long startDate;
    public String backgroundUrl;
    public ArrayList<BookBean> items;
    public boolean hasUpdated;

    /**
     * Stays -1 until a caller sets a position.
     */
    private int defaultShowPosition = -1;//至最新打卡数据

    public int getDefaultShowPosition() {
        return defaultShowPosition;
    }

    public void setDefaultShowPosition(int defaultShowPosition) {
        this.defaultShowPosition = defaultShowPosition;
    }
}
