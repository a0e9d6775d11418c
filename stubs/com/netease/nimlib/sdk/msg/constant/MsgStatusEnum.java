// Stand-in for the NetEase NIM SDK's MsgStatusEnum (com.netease.nimlib.sdk.msg.constant, no usable
// build served): own code, written from the project's callers. Where an outgoing message stands.
package com.netease.nimlib.sdk.msg.constant;

/**
 * The NIM SDK also has draft, read and unread.
 */
public enum MsgStatusEnum {
    sending,
    success,
    fail
}
