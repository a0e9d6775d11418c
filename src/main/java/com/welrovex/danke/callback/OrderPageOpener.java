/*
 * Callback that opens an order page at the given url.
 */
package com.welrovex.danke.callback;

public interface OrderPageOpener {
     void openOrderPage(String url);
}
