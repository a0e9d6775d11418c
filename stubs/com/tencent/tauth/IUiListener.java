// Stand-in for the QQ open SDK (com.tencent.tauth, not served by a registry): own code, written from
// the project's callers. QQ is taken as not installed: sharing reports an error to the listener.
package com.tencent.tauth;

/** Told how a QQ share ended; the project's ShareUiListener implements it. */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
