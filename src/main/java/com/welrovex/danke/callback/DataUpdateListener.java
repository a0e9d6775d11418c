/*
 * Callback signalling that data changed or that edit mode was switched.
 */
package com.welrovex.danke.callback;

public interface DataUpdateListener {
    void onDataUpdate();

    void onUpdateEdit(boolean isEdit);
}
