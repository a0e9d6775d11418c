/*
 * An image view that sizes itself from a video size and its own rotation through VideoSizeHelper
 * rather than from its drawable, so a frame shown in it lines up with a render view measured the
 * same way.
 */
package com.welrovex.jdxkcompoents.widget.video;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The last frame of a video, shown over the render view while it is rebuilt; sized like the video.
 */
public class JdxkCacheImageView extends ImageView {
    private Point videoSize;

    public JdxkCacheImageView(Context context) {
        super(context);
    }

    public JdxkCacheImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoSize(Point videoSize) {
        this.videoSize = videoSize;
        // Triggers a new measure; a null or zero size makes the view take the whole space it is
        // offered.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = VideoSizeHelper.measure(videoSize, getRotation(), widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size[0], size[1]);
    }
}
