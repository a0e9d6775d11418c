// Stand-in for the NetEase NIM SDK's MsgService (com.netease.nimlib.sdk.msg, no usable build
// served): own code, written from the project's callers. The app resends a failed chat room
// message through it: the message goes to its room as ChatRoomService sends it.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public class MsgService {
    /**
     * Any other IMMessage throws ClassCastException here; the NIM SDK's MsgService sends them.
     */
    public InvocationFuture<Void> sendMessage(IMMessage message, boolean resend) {
        // The app's only messages are chat room messages.
        return NIMClient.getService(ChatRoomService.class).sendMessage((ChatRoomMessage) message,
                resend);
    }
}
