/*
 * Progress callback of Util.readInputStream, called after each chunk when the length is known.
 */
package com.welrovex.jdxkcompoents.listener;

public interface ReadStreamListener {
    /** progress from 0 to 100 */
    void onReadStream(float progress);
}
