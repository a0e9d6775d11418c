package com.welrovex.jdxkcompoents.listener;

public interface OnInputChangeLIstener {
    void onInputChange(String text);
}
