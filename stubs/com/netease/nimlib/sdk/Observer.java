// Stand-in for the NetEase NIM SDK's Observer (com.netease.nimlib.sdk, no usable build served):
// own code, written from the project's callers. Receives the events it was registered for.
package com.netease.nimlib.sdk;

public interface Observer<T> {
    void onEvent(T event);
}
