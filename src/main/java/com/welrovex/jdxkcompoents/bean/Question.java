/*
 * Multiple-choice question bean: stem, options, correct options, help and feedback as raw
 * JSONArray, a correct-answer bitmask and a layout shape. corrcetAnswer and answer are set
 * separately, and neither setter changes the other.
 */
package com.welrovex.jdxkcompoents.bean;

import org.json.JSONArray;

/**
 * 选择题
 */
public class Question extends BaseQuestion {
    private String question;
    private String[] options;
    private int[] corrcetAnswer;//正确选项
    private JSONArray help;//提示
    private JSONArray correctFeedback;
    private JSONArray errorFeedback;
    private int answer;//正确答案的位掩码
    private String shape;//vertical/horizontal

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String[] getOptions() {
        return options;
    }

    public void setOptions(String[] options) {
        this.options = options;
    }

    /**
     * Returns the stored array itself, so changes made through it reach this question.
     */
    public int[] getCorrcetAnswer() {
        return corrcetAnswer;
    }

    public void setCorrcetAnswer(int[] corrcetAnswer) {
        this.corrcetAnswer = corrcetAnswer;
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

    public int getAnswer() {
        return answer;
    }

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    public String getShape() {
        return shape;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }
}
