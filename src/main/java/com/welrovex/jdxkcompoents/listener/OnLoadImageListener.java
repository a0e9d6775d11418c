package com.welrovex.jdxkcompoents.listener;

public interface OnLoadImageListener {
    void onLoadSuccess();

    void onLoadFailed();

    /** progress from 0 to 1 */
    void onProgress(float progress);
}
