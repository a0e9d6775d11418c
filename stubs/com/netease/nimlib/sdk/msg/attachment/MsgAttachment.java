// Stand-in for the NetEase NIM SDK's MsgAttachment (com.netease.nimlib.sdk.msg.attachment, no
// usable build served): own code, written from the project's callers. A message's attachment, as
// the JSON that is sent.
package com.netease.nimlib.sdk.msg.attachment;

public interface MsgAttachment {
    String toJson(boolean send);
}
