/*
 * Image load callbacks; CourseImageManager calls all of them on the main thread.
 */
package com.welrovex.jdxkcompoents.listener;

public interface OnLoadImageListener {
    void onLoadSuccess();

    void onLoadFailed();

    /** progress from 0 to 100 */
    void onProgress(float progress);
}
