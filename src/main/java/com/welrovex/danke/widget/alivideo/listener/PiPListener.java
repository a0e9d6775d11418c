/*
 * The owner decides how to enter picture-in-picture.
 */
package com.welrovex.danke.widget.alivideo.listener;

/**
 * Told when the user taps the player's picture-in-picture button.
 */
public interface PiPListener {
    void onRequestPiP();
}
