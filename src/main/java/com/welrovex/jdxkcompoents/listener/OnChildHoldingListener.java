/*
 * Callback given the new holding state of a child as a boolean.
 */
package com.welrovex.jdxkcompoents.listener;

public interface OnChildHoldingListener {
    void onChildHoldingStatusChanged(boolean isChildHolding);
}
