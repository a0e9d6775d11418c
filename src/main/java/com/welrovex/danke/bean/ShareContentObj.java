/*
 * Plain share payload of public strings: image, lesson and album names, link, title, description
 * and image url.
 */
package com.welrovex.danke.bean;

public class ShareContentObj {
    public String shareImg;
    public String lesson_name;
    public String album_name;
    public String link;
    public String title;
    public String desc;
    public String imgUrl;
}
