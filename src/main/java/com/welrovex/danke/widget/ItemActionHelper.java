/*
 * Two static methods that take a listener and a position and do nothing; the private constructor
 * keeps the class from being instantiated.
 */
package com.welrovex.danke.widget;

/**
 * The default handling of ItemActionListener's delete and done, which a listener calls from its
 * own: the swipe itself is the whole action, so nothing more is done.
 */
public final class ItemActionHelper {
    private ItemActionHelper() {
    }

    public static void notifyItemDeleted(ItemActionListener listener, int position) {
    }

    public static void notifyItemDone(ItemActionListener listener, int position) {
    }
}
