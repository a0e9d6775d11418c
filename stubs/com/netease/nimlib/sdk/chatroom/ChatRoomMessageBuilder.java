// Stand-in for the NetEase NIM SDK's ChatRoomMessageBuilder (com.netease.nimlib.sdk.chatroom, no
// usable build served): own code, written from the project's callers. Builds outgoing chat room
// messages: text, image (a local file) and custom (an attachment).
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;

import java.io.File;

public final class ChatRoomMessageBuilder {
    private ChatRoomMessageBuilder() {
    }

    public static ChatRoomMessage createChatRoomTextMessage(String roomId, String text) {
        return new ChatRoomMessage(roomId, MsgTypeEnum.text, text, null);
    }

    public static ChatRoomMessage createChatRoomImageMessage(String roomId, File file,
            String displayName) {
        return new ChatRoomMessage(roomId, MsgTypeEnum.image, displayName,
                new ImageAttachment(file.getPath()));
    }

    public static ChatRoomMessage createChatRoomCustomMessage(String roomId,
            MsgAttachment attachment) {
        return new ChatRoomMessage(roomId, MsgTypeEnum.custom, null, attachment);
    }
}
