/*
 * Callbacks for a retry, an index change, and text input with a password flag.
 */
package com.welrovex.danke.callback;

public interface ViewStateListener {
    void onRetry();

    void onIndexChanged(int index);

    void onTextChanged(String text, boolean isPassword);
}
