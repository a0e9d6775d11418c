// Stand-in for the NetEase NIM SDK's RequestCallback (com.netease.nimlib.sdk, no usable build
// served): own code, written from the project's callers. The outcome of one request.
package com.netease.nimlib.sdk;

public interface RequestCallback<T> {
    void onSuccess(T param);

    void onFailed(int code);

    void onException(Throwable exception);
}
