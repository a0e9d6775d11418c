/*
 * Recommendation entry for a video, holding videoId, preview url, title and bid.
 */
package com.welrovex.danke.bean.recommend;

public class VideoItem extends BaseItem {
    public String videoId;
    public String preview_url;
    public String title;
    public String bid;
}
