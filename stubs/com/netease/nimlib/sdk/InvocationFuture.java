// Stand-in for the NetEase NIM SDK's InvocationFuture (com.netease.nimlib.sdk, no usable build
// served): own code, written from the project's callers. Holds the outcome of a request and hands
// it to the callback on the main thread, after the caller's current work, as an answer would come.
package com.netease.nimlib.sdk;

import android.os.Handler;
import android.os.Looper;

public final class InvocationFuture<T> {
    /** The code a request fails with here: there is no IM server to answer it. */
    public static final int CODE_NO_SERVER = 408;

    private final int code;

    private InvocationFuture(int code) {
        this.code = code;
    }

    public static <T> InvocationFuture<T> failed(int code) {
        return new InvocationFuture<>(code);
    }

    public void setCallback(final RequestCallback<T> callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailed(code);
            }
        });
    }
}
