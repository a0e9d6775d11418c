// Stand-in for the NetEase NIM SDK's ChatRoomService (com.netease.nimlib.sdk.chatroom, no usable
// build served): own code, written from the project's callers. No IM server: entering a room,
// sending and pulling history all report failure through the callback.
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;

import java.util.List;

public class ChatRoomService {
    public InvocationFuture<EnterChatRoomResultData> enterChatRoomEx(EnterChatRoomData data,
            int retryCount) {
        return InvocationFuture.failed(InvocationFuture.CODE_NO_SERVER);
    }

    public InvocationFuture<Void> sendMessage(ChatRoomMessage message, boolean resend) {
        return InvocationFuture.failed(InvocationFuture.CODE_NO_SERVER);
    }

    public InvocationFuture<List<ChatRoomMessage>> pullMessageHistoryExType(String roomId,
            long startTime, int limit, QueryDirectionEnum direction, MsgTypeEnum[] msgTypes) {
        return InvocationFuture.failed(InvocationFuture.CODE_NO_SERVER);
    }
}
