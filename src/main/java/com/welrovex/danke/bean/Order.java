/*
 * Plain order record of ids, amount, pay and type codes, timestamps and display data. The int
 * codes are stored raw, with no meaning fixed here.
 */
package com.welrovex.danke.bean;

public class Order {

    public long id;
    public long totalPay;
    public int payState;
    public String tradeCode;
    public int payType;
    public long createTime;
    public long updateTime;
    public long studentId;
    public long teacherId;
    public String name;
    public long itemId;
    public long lastId;
    public int type;
    public int courseCount;
    public String cover;

}
