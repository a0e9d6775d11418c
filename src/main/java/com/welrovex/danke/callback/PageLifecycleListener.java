/*
 * Callback notified when a page starts and when it stops.
 */
package com.welrovex.danke.callback;

public interface PageLifecycleListener {
    void onStart();

    void onStop();
}
