// Stand-in for the NetEase NIM SDK's ChatRoomMessageBuilder (com.netease.nimlib.sdk.chatroom, no
// usable build served): own code, written from the project's callers. Builds outgoing chat room
// messages from the account signed in: text, image (a local file) and custom (an attachment).
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;

import java.io.File;

public final class ChatRoomMessageBuilder {
    private ChatRoomMessageBuilder() {
    }

    public static ChatRoomMessage createChatRoomTextMessage(String roomId, String text) {
        return new ChatRoomMessage(roomId, MsgTypeEnum.text, text, null, sender());
    }

    public static ChatRoomMessage createChatRoomImageMessage(String roomId, File file,
            String displayName) {
        return new ChatRoomMessage(roomId, MsgTypeEnum.image, displayName,
                new ImageAttachment(file.getPath()), sender());
    }

    public static ChatRoomMessage createChatRoomCustomMessage(String roomId,
            MsgAttachment attachment) {
        return new ChatRoomMessage(roomId, MsgTypeEnum.custom, null, attachment, sender());
    }

    private static String sender() {
        // Read at building: built before sign-in, a message's sender is null; sendMessage stamps
        // the kept copy with the account then signed in.
        return NIMClient.getService(AuthService.class).signedIn();
    }
}
