/*
 * The render views read the video size to keep its proportions while measuring.
 */
package com.welrovex.danke.widget.alivideo.listener;

/**
 * What a render view needs from its player to size itself: the video's own size (0 before it is
 * known).
 */
public interface RenderConfig {
    int getCurrentVideoWidth();

    int getCurrentVideoHeight();
}
