/*
 * Debug-only logging for the JS bridge under the tag "zj"; the debug flag is read from the shared
 * config singleton on each call.
 */
package com.welrovex.danke.jsbridge;

import android.util.Log;

class JBLog {
    private static JsBridgeConfigImpl config = JsBridgeConfigImpl.getInstance();

    static public void d(String msg) {
        if (config.isDebug()) {
            Log.d("zj", msg);
        }
    }

    static public void e(String msg, Throwable throwable) {
        if (config.isDebug()) {
            Log.e("zj", msg, throwable);
        }
    }
}
