package com.welrovex.jdxkcompoents;

import android.os.Message;

/**
 * Receives the messages of a {@link SAHandler.SafeHandler}.
 */
public interface HandlerIMPL {
    void handleMessage(Message msg);
}
