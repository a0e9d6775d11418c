/*
 * Chat component message bean: alignment, text, an icon and a nick, all strings with plain getters
 * and setters.
 */
package com.welrovex.jdxkcompoents.bean;

/**
 * 对话组件的一条消息
 */
public class Message {
    private String align;//left/right
    private String text;
    private String icon;
    private String nick;

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }
}
