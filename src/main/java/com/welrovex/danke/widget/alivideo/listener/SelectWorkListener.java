/*
 * Lets the player open, close and check its owner's playlist.
 */
package com.welrovex.danke.widget.alivideo.listener;

/**
 * Shows and hides the owner's playlist when the player's "select" button is tapped.
 */
public interface SelectWorkListener {
    void showPlaylist();

    void dismissPlaylist();

    boolean isPlaylistShowing();
}
