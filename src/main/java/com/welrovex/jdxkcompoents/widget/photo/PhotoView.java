/*
 * Shows a picture and sends every touch through a GestureDetector first. A confirmed single tap
 * goes to the tap listener, and a double tap toggles a 2× view scale around the tapped point. When
 * a GIF is loaded, onDraw draws the current Movie frame itself and posts the next frame. Without
 * one, it falls back to the normal ImageView drawing.
 */
package com.welrovex.jdxkcompoents.widget.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;

/**
 * A full-screen picture: a tap is reported, a double tap zooms in and out (unless switched off),
 * and setFile plays a GIF file.
 */
public class PhotoView extends ImageView {
    private static final float ZOOM = 2f;

    private final GestureDetector gestureDetector;
    private PhotoViewAttacher.OnViewTapListener onViewTapListener;
    private boolean canDoubleTap = true;
    /**
     * Toggled by each accepted double tap. clear and setFile leave it unchanged.
     */
    private boolean zoomed;
    private Movie movie;
    /**
     * 0 means not started yet; the first draw sets it.
     */
    private long movieStart;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes the detector receive the rest of the gesture,
                // which tap and double-tap detection need.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onViewTapListener != null) {
                    onViewTapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zoom is refused while a GIF is loaded or double tap is switched off. The event
                // then falls through to the ImageView.
                if (!canDoubleTap || movie != null) {
                    return false;
                }
                zoomed = !zoomed;
                if (zoomed) {
                    setScaleX(ZOOM);
                    setScaleY(ZOOM);
                    // The pivot is the tap point in view coordinates, so the tapped spot stays put
                    // while the rest grows around it.
                    setPivotX(e.getX());
                    setPivotY(e.getY());
                } else {
                    setScaleX(1f);
                    setScaleY(1f);
                }
                return true;
            }
        });
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        this.onViewTapListener = listener;
    }

    /**
     * Sets the flag rather than reading it, despite the "is" name.
     */
    public void isCanDoubleTap(boolean canDoubleTap) {
        this.canDoubleTap = canDoubleTap;
    }

    /** Plays the GIF in the file. */
    public void setFile(File file) {
        // Resetting movieStart makes playback begin at the first frame on the next draw.
        movie = Movie.decodeFile(file.getAbsolutePath());
        movieStart = 0;
        invalidate();
    }

    /** Stops the GIF. */
    public void clear() {
        movie = null;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no usable movie, including a failed decode, the ImageView's own drawable is drawn.
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        // A zero duration is treated as a 1000 ms loop, which avoids a modulo by zero.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        // The frame time is the elapsed time wrapped by the duration: 2500 ms into a 1000 ms GIF
        // shows the frame at 500.
        movie.setTime((int) ((now - movieStart) % duration));
        // Fits the GIF inside the view. For a 1080×1920 view and a 540×300 GIF, the scale is
        // min(2, 6.4) = 2, and the translate of (0, 660) centres it vertically.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
        canvas.save();
        canvas.concat(matrix);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Asks for the next frame each time, so a loaded GIF keeps animating until clear removes
        // the movie.
        postInvalidateOnAnimation();
    }
}
