/*
 * Sizes itself to the full measured width and a height that keeps the drawable's aspect ratio,
 * falling back to normal ImageView measuring otherwise.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that fills its width and takes the height that keeps its picture's aspect ratio.
 */
public class DynamicImageView extends ImageView {

    public DynamicImageView(Context context) {
        super(context);
    }

    public DynamicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: width 300 and a 400×200 drawable give 300 * 200 / 400 = 150; ceil rounds a
            // fractional height up. The height spec is not consulted.
            int height = (int) Math.ceil((float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
            setMeasuredDimension(width, height);
        } else {
            // Reached when there is no drawable or it reports no positive intrinsic size, as a
            // ColorDrawable does.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
