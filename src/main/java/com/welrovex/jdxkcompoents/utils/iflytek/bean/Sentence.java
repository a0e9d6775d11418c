/*
 * One sentence of the result: its text, start and end positions, score, and the words read inside
 * it.
 */
package com.welrovex.jdxkcompoents.utils.iflytek.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 评测结果中的一句
 */
public class Sentence implements Serializable {
    public String content;
    public int beg_pos;
    public int end_pos;
    public float total_score;
    /**
     * Created empty by the parser for every sentence, so it is never null there.
     */
    public ArrayList<Word> words;
}
