/*
 * Holds one evaluation as read by XmlResultParser. The scored fields come from the first read_*
 * element in the paper, and path and duration describe the recording.
 */
package com.welrovex.jdxkcompoents.utils.iflytek.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 讯飞语音评测的结果
 */
public class Result implements Serializable {
    /** en / cn */
    public String language;
    /** read_syllable / read_word / read_sentence / read_chapter */
    public String category;
    public String content;
    /**
     * 0 when the attribute is missing or not a number.
     */
    public float total_score;
    public boolean is_rejected;
    public String except_info;
    /**
     * Null, not empty, when the paper held no sentence.
     */
    public ArrayList<Sentence> sentences;
    /** 录音文件 */
    public String path;
    /** 录音时长 */
    public int duration;
}
