/*
 * Two callbacks for an input: each new text and each focus change.
 */
package com.welrovex.jdxkcompoents.listener;

/**
 * The input of a blank: its text as typed and whether it has focus.
 */
public interface OnInputChangeLIstener {
    void onInputChange(String text);

    void onFocusChange(boolean hasFocus);
}
