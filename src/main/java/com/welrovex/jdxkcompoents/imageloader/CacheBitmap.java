/*
 * Plain holder that pairs a bitmap with the width it was loaded for and a head flag; all its
 * fields are public and settable.
 */
package com.welrovex.jdxkcompoents.imageloader;

import android.graphics.Bitmap;

/**
 * A bitmap in ImageManager's memory cache, with the width it was loaded for and whether it is a
 * (round) head image.
 */
public class CacheBitmap {
    public Bitmap bitmap;
    public int width;
    public boolean isHead;

    public CacheBitmap(Bitmap bitmap, int width, boolean isHead) {
        this.bitmap = bitmap;
        this.width = width;
        this.isHead = isHead;
    }
}
