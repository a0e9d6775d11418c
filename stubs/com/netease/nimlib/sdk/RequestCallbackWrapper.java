// Stand-in for the NetEase NIM SDK's RequestCallbackWrapper (com.netease.nimlib.sdk, no usable
// build served): own code, written from the project's callers. Folds the three outcomes into
// onResult; code 200 is success, any other code a failure.
package com.netease.nimlib.sdk;

public abstract class RequestCallbackWrapper<T> implements RequestCallback<T> {
    static final int CODE_SUCCESS = 200;
    static final int CODE_EXCEPTION = 1000;

    public abstract void onResult(int code, T result, Throwable exception);

    @Override
    public void onSuccess(T param) {
        onResult(CODE_SUCCESS, param, null);
    }

    @Override
    public void onFailed(int code) {
        onResult(code, null, null);
    }

    @Override
    public void onException(Throwable exception) {
        onResult(CODE_EXCEPTION, null, exception);
    }
}
