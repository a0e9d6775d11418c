/*
 * A TextureView render view that measures itself through VideoSizeHelper from the last video size
 * and its own rotation, and can copy its current frame into a bitmap; the frame-updated hook does
 * nothing.
 */
package com.welrovex.jdxkcompoents.widget.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.TextureView;

/**
 * Draws the video on a TextureView, sized to the video's aspect ratio; it can give the current
 * frame as a bitmap.
 */
public class JdxkTextureView extends TextureView implements RenderViewIMP {
    private Point videoSize;

    public JdxkTextureView(Context context) {
        super(context);
    }

    @Override
    public void onSetVideoSize(Point videoSize) {
        this.videoSize = videoSize;
        // Setting the size causes a new measure, so the view keeps the video's aspect ratio.
        requestLayout();
    }

    @Override
    public void onSetRotation(int degree) {
        setRotation(degree);
    }

    @Override
    public void onSetHaveUpdated() {
    }

    @Override
    public Bitmap onGetBitmap(int width, int height) {
        // Gives a bitmap only while the surface texture is available; before that, or after it is
        // gone, callers get null.
        return isAvailable() ? getBitmap(width, height) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The rotation read here is the one set by onSetRotation, so a 90 or 270 degree video is
        // fitted with its sides swapped.
        int[] size = VideoSizeHelper.measure(videoSize, getRotation(), widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size[0], size[1]);
    }
}
