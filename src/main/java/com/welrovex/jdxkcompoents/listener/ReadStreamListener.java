package com.welrovex.jdxkcompoents.listener;

public interface ReadStreamListener {
    /** progress from 0 to 1 */
    void onReadStream(float progress);
}
