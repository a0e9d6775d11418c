/*
 * Plain record of one points gain: time, amount and title, with no behavior.
 */
package com.welrovex.danke.bean;

public class BookVipPoints {
    public long    createTime; // 获取时间
    public int     points;     // 增加点数
    public String  title;
}
