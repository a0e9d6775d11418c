/*
 * The calls a player view makes on the view it draws video on, so SurfaceView and TextureView
 * variants can be used in place of each other.
 */
package com.welrovex.jdxkcompoents.widget.video;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * The view the video is drawn on (a SurfaceView or a TextureView).
 */
public interface RenderViewIMP {
    /** video width and height, to keep the aspect ratio */
    void onSetVideoSize(Point videoSize);

    /**
     * In degrees; the views shown rotate themselves, and 90 or 270 swaps the sides when measured.
     */
    void onSetRotation(int degree);

    /** a new frame has been drawn */
    void onSetHaveUpdated();

    /** the current frame at width x height, or null when the view cannot give it */
    Bitmap onGetBitmap(int width, int height);
}
