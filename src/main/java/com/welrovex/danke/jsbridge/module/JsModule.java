/*
 * Base type for bridge modules, which only name themselves here and carry the Context the bridge
 * sets on them.
 */
package com.welrovex.danke.jsbridge.module;

import android.content.Context;

/**
 * A group of methods that a page can call as window.&lt;protocol&gt;.&lt;module name&gt;.&lt;method&gt;(...).
 * Its methods carry @JSBridgeMethod. mContext is the Context of the web view the bridge was last
 * injected into.
 */
public abstract class JsModule {
    public Context mContext;

    public abstract String getModuleName();
}
