/*
 * Plain record of one withdrawal: ids, amounts, time, status, payout target and number, and any
 * failure reason.
 */
package com.welrovex.danke.bean;

public class CashOutBean {
    public long    id;
    public long    orderId;
    public int     payment;
    public int     tax;
    public int     withdraw;
    public long    createTime;
    public String  status;
    public String  paymentTo;
    public String  paymentNo;
    public String  failedReason;
}
