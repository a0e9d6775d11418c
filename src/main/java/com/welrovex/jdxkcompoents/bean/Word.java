/*
 * Serializable pair for a linking question; QuestionLinkReportWordListAdapter shows key and value
 * joined by a dash.
 */
package com.welrovex.jdxkcompoents.bean;

import java.io.Serializable;

/**
 * 连线题的一组词：key 与 value 连在一起为对
 */
public class Word implements Serializable {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
