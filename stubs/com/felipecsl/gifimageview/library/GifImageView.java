// Stand-in for com.felipecsl.gifimageview.library.GifImageView (not served by a registry):
// own code, written from the project's callers, which use it as a plain ImageView.
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * This view decodes and animates nothing, unlike the library's view, which plays GIFs.
 */
public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
