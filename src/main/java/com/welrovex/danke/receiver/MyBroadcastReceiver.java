/*
 * Forwards each received broadcast to a listener set at runtime, and drops broadcasts while no
 * listener is set.
 */
package com.welrovex.danke.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrovex.jdxkcompoents.utils.EmptyUtils;

public class MyBroadcastReceiver extends BroadcastReceiver {

    private ReceiverListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before setListener is called are dropped.
        if (EmptyUtils.isNotEmpty(listener)) {
            listener.onReceive(context, intent);
        }
    }

    public interface ReceiverListener {
        void onReceive(Context context, Intent intent);
    }

    /**
     * 注册监听器
     */
    public void setListener(ReceiverListener listener) {
        this.listener = listener;
    }
}
