package com.welrovex.danke.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Zoomable image (gestures in PhotoViewAttacher) that can grow out of, and shrink back into, the
 * on-screen bounds of the thumbnail it was opened from.
 */
public class PhotoView extends ImageView {

    /** onTransformComplete status: the enter animation ended. */
    public static final int STATUS_IN = 1;
    /** onTransformComplete status: the exit animation ended. */
    public static final int STATUS_OUT = 2;

    public interface OnTransformListener {
        void onTransformComplete(int status);
    }

    private PhotoViewAttacher attacher;
    private OnTransformListener transformListener;
    private int originWidth, originHeight, originLeft, originTop;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attacher = new PhotoViewAttacher(this);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (attacher != null) attacher.update();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        attacher.update();
    }

    public void setMaxScale(float maxScale) {
        attacher.setMaxScale(maxScale);
    }

    public void setZoomable(boolean zoomable) {
        attacher.setZoomable(zoomable);
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        attacher.setOnViewTapListener(listener);
    }

    public void setOnTransformListener(OnTransformListener listener) {
        transformListener = listener;
    }

    /** Screen bounds of the thumbnail: width, height, left, top. */
    public void setOriginBounds(int width, int height, int left, int top) {
        originWidth = width;
        originHeight = height;
        originLeft = left;
        originTop = top;
    }

    public void transformIn() {
        post(new Runnable() {
            @Override
            public void run() {
                if (toOrigin()) {
                    animate().scaleX(1f).scaleY(1f).translationX(0).translationY(0).setDuration(250)
                            .setListener(endListener(STATUS_IN)).start();
                } else if (transformListener != null) {
                    transformListener.onTransformComplete(STATUS_IN);
                }
            }
        });
    }

    public void transformOut() {
        attacher.update();
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        if (originWidth <= 0 || originHeight <= 0 || getWidth() == 0 || getHeight() == 0) {
            animate().alpha(0f).setDuration(200).setListener(endListener(STATUS_OUT)).start();
            return;
        }
        setPivotX(0);
        setPivotY(0);
        animate().scaleX((float) originWidth / getWidth()).scaleY((float) originHeight / getHeight())
                .translationX(originLeft - loc[0] + getTranslationX()).translationY(originTop - loc[1] + getTranslationY())
                .setDuration(250).setListener(endListener(STATUS_OUT)).start();
    }

    /** Puts the view over the thumbnail's bounds; false when there are none to start from. */
    private boolean toOrigin() {
        if (originWidth <= 0 || originHeight <= 0 || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        setPivotX(0);
        setPivotY(0);
        setScaleX((float) originWidth / getWidth());
        setScaleY((float) originHeight / getHeight());
        setTranslationX(originLeft - loc[0]);
        setTranslationY(originTop - loc[1]);
        return true;
    }

    private Animator.AnimatorListener endListener(final int status) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animate().setListener(null);
                if (transformListener != null) {
                    transformListener.onTransformComplete(status);
                }
            }
        };
    }
}
