// Stand-in for the NetEase NIM SDK's InvocationFuture (com.netease.nimlib.sdk, no usable build
// served): own code, written from the project's callers. Holds the outcome of a request and hands
// it to the callback on the main thread, after the caller's current work, as an answer would come.
package com.netease.nimlib.sdk;

import android.os.Handler;
import android.os.Looper;

public final class InvocationFuture<T> {
    /** A sign-in refused: the account or the token is empty. */
    public static final int CODE_REFUSED = 401;
    /** Not signed in, or not in the room asked. */
    public static final int CODE_FORBIDDEN = 403;
    /** No such user. */
    public static final int CODE_NOT_FOUND = 404;

    private final int code;
    private final T result;

    private InvocationFuture(int code, T result) {
        this.code = code;
        this.result = result;
    }

    public static <T> InvocationFuture<T> succeeded(T result) {
        return new InvocationFuture<>(RequestCallbackWrapper.CODE_SUCCESS, result);
    }

    public static <T> InvocationFuture<T> failed(int code) {
        return new InvocationFuture<>(code, null);
    }

    public void setCallback(final RequestCallback<T> callback) {
        if (callback == null) {
            return;
        }
        // Each call posts its own delivery; onException is never called here, though the NIM SDK
        // calls it when a request throws.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (code == RequestCallbackWrapper.CODE_SUCCESS) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailed(code);
                }
            }
        });
    }
}
