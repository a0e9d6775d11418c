/*
 * Callback pair that opens an input view with starting text and closes it.
 */
package com.welrovex.jdxkcompoents.listener;

/**
 * Shows and hides the text input for a blank; what is typed comes back through the given listener.
 */
public interface InputBlandListener {
    void onShowInputView(OnInputChangeLIstener listener, String content);

    void onHideInputView();
}
