/*
 * Turns a method name and Java values into a javascript: URL and loads it in a web view on the
 * main thread. buildCall joins the arguments converted by toJsValue, and both callJsMethod
 * overloads post the load through one shared main-looper Handler, so they can be called from any
 * thread.
 */
package com.welrovex.danke.jsbridge;

import android.os.Handler;
import android.os.Looper;

import com.tencent.smtt.sdk.WebView;
import com.welrovex.danke.jsbridge.common.IWebView;
import com.welrovex.danke.jsbridge.module.JsObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/** Calls page functions from the app, on the main thread. */
public class JBUtils {
    /**
     * Bound to the main looper when the class loads, so any thread can post to it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void callJsMethod(String method, final WebView webView, Object... vars) {
        // The string is built on the calling thread; only the load is posted.
        final String js = buildCall(method, vars);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(js);
            }
        });
    }

    public static void callJsMethod(String method, final IWebView webView, Object... vars) {
        final String js = buildCall(method, vars);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(js);
            }
        });
    }

    /** "javascript:method(a,b)", the arguments written as JavaScript values. */
    static String buildCall(String method, Object... vars) {
        // method is inserted as is, so it can be a dotted path; for example buildCall("f", 1, "a",
        // null) gives javascript:f(1,"a",null).
        StringBuilder js = new StringBuilder("javascript:").append(method).append('(');
        // A null varargs array gives just method().
        if (vars != null) {
            for (int i = 0; i < vars.length; i++) {
                if (i > 0) js.append(',');
                js.append(toJsValue(vars[i]));
            }
        }
        return js.append(')').toString();
    }

    /** A value as JavaScript (JSON) text: strings quoted, maps and lists as objects and arrays. */
    public static String toJsValue(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof JsObject) {
            return ((JsObject) value).convertJS();
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        if (value instanceof Map) {
            // The map constructor converts nested values too; for example {k=1} becomes {"k":1}.
            return new JSONObject((Map) value).toString();
        }
        if (value instanceof Collection) {
            return new JSONArray((Collection) value).toString();
        }
        if (value instanceof CharSequence || value instanceof Character) {
            // quote escapes quotes, backslashes and control characters, so a"b becomes "a\"b" and
            // stays a single string literal.
            return JSONObject.quote(value.toString());
        }
        // Callbacks and other objects cannot be handed to the page.
        return "null";
    }
}
