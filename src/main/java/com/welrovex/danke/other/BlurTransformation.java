/*
 * Shrinks the source into a pooled bitmap a quarter of its size on each side and copies its pixels
 * into an int array. It then runs boxBlur four times, passing between that array and a scratch
 * array and ending back in pixels, before writing the pixels to the bitmap. The returned bitmap
 * keeps the reduced size whatever outWidth and outHeight are. Equality, hash and disk key include
 * radius, so each radius is cached separately.
 */
package com.welrovex.danke.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/** Blurs an image, for blurred cover backgrounds. It is scaled down by 4 first, then box-blurred. */
public class BlurTransformation extends BitmapTransformation {
    private static final String ID = "com.welrovex.danke.other.BlurTransformation";
    private static final int SAMPLING = 4;

    private final int radius;

    public BlurTransformation(Context context, int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // A 400x300 source gives 100x75; max keeps a source narrower than 4 pixels from giving a
        // width of 0.
        int width = Math.max(1, toTransform.getWidth() / SAMPLING);
        int height = Math.max(1, toTransform.getHeight() / SAMPLING);
        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas makes drawBitmap fit the whole source into the small bitmap, with
        // filtering to smooth the shrink.
        canvas.scale(1f / SAMPLING, 1f / SAMPLING);
        canvas.drawBitmap(toTransform, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The radius is divided by the same factor because it now works on fewer pixels: radius 25
        // gives r 6, a 13-pixel window, and radius 3 still gives 1.
        int r = Math.max(1, radius / SAMPLING);
        int[] temp = new int[pixels.length];
        // Two passes of a box blur, each horizontal then vertical, come close to a gaussian.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, temp, width, height, r, 1, width);
            // Rows go from pixels into temp, then columns go from temp back into pixels, so after
            // each pass the result is in pixels again.
            boxBlur(temp, pixels, height, width, r, width, 1);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** Blurs each line along one axis: lines of length len, step between pixels, lineStep between lines. */
    private static void boxBlur(int[] in, int[] out, int len, int lines, int r, int step, int lineStep) {
        // Keeps a running sum per channel over a window of 2r+1 pixels, so each output costs one
        // add and one subtract whatever r is.
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, red = 0, green = 0, blue = 0;
            // Fills the window centred on position 0; positions before the start clamp to the
            // first pixel, so edge pixels repeat.
            for (int i = -r; i <= r; i++) {
                int c = in[base + clamp(i, len) * step];
                // Alpha uses >>> so it stays within 0..255 instead of going negative for opaque
                // pixels.
                a += c >>> 24; red += (c >> 16) & 0xff; green += (c >> 8) & 0xff; blue += c & 0xff;
            }
            int n = 2 * r + 1;
            for (int i = 0; i < len; i++) {
                // Integer division truncates each channel's average.
                out[base + i * step] = ((a / n) << 24) | ((red / n) << 16) | ((green / n) << 8) | (blue / n);
                // Slides the window one step: the pixel entering at i+r+1 is added and the one
                // leaving at i-r is subtracted, both clamped at the line's ends.
                int add = in[base + clamp(i + r + 1, len) * step];
                int sub = in[base + clamp(i - r, len) * step];
                a += (add >>> 24) - (sub >>> 24);
                red += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                green += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                blue += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation && ((BlurTransformation) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + radius;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + radius).getBytes(Charset.forName("UTF-8")));
    }
}
