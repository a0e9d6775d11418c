/*
 * Implemented by a list's owner and passed to DragSwipeCallback, which calls these methods with
 * adapter positions as the gestures happen.
 */
package com.welrovex.danke.widget;

/**
 * What a list hears from DragSwipeCallback: two neighbouring rows swapped by a drag, a row swiped
 * towards the start (deleted) or towards the end (done).
 */
public interface ItemActionListener {
    void onItemSwapped(int fromPosition, int toPosition);

    void onItemDeleted(int position);

    void onItemDone(int position);
}
