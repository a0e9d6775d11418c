/*
 * Turns ItemTouchHelper gestures into ItemActionListener calls. The helper asks
 * isLongPressDragEnabled, isItemViewSwipeEnabled and getMovementFlags, so the setters take effect
 * on the next gesture. onMove reports each step as a pair of adapter positions and returns true,
 * which tells the helper the move happened. onSwiped picks delete or done from the swipe
 * direction.
 */
package com.welrovex.danke.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * ItemTouchHelper callback for a vertical list: a long press drags a row up or down (each step is
 * a swap of neighbours), a swipe to the start deletes it, a swipe to the end marks it done. Both
 * can be switched on and off.
 */
public class DragSwipeCallback extends ItemTouchHelper.Callback {
    private final ItemActionListener listener;
    private boolean longPressDragEnabled;
    private boolean swipeEnabled;

    public DragSwipeCallback(ItemActionListener listener, boolean longPressDragEnabled, boolean swipeEnabled) {
        this.listener = listener;
        this.longPressDragEnabled = longPressDragEnabled;
        this.swipeEnabled = swipeEnabled;
    }

    public void setLongPressDragEnabled(boolean enabled) {
        this.longPressDragEnabled = enabled;
    }

    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Every row may be dragged up or down and swiped either way; the two enabled flags decide
        // whether those gestures start at all.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Positions are read at each step, so one long drag reaches the listener as a series of
        // neighbour swaps.
        listener.onItemSwapped(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // A swipe reported as START or LEFT deletes; any other direction, END or RIGHT, marks the
        // row done.
        if (direction == ItemTouchHelper.START || direction == ItemTouchHelper.LEFT) {
            listener.onItemDeleted(viewHolder.getAdapterPosition());
        } else {
            listener.onItemDone(viewHolder.getAdapterPosition());
        }
    }
}
