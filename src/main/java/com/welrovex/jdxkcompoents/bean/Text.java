/*
 * Serializable styled text fragment with public fields and accessors; italic has no accessor and
 * is read or written only through its field.
 */
package com.welrovex.jdxkcompoents.bean;

import java.io.Serializable;

/**
 * 文字组件的一个片段和它的样式
 */
public class Text implements Serializable {
    public String content;
    public String color;
    public int fontSize;
    /**
     * bold and italic default to false, so a fragment with neither set is plain.
     */
    public boolean bold;
    public boolean italic;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }
}
