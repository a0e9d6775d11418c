/*
 * Lets the player ask its owner to open, close or check the recommendation panel.
 */
package com.welrovex.danke.widget.alivideo.listener;

/**
 * Shows and hides the owner's recommendation panel when the player's button is tapped.
 */
public interface LaoYuRecommendListener {
    void showRecommendDialog();

    void dismissRecommendDialog();

    boolean isRecommendDialogShowing();
}
