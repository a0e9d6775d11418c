/*
 * Serializable page of a question group holding page items, a time limit and two answer maps keyed
 * by the question id as a string; putAnswer writes the same answer into both.
 */
package com.welrovex.jdxkcompoents.bean;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 题组（闯关）的一页：页面组件、限时和这一页的答案
 */
public class CheckpointPage implements Serializable {
    public long id;
    public Course.PageItem[] items;
    /** 限时（秒），0 为不限时 */
    public long duration;
    private boolean finished;
    /** 这一页全部的答案，按题目 id */
    private HashMap<String, Course.Answer> answers = new HashMap<>();
    /** 本次作答的答案，按题目 id */
    private HashMap<String, Course.Answer> myAnswers = new HashMap<>();

    public HashMap<String, Course.Answer> getAnswers() {
        return answers;
    }

    public HashMap<String, Course.Answer> getMyAnswers() {
        return myAnswers;
    }

    public void putAnswer(long questionId, Course.Answer answer) {
        // Ids are turned into strings, so id 42 is stored under "42"; a second answer for the same
        // id replaces the first.
        answers.put(questionId + "", answer);
        myAnswers.put(questionId + "", answer);
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /** 同一页的未作答副本，再次练习时用 */
    public CheckpointPage getUnAnsweredPage() {
        CheckpointPage page = new CheckpointPage();
        page.id = id;
        // The copy shares the items array and starts with empty answer maps and finished false.
        page.items = items;
        page.duration = duration;
        return page;
    }
}
