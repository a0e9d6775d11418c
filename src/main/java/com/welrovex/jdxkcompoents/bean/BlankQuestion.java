/*
 * Fill-in-the-blank question bean: the correct answer for each blank, help and right or wrong
 * feedback kept as raw JSONArray, and a shape string. Every getter hands back the stored
 * reference, so editing the returned array changes the question itself.
 */
package com.welrovex.jdxkcompoents.bean;

import org.json.JSONArray;

/**
 * 填空题
 */
public class BlankQuestion extends BaseQuestion {
    private String[] answers;//每个空的正确答案
    /**
     * Help, correctFeedback and errorFeedback stay unparsed JSONArray, so the caller reads them.
     */
    private JSONArray help;
    private JSONArray correctFeedback;
    private JSONArray errorFeedback;
    private String shape;//single/double

    public String[] getAnswers() {
        return answers;
    }

    public void setAnswers(String[] answers) {
        this.answers = answers;
    }

    public JSONArray getHelp() {
        return help;
    }

    public void setHelp(JSONArray help) {
        this.help = help;
    }

    public JSONArray getCorrectFeedback() {
        return correctFeedback;
    }

    public void setCorrectFeedback(JSONArray correctFeedback) {
        this.correctFeedback = correctFeedback;
    }

    public JSONArray getErrorFeedback() {
        return errorFeedback;
    }

    public void setErrorFeedback(JSONArray errorFeedback) {
        this.errorFeedback = errorFeedback;
    }

    public String getShape() {
        return shape;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }
}
