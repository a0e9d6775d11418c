/*
 * Callback that receives Android Message objects to handle.
 */
package com.welrovex.danke.callback;

import android.os.Message;

public interface MessageHandlerCallback {
    void handleMessage(Message msg);
}
