/*
 * One word of a sentence with its positions, its score and the dp_message code read from the XML.
 */
package com.welrovex.jdxkcompoents.utils.iflytek.bean;

import java.io.Serializable;

/**
 * 评测结果中的一个词
 */
public class Word implements Serializable {
    public String content;
    public int beg_pos;
    public int end_pos;
    /**
     * 0 when the attribute is missing or unreadable.
     */
    public float total_score;
    /** 0 正常，16 漏读，32 增读，64 回读，128 替换 */
    public int dp_message;
}
