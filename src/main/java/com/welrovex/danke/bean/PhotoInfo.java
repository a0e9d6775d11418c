/*
 * Plain image record of pixel width, height and url, unchecked.
 */
package com.welrovex.danke.bean;

public class PhotoInfo {

    public int w;
    public int h;
    public String url;

}
