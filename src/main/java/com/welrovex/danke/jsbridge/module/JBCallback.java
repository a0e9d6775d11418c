/*
 * A JavaScript function given to native code, called with any arguments.
 */
package com.welrovex.danke.jsbridge.module;

import android.support.annotation.UiThread;

public interface JBCallback {
    /**
     * javascript一个method
     */
    @UiThread
    void apply(Object... objects);
}
