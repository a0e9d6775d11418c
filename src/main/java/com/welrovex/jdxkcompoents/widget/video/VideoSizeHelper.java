/*
 * Computes the largest size with the video's aspect ratio that fits inside the offered measure
 * specs, taking a 90 or 270 degree rotation into account. It only reads the spec sizes and ignores
 * their modes, and it falls back to the full offered size when anything is unknown.
 */
package com.welrovex.jdxkcompoents.widget.video;

import android.graphics.Point;
import android.view.View;

/**
 * Fits a video of a given size (and rotation) inside the space a render view is offered.
 */
class VideoSizeHelper {

    /** {width, height} for the measure specs, keeping the video's aspect ratio. */
    static int[] measure(Point videoSize, float rotation, int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // A missing or non-positive video size, or a zero offered size, means nothing to fit, so
        // the view takes the whole offered size.
        if (videoSize == null || videoSize.x <= 0 || videoSize.y <= 0 || width <= 0 || height <= 0) {
            return new int[]{width, height};
        }
        int vw = videoSize.x;
        int vh = videoSize.y;
        // For a quarter turn the video's sides are swapped before fitting, since it will be shown
        // turned.
        if (rotation == 90 || rotation == 270) {
            vw = videoSize.y;
            vh = videoSize.x;
        }
        // Compares the aspect ratios by cross-multiplying in long, so large sizes do not overflow
        // int. Example: a 1920x1080 video in a 1080x1920 space gives 1920*1920 > 1080*1080, so
        // height becomes 1080*1080/1920 = 607.
        if ((long) vw * height > (long) width * vh) {
            height = (int) ((long) width * vh / vw);
        } else {
            width = (int) ((long) height * vw / vh);
        }
        if (rotation == 90 || rotation == 270) {
            // The view is rotated after layout, so its unrotated size is the fitted box with its
            // sides swapped; on screen it then fills the fitted box.
            return new int[]{height, width};
        }
        return new int[]{width, height};
    }
}
