/*
 * Playback position, buffered position and total length reported while playing.
 */
package com.welrovex.danke.widget.alivideo.listener;

/**
 * Told of the playing position as it advances.
 */
public interface VideoProgressListener {
    void onProgress(int percent, int currentTimeMs, int cachePosition, int totalDurationInt);
}
