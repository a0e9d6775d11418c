/*
 * Shared by the render views so that all of them hand over surfaces through one callback type and
 * size themselves in the same way.
 */
package com.welrovex.danke.widget.alivideo.render;

import android.view.Surface;
import android.view.View;

import com.welrovex.danke.widget.alivideo.listener.RenderConfig;

/**
 * What the render views share: the callback that hands their surface to the player, and the
 * measuring that fits the video into the space given while keeping its shape.
 */
public class ViewSettings {

    /**
     * Notifications that the render views and GlRenderer give the player as their surface appears,
     * resizes, goes away or draws a frame.
     */
    public interface SurfaceCallback {
        void onSurfaceAvailable(Surface surface);

        void onSurfaceSizeChanged(Surface surface, int width, int height);

        /** @return true when the surface may be released now */
        boolean onSurfaceDestroyed(Surface surface);

        void onSurfaceUpdated(Surface surface);
    }

    /**
     * The measured width and height for a render view: the largest size of the video's shape
     * inside the space the parent offers; the offered size itself while the video size is unknown.
     */
    public static int[] measure(int widthMeasureSpec, int heightMeasureSpec, RenderConfig config) {
        // The minimum of 0 means that an unspecified spec yields 0, and then the video size is not
        // applied.
        int width = View.getDefaultSize(0, widthMeasureSpec);
        int height = View.getDefaultSize(0, heightMeasureSpec);
        // A missing config counts as an unknown size, so the offered size is returned unchanged.
        int videoWidth = config != null ? config.getCurrentVideoWidth() : 0;
        int videoHeight = config != null ? config.getCurrentVideoHeight() : 0;
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            // The products are compared as long to avoid overflow. Example: space 1080x1920 and
            // video 1920x1080 give 1920*1920 > 1080*1080, so height becomes 1080*1080/1920 = 607
            // and the result is 1080x607.
            if ((long) videoWidth * height > (long) width * videoHeight) {
                height = (int) ((long) width * videoHeight / videoWidth);
            } else {
                // Example: space 1920x1080 and video 720x1280 give a height that stays 1080 and a
                // width of 1080*720/1280 = 607.
                width = (int) ((long) height * videoWidth / videoHeight);
            }
        }
        return new int[]{width, height};
    }
}
