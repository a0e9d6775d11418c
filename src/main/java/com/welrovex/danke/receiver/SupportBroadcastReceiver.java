/*
 * Forwards each broadcast to an optional callback set through setCallback. Any exception the
 * callback throws is logged and not rethrown, so it does not leave onReceive.
 */
package com.welrovex.danke.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;

import org.json.JSONException;

public class SupportBroadcastReceiver extends BroadcastReceiver {

    private  ReceiverCallback callback;

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no callback set, broadcasts are ignored.
        if (EmptyUtils.isNotEmpty(callback)) {
            try {
                callback.onReceive(context, intent);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    public void setCallback(ReceiverCallback callback) {
        this.callback = callback;
    }

    /**
     * Implementations may throw JSONException, which onReceive catches and logs like any other
     * exception.
     */
    public static interface ReceiverCallback {
        public void onReceive(Context context, Intent intent) throws JSONException;
    }

}
