/*
 * Serializable public-field row of a spoken-evaluation ranking: nick, avatar, score and the scored
 * voices.
 */
package com.welrovex.jdxkcompoents.bean;

import java.io.Serializable;

/**
 * 口语评测排行榜的一行
 */
public class SpokenRankItemBean implements Serializable {
    public String nick;
    public String avatar;
    public int score;
    public SpokenVoice[] voices;
}
