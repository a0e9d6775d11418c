/*
 * Plain image attachment record of pixel width and height, url, name and md5, all public and
 * unchecked.
 */
package com.welrovex.danke.bean;

public class ImageAttach {
    public int w;
    public int h;
    public String url;
    public String name;
    public String md5;
}
