/*
 * Plain push message record of texts, event type, source, logo and a long timestamp.
 */
package com.welrovex.danke.bean;

public class PushBean {
    public String title;
    public String content;
    public String eventType;
    public String source;
    public String logo;
    public long timestamp;
}
