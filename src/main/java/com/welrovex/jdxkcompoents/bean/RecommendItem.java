/*
 * Carries one recommendation as a type string plus its content. The constants give the type
 * strings this class defines, such as audio, composing, image, link, text and video.
 */
package com.welrovex.jdxkcompoents.bean;

import java.io.Serializable;

/**
 * 推荐项
 */
public class RecommendItem implements Serializable{

    public static final String AUDIO="advanced_audio";//音频
    public static final String COMPOSING="composing";
    public static final String IMAGE="image";//图片
    public static final String LEARNING="free_learning";
    public static final String LINK="img_link";//图片链接
    public static final String TEXT="text";//文本
    public static final String VIDEO="advanced_video";//视频

    public String type;
    public String content;
}
