/*
 * Receives the lock button's tap together with the new locked state.
 */
package com.welrovex.danke.widget.alivideo.listener;

import android.view.View;

/**
 * Told when the full-screen lock button is tapped, with the lock state it switches to.
 */
public interface LockClickListener {
    void onLockClick(View view, boolean isLocked);
}
