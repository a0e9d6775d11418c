/*
 * Plain Serializable bean; recordUrl and evaluateResult stay null until set, so a sentence not yet
 * recorded has neither.
 */
package com.welrovex.jdxkcompoents.bean;

import com.welrovex.jdxkcompoents.utils.iflytek.bean.Result;

import java.io.Serializable;

/**
 * 口语评测的一句：原文、提示、示范音频，和学生的录音及评测结果
 */
public class SpokenVoice implements Serializable {
    private String text;
    private String tip;
    private String url;//示范音频
    private String recordUrl;//学生录音
    /**
     * As a non-transient field of a Serializable class, Result must itself be Serializable for a
     * SpokenVoice to serialize.
     */
    private Result evaluateResult;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRecordUrl() {
        return recordUrl;
    }

    public void setRecordUrl(String recordUrl) {
        this.recordUrl = recordUrl;
    }

    public Result getEvaluateResult() {
        return evaluateResult;
    }

    public void setEvaluateResult(Result evaluateResult) {
        this.evaluateResult = evaluateResult;
    }
}
