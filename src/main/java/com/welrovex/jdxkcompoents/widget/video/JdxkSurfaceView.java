/*
 * A SurfaceView render view that measures itself through VideoSizeHelper from the last video size
 * and its own rotation. The frame-updated hook does nothing and it gives no bitmap, so callers
 * asking for a frame always get null from this view.
 */
package com.welrovex.jdxkcompoents.widget.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.SurfaceView;

/**
 * Draws the video on a SurfaceView, sized to the video's aspect ratio.
 */
public class JdxkSurfaceView extends SurfaceView implements RenderViewIMP {
    private Point videoSize;

    public JdxkSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void onSetVideoSize(Point videoSize) {
        this.videoSize = videoSize;
        // A new size causes a new measure; until a size is set the view fills the space it is
        // offered.
        requestLayout();
    }

    @Override
    public void onSetRotation(int degree) {
        // The view's rotation also feeds onMeasure, where 90 or 270 swaps the video's width and
        // height.
        setRotation(degree);
    }

    @Override
    public void onSetHaveUpdated() {
    }

    @Override
    public Bitmap onGetBitmap(int width, int height) {
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = VideoSizeHelper.measure(videoSize, getRotation(), widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size[0], size[1]);
    }
}
