/*
 * Handles StompManager connection callbacks only by writing each open, close, heartbeat failure,
 * error or incoming message to the log through LogUtils.
 */
package com.welrovex.danke.other;

import com.welrovex.danke.manager.StompManager;
import com.welrovex.danke.util.LogUtils;

public class SocketEventListener implements StompManager.StompListener {
    @Override
    public void onOpened() {
        LogUtils.log("socket连接成功");
    }

    @Override
    public void onError(Exception e) {
        // Only the exception message is logged, so the stack trace is lost and a null message
        // appears as "null".
        LogUtils.log("socket连接报错=" + e.getMessage());
    }

    @Override
    public void onClosed() {
        LogUtils.log("socket连接关闭");
    }

    @Override
    public void onHeartbeatFailed() {
        LogUtils.log("socket发送心跳失败");
    }

    @Override
    public void onMessage(String message) {
        LogUtils.log("socket接收到数据=" + message);
    }
}
