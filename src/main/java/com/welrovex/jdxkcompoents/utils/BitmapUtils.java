/*
 * Bitmap helpers: a sized url for network images, EXIF rotation, JPEG compression to a byte limit,
 * round crops, and sample sizes for scaled decoding. CourseImageManager first sizes with
 * computeCommonSampleSize, then decodes, then applies readPictureDegree through rotateBitmap.
 */
package com.welrovex.jdxkcompoents.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /** A network image scaled by the image service to the given width (same query form as the share thumbnails). */
    public static String formatImageUrl(String url, int width) {
        // Null, a non-positive width, a local path, or a url that already carries a query comes
        // back unchanged. Example: a network url ending in a.jpg, with width 300, gets
        // "?imageView2/2/w/300" appended.
        if (url == null || width <= 0 || !Util.isNetImg(url) || url.contains("?")) {
            return url;
        }
        return url + "?imageView2/2/w/" + width;
    }

    /** Rotation in degrees recorded in the picture's EXIF data. */
    public static int readPictureDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Flipped and transposed orientations also give 0, so only pure rotations are
                // undone.
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degree, boolean recycle) {
        if (bitmap == null || degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can return the same object when nothing changes, so the source is recycled
        // only when a new bitmap was made.
        if (recycle && rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /** JPEG bytes of the bitmap, lowering the quality until they fit in maxSize bytes. */
    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle, long maxSize) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality drops by 10 on each pass and stops at 10, so at most ten compressions run and
        // the result can still exceed maxSize.
        while (out.size() > maxSize && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        if (needRecycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /** A circle cut from the middle of the bitmap. */
    public static Bitmap createRoundBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle is drawn first; SRC_IN then keeps bitmap pixels only where the circle is.
        // Example: a 200 by 100 bitmap gives size 100 and is drawn at x -50, which centres it.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    /**
     * Power-of-two sample size that keeps the width at or above reqWidth and, when maxNumOfPixels
     * is not -1, the pixel count at or below it.
     */
    public static int computeSampleSize(int width, int height, int reqWidth, int maxNumOfPixels) {
        int initial = computeCommonSampleSize(width, height, reqWidth, maxNumOfPixels);
        int size = 1;
        // Rounds the initial size down to a power of two, so 3 becomes 2, then doubles it while
        // the pixel limit is still exceeded.
        while (size * 2 <= initial) {
            size <<= 1;
        }
        if (maxNumOfPixels > 0) {
            while ((long) (width / size) * (height / size) > maxNumOfPixels) {
                size <<= 1;
            }
        }
        return size;
    }

    /** Largest whole sample size that meets the same limits as computeSampleSize. */
    public static int computeCommonSampleSize(int width, int height, int reqWidth, int maxNumOfPixels) {
        int size = 1;
        if (reqWidth > 0 && width > reqWidth) {
            // Integer division keeps the decoded width at or above reqWidth. Example: 2000 wide
            // with reqWidth 800 gives 2, which decodes at 1000.
            size = width / reqWidth;
        }
        if (maxNumOfPixels > 0) {
            while ((long) (width / size) * (height / size) > maxNumOfPixels) {
                size++;
            }
        }
        return Math.max(size, 1);
    }
}
