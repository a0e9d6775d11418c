/*
 * Base for modules that send events back into the page by calling a named JavaScript method on
 * either WebView type. Both helpers skip the call without error when the method name is empty or
 * the view is null, even though the parameters are annotated NonNull.
 */
package com.welrovex.danke.jsbridge.module;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.welrovex.danke.jsbridge.JBUtils;
import com.welrovex.danke.jsbridge.common.IWebView;
import com.tencent.smtt.sdk.WebView;

public abstract class JsListenerModule extends JsModule {

    protected final static void callJsListener(@NonNull String method, @NonNull WebView webView, @Nullable Object... vars) {
        if (TextUtils.isEmpty(method) || webView == null) {
            return;
        }
        JBUtils.callJsMethod(method, webView, vars);
    }

    protected final static void callJsListener(@NonNull String method, @NonNull IWebView webView, @Nullable Object... vars) {
        if (TextUtils.isEmpty(method) || webView == null) {
            return;
        }
        JBUtils.callJsMethod(method, webView, vars);
    }

}
