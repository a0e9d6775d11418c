/*
 * Recommendation entry for an image, with its pixel size and the lesson, album and target it
 * points to.
 */
package com.welrovex.danke.bean.recommend;

public class ImageItem extends BaseItem{
    public String url;
    public int height;
    public int width;
    public String lessonName;
    public String albumName;
    public long courseId;
    public long targetId;
    public String targetName;
    public String targetType;
}
