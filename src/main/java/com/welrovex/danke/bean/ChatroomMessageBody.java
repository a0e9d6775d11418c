/*
 * Plain chatroom message record: sender account and nick, timestamp, type and attachment as
 * strings, and ext as a raw string, plus a nested ChatroomMessageExt type with admin fields.
 */
package com.welrovex.danke.bean;

public class ChatroomMessageBody {
    public String       ext;
    public static class ChatroomMessageExt{
        public int isAdmin;
        public int showInSpeaker;
        public String adminName;
    }
    public String       fromAccount;
    public String       fromNick;
    public String       msgTimesTamp;
    public String       msgType;
    public String       attach;
}
