/*
 * Minimal web view abstraction exposing URL loading and its Android Context.
 */
package com.welrovex.danke.jsbridge.common;

import android.content.Context;

public interface IWebView {

    public void loadUrl(String url);
    public Context getContext();
}
