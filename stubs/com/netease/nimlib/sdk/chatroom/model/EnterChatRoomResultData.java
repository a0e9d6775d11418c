// Stand-in for the NetEase NIM SDK's EnterChatRoomResultData (com.netease.nimlib.sdk.chatroom.model,
// no usable build served): own code, written from the project's callers. What entering a room
// answers; the callers read nothing of it.
package com.netease.nimlib.sdk.chatroom.model;

public class EnterChatRoomResultData {
}
