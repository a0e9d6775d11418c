/*
 * Card of the flip-card component: its label text and the course pages opened from it, both plain
 * settable references.
 */
package com.welrovex.jdxkcompoents.bean;

import java.util.ArrayList;

/**
 * 翻页组件的一张卡片：卡片文字和点开后看的页面
 */
public class FlipCard {
    private String content;
    private ArrayList<Course.CoursePage> coursePages;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ArrayList<Course.CoursePage> getCoursePages() {
        return coursePages;
    }

    public void setCoursePages(ArrayList<Course.CoursePage> coursePages) {
        this.coursePages = coursePages;
    }
}
