/*
 * Single no-argument callback, fired on a link answer error.
 */
package com.welrovex.jdxkcompoents.listener;

public interface OnLinkAnswerErrorListener {
    void onError();
}
