// Stand-in for the NetEase NIM SDK's EnterChatRoomData (com.netease.nimlib.sdk.chatroom.model, no
// usable build served): own code, written from the project's callers. The room to enter.
package com.netease.nimlib.sdk.chatroom.model;

public class EnterChatRoomData {
    private final String roomId;

    public EnterChatRoomData(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }
}
