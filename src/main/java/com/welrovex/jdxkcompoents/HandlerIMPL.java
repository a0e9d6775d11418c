/*
 * One-method callback that SafeHandler forwards each message to while its receiver is still
 * reachable.
 */
package com.welrovex.jdxkcompoents;

import android.os.Message;

/**
 * Receives the messages of a SAHandler.SafeHandler.
 */
public interface HandlerIMPL {
    void handleMessage(Message msg);
}
