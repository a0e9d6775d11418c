/*
 * Generic callback reporting either a selected item or a selected index.
 */
package com.welrovex.danke.callback;

public interface ItemCallback<T> {
     void onItemSelected(T selectedItem);

     void onIndexSelected(int index);
}
