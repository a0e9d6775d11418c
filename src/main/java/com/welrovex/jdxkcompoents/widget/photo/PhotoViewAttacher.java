/*
 * Declares the tap callback a photo view reports to, with the tapped view and the tap's x and y.
 */
package com.welrovex.jdxkcompoents.widget.photo;

import android.view.View;

/**
 * Listener types of {@link PhotoView}.
 */
public class PhotoViewAttacher {

    /** A single tap on the view, at x, y. */
    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }
}
