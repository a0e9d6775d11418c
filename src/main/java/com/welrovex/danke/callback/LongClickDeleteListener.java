/*
 * Callback asking for the given data to be deleted after a long click.
 */
package com.welrovex.danke.callback;

public interface LongClickDeleteListener {
    void longClickDelete(Object data);
}
