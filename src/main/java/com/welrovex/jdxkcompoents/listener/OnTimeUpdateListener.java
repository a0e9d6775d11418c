/*
 * Two timing callbacks of a timed dialog: elapsed time, and an error penalty.
 */
package com.welrovex.jdxkcompoents.listener;

public interface OnTimeUpdateListener {
    /** duration: milliseconds since the dialog started */
    void onTimeUpdate(long duration);

    /** errorExtra: milliseconds added for a wrong answer */
    void showError(long errorExtra);
}
