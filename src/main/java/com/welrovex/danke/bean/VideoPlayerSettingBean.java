/*
 * Public player options; showShare starts true, the other flags false and the strings null.
 */
package com.welrovex.danke.bean;

public class VideoPlayerSettingBean {
    public boolean showShare = true;
    public boolean isTouchWiget;
    public boolean isTouchWigetFull;
    public String url;
    public String cover;
    public boolean haveAudioFile;


}
