/*
 * Adds two things to the base PhotoView. For pinch zoom, when zoomable, touches go first to a
 * ScaleGestureDetector, which scales the whole view around the fingers between 1 and maxScale;
 * while a pinch is in progress, the base class does not see the events. For the transform, after
 * setOriginBounds, transformIn places the view over those bounds and animates it to its own size
 * and place, and transformOut animates the reverse. Both report STATUS_IN or STATUS_OUT to the
 * listener, and report at once when a size is missing.
 */
package com.welrovex.danke.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * The components library's PhotoView with pinch zoom up to a maximum scale, and a transform from
 * and back to the bounds of the picture it was opened from (the thumbnail on the page before).
 */
public class PhotoView extends com.welrovex.jdxkcompoents.widget.photo.PhotoView {
    /**
     * Values passed to onTransformComplete: STATUS_IN after transformIn, STATUS_OUT after
     * transformOut.
     */
    public static final int STATUS_IN = 1;
    public static final int STATUS_OUT = 2;
    private static final long TRANSFORM_DURATION = 250;

    private final ScaleGestureDetector scaleDetector;
    /**
     * Upper limit for pinch zoom; the lower limit is fixed at 1, so a pinch never shrinks the view
     * below its size.
     */
    private float maxScale = 3;
    private boolean zoomable = true;
    private int originWidth;
    private int originHeight;
    private int originLeft;
    private int originTop;
    private OnTransformListener onTransformListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: current scale 2 and a factor of 1.8 give 3.6, which is clamped to 3.
                float scale = Math.max(1f, Math.min(maxScale, getScaleX() * detector.getScaleFactor()));
                // Pivoting on the fingers' focus point makes the zoom grow from between the
                // fingers.
                setPivotX(detector.getFocusX());
                setPivotY(detector.getFocusY());
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    /** Switches pinch and double-tap zoom on or off. */
    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        isCanDoubleTap(zoomable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomable) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        // While a pinch is in progress, the base class gets nothing, so it does not also handle
        // the fingers as a pan or tap.
        if (scaleDetector.isInProgress()) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** Where, on screen, the picture was before it opened. */
    public void setOriginBounds(int width, int height, int left, int top) {
        this.originWidth = width;
        this.originHeight = height;
        this.originLeft = left;
        this.originTop = top;
    }

    public void setOnTransformListener(OnTransformListener listener) {
        this.onTransformListener = listener;
    }

    /** Grows the picture from its origin bounds to the view. */
    public void transformIn() {
        // Posted rather than run at once, so a view shown in this frame can be laid out first. If
        // its size is still zero, applyOrigin fails and the listener hears STATUS_IN with no
        // animation.
        post(new Runnable() {
            @Override
            public void run() {
                if (!applyOrigin()) {
                    notifyTransform(STATUS_IN);
                    return;
                }
                // Animates from the origin state applyOrigin just set back to scale 1 and no
                // translation.
                animate().scaleX(1f).scaleY(1f).translationX(0).translationY(0).setDuration(TRANSFORM_DURATION)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                notifyTransform(STATUS_IN);
                            }
                        }).start();
            }
        });
    }

    /** Shrinks the picture back to its origin bounds; the listener hears STATUS_OUT at the end. */
    public void transformOut() {
        if (originWidth <= 0 || originHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            notifyTransform(STATUS_OUT);
            return;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        setPivotX(0);
        setPivotY(0);
        // Example: a 1080×1920 view at screen 0,0 and an origin of 270×480 at 100,200 give scales
        // of 0.25 and translations of 100,200. The pivot at 0,0 carries the top-left corner onto
        // the origin's top-left.
        animate().scaleX(originWidth / (float) getWidth()).scaleY(originHeight / (float) getHeight())
                .translationX(originLeft - location[0]).translationY(originTop - location[1])
                .setDuration(TRANSFORM_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        notifyTransform(STATUS_OUT);
                    }
                }).start();
    }

    /** Puts the view over its origin bounds; false when those or the view's size are unknown. */
    private boolean applyOrigin() {
        if (originWidth <= 0 || originHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return false;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        setPivotX(0);
        setPivotY(0);
        setScaleX(originWidth / (float) getWidth());
        setScaleY(originHeight / (float) getHeight());
        // Translation is measured from where the view now is on screen, so the scaled view's
        // corner lands on originLeft and originTop.
        setTranslationX(originLeft - location[0]);
        setTranslationY(originTop - location[1]);
        return true;
    }

    private void notifyTransform(int status) {
        if (onTransformListener != null) {
            onTransformListener.onTransformComplete(status);
        }
    }

    public interface OnTransformListener {
        void onTransformComplete(int status);
    }
}
