// Stand-in for the NetEase NIM SDK's IMMessage (com.netease.nimlib.sdk.msg.model, no usable build
// served): own code, written from the project's callers. What any message gives: type, content,
// attachment, sender, time, status and remote extension.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;

import java.util.Map;

/**
 * The NIM SDK's IMMessage also has getUuid, getSessionId and many more.
 */
public interface IMMessage {
    MsgTypeEnum getMsgType();

    String getContent();

    MsgAttachment getAttachment();

    String getFromAccount();

    long getTime();

    MsgStatusEnum getStatus();

    void setStatus(MsgStatusEnum status);

    Map<String, Object> getRemoteExtension();

    void setRemoteExtension(Map<String, Object> remoteExtension);
}
