// Stand-in for the NetEase NIM SDK's MsgTypeEnum (com.netease.nimlib.sdk.msg.constant, no usable
// build served): own code, written from the project's callers. The kinds of message.
package com.netease.nimlib.sdk.msg.constant;

/**
 * The NIM SDK also has undef, video and avchat, among others.
 */
public enum MsgTypeEnum {
    text,
    image,
    audio,
    location,
    file,
    notification,
    tip,
    robot,
    custom
}
