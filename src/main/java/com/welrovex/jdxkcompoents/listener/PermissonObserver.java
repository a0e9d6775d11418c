/*
 * Single callback with a permission and its grant result.
 */
package com.welrovex.jdxkcompoents.listener;

public interface PermissonObserver {
    /** result: PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED */
    void onPermissonResult(int result, String permission);
}
