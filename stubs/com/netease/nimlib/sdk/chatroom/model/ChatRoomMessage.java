// Stand-in for the NetEase NIM SDK's ChatRoomMessage (com.netease.nimlib.sdk.chatroom.model, no
// usable build served): own code, written from the project's callers. A chat room message with
// its room, type, content, attachment, sender, time, status and remote extension.
package com.netease.nimlib.sdk.chatroom.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.HashMap;
import java.util.Map;

public class ChatRoomMessage implements IMMessage {
    private final String sessionId;
    private final MsgTypeEnum msgType;
    private final String content;
    private final MsgAttachment attachment;
    private final String fromAccount;
    private final long time;
    private MsgStatusEnum status;
    private Map<String, Object> remoteExtension;

    /** An outgoing message from the account signed in, as the builder makes it; sent as made. */
    public ChatRoomMessage(String sessionId, MsgTypeEnum msgType, String content,
            MsgAttachment attachment, String fromAccount) {
        this.sessionId = sessionId;
        this.msgType = msgType;
        this.content = content;
        this.attachment = attachment;
        this.fromAccount = fromAccount;
        // Stamped at construction, not at sending; the room copy keeps this time, so it fixes
        // where the message sorts in history.
        this.time = System.currentTimeMillis();
        this.status = MsgStatusEnum.sending;
    }

    /** The room's copy of a sent message, from the account that sent it, at the message's time. */
    public ChatRoomMessage(ChatRoomMessage sent, String fromAccount) {
        this.sessionId = sent.sessionId;
        this.msgType = sent.msgType;
        this.content = sent.content;
        this.attachment = sent.attachment;
        this.fromAccount = fromAccount;
        this.time = sent.time;
        this.status = MsgStatusEnum.success;
        if (sent.remoteExtension != null) {
            // A copy of the map, so later in-place changes to the sent message's map leave the
            // kept one as sent.
            this.remoteExtension = new HashMap<>(sent.remoteExtension);
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public MsgAttachment getAttachment() {
        return attachment;
    }

    @Override
    public String getFromAccount() {
        return fromAccount;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public MsgStatusEnum getStatus() {
        return status;
    }

    @Override
    public void setStatus(MsgStatusEnum status) {
        this.status = status;
    }

    @Override
    public Map<String, Object> getRemoteExtension() {
        return remoteExtension;
    }

    @Override
    public void setRemoteExtension(Map<String, Object> remoteExtension) {
        this.remoteExtension = remoteExtension;
    }
}
