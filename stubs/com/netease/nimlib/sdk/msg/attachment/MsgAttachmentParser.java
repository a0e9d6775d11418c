// Stand-in for the NetEase NIM SDK's MsgAttachmentParser (com.netease.nimlib.sdk.msg.attachment,
// no usable build served): own code, written from the project's callers. Turns a received
// attachment's JSON back into an attachment.
package com.netease.nimlib.sdk.msg.attachment;

public interface MsgAttachmentParser {
    MsgAttachment parse(String attach);
}
