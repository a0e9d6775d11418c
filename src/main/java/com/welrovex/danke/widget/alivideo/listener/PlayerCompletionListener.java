/*
 * The player reads getCompleteBean to choose which buttons the end screen offers, then reports the
 * user's choice back through these calls.
 */
package com.welrovex.danke.widget.alivideo.listener;

import com.welrovex.danke.bean.UpdateCompleteBean;

/**
 * Feeds and answers the player's end-of-item screen.
 */
public interface PlayerCompletionListener {
    /** Whether this item is the last, bought, and whether the next one is free. */
    UpdateCompleteBean getCompleteBean();

    /** The end screen's button for a next item that must be bought. */
    void onBuyClick();

    /** The item ended and the next one may play. */
    void onPlayNext();

    /**
     * Share button on the end screen.
     */
    void onShareClick();

    /** The item ended with no next item to go on to. */
    void onComplete();
}
