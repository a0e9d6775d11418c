// Stand-in for the NetEase NIM SDK's MsgService (com.netease.nimlib.sdk.msg, no usable build
// served): own code, written from the project's callers. No IM server: sending fails through the
// callback.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public class MsgService {
    public InvocationFuture<Void> sendMessage(IMMessage message, boolean resend) {
        return InvocationFuture.failed(InvocationFuture.CODE_NO_SERVER);
    }
}
