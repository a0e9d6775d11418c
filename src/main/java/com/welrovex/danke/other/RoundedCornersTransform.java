/*
 * Center-crops the image to the requested size first so the rounded corners fall on the final
 * edges, then rounds them. Equality, hash and disk cache key come only from ID, because the result
 * has no settings.
 */
package com.welrovex.danke.other;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/** Crops an image to fill its view and rounds its corners (6dp). */
public class RoundedCornersTransform extends BitmapTransformation {
    private static final String ID = "com.welrovex.danke.other.RoundedCornersTransform";

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
        // Converts 6dp to pixels with the system display density: density 3 gives 18, and density
        // 1.5 gives 9 after truncation.
        int radius = (int) (6 * Resources.getSystem().getDisplayMetrics().density);
        return TransformationUtils.roundedCorners(pool, cropped, radius);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoundedCornersTransform;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(Charset.forName("UTF-8")));
    }
}
