/*
 * Turns a stream of MotionEvents into three callbacks: pinch scale, drag deltas and fling
 * velocities. create() always builds a ScaleHandler, whose onTouchEvent passes each event through
 * three layers in order. The ScaleGestureDetector comes first, then MultiPointerHandler picks
 * which finger's coordinates to read, then SimpleTouchHandler applies the touch-slop and fling
 * thresholds and calls the listener. The layers share lastX, lastY and the active pointer index,
 * so each event must reach all three in that order. The listener is called synchronously from
 * onTouchEvent.
 */
package com.welrovex.danke.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * 手势
 */
public abstract class GestureHandler {
    /**
     * The handlers call this without a null check, so it must be set before any event arrives, as
     * create() does.
     */
    GestureListener listener;

    /**
     * onScale2 receives the detector's per-event scale factor and focus point, onMove the pixel
     * delta since the last reported position, and onFling the lift-off point with sign-flipped
     * velocities in pixels per second.
     */
    public interface GestureListener {
        void onScale2(float scaleFactor, float centerX, float centerY);

        void onFling(float startX, float startY, float velocityX, float velocityY);

        void onMove(float dx, float dy);
    }

    public static GestureHandler create(Context context, GestureListener listener) {
        int sdkVersion = Build.VERSION.SDK_INT;
        // A ScaleHandler is built whatever the SDK level, so callers get scaling, pointer
        // switching and drag/fling detection together.
        GestureHandler gestureHandler = new ScaleHandler(context);
        gestureHandler.listener = listener;
        return gestureHandler;
    }

    /**
     * 是否在进行手势处理
     */
    public abstract boolean isInProgress();

    /**
     * 处理触摸事件
     */
    public abstract boolean onTouchEvent(MotionEvent event);

    /**
     * 简单的触摸事件处理
     */
    private static class SimpleTouchHandler extends GestureHandler {
        /**
         * Becomes true once a move travels touchSlop from the recorded point and stays true until
         * the next ACTION_DOWN; it gates onMove, move sampling and fling.
         */
        private boolean dragging;
        private VelocityTracker velocityTracker;
        final float minFlingVelocity; //:手指滑动的最小速度，大于该值才认定为fling事件
        final float touchSlop; //:因为手指拖动屏幕的过程中，难免会有一些抖动，因此需要一个最小值，滑动距离小于该值时不认定为拖动
        /**
         * Position last delivered to onMove: set on ACTION_DOWN, then updated only while dragging;
         * MultiPointerHandler overwrites it when the tracked finger changes.
         */
        float lastX;
        float lastY;

        public SimpleTouchHandler(Context context) {
            ViewConfiguration config = ViewConfiguration.get(context);
            this.minFlingVelocity = config.getScaledMinimumFlingVelocity();
            this.touchSlop = config.getScaledTouchSlop();
        }

        /**
         * 取得X坐标
         */
        float getTouchX(MotionEvent event) {
            return event.getX();
        }

        /**
         * 取得Y坐标
         */
        float getTouchY(MotionEvent event) {
            return event.getY();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The action is not masked here, so secondary-pointer down and up events match none of
            // these cases and leave this layer's state untouched.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A fresh tracker per gesture, recycled on ACTION_UP or ACTION_CANCEL; the
                    // null checks below cover events that arrive without a preceding ACTION_DOWN.
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                    lastX = getTouchX(event);
                    lastY = getTouchY(event);
                    dragging = false;
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging && velocityTracker != null) {
                        lastX = getTouchX(event);
                        lastY = getTouchY(event);
                        velocityTracker.addMovement(event);
                        // 1000 gives pixels per second, the same unit as the scaled minimum fling
                        // velocity.
                        velocityTracker.computeCurrentVelocity(1000);
                        float velocityX = velocityTracker.getXVelocity();
                        float velocityY = velocityTracker.getYVelocity();
                        // Only the faster axis has to pass: with velocityX -800, velocityY 300 and
                        // minFlingVelocity 50, max(800, 300) = 800 passes and onFling receives
                        // (800, -300).
                        if (Math.max(Math.abs(velocityX), Math.abs(velocityY)) >= minFlingVelocity) {
                            listener.onFling(lastX, lastY, -velocityX, -velocityY);
                        }
                    }
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float currentX = getTouchX(event);
                    float currentY = getTouchY(event);
                    // Before dragging starts, lastX and lastY still hold the down point, so the
                    // slop test measures total travel and the first onMove delivers that whole
                    // accumulated delta, slop included.
                    float dx = currentX - lastX;
                    float dy = currentY - lastY;
                    if (!dragging) {
                        //判断滑动位移，如果大于阈值，则认定为拖动事件
                        dragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
                    }
                    // Moves inside the slop never reach the tracker; only the down event and moves
                    // after the drag starts are sampled.
                    if (dragging) {
                        listener.onMove(dx, dy);
                        lastX = currentX;
                        lastY = currentY;
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(event);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
            }
            return true;
        }

        @Override
        public boolean isInProgress() {
            // Drags and flings never count as in progress; only ScaleHandler overrides this with
            // the detector's state.
            return false;
        }
    }

    /**
     * 多点触摸事件处理
     */
    @TargetApi(5)
    private static class MultiPointerHandler extends SimpleTouchHandler {
        private int activePointerId = -1;
        private int activePointerIndex = 0;

        public MultiPointerHandler(Context context) {
            super(context);
        }

        @Override
        float getTouchX(MotionEvent event) {
            try {
                // If reading the tracked index throws, the first pointer's coordinate is used
                // instead.
                return event.getX(activePointerIndex);
            } catch (Exception e) {
                return event.getX();
            }
        }

        @Override
        float getTouchY(MotionEvent event) {
            try {
                return event.getY(activePointerIndex);
            } catch (Exception e) {
                return event.getY();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Masking strips the pointer-index bits so ACTION_POINTER_UP matches whichever finger
            // lifts.
            int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;
            switch (actionMasked) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = event.getPointerId(0);
                    break;
                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == activePointerId) {
                        //原跟踪的手指已经放开了屏幕,用另外一个手指继续跟踪
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        activePointerId = event.getPointerId(newPointerIndex);
                        // Resetting the last position to the new finger keeps the next move delta
                        // from jumping by the distance between the two fingers.
                        lastX = event.getX(newPointerIndex);
                        lastY = event.getY(newPointerIndex);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    activePointerId = -1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    activePointerId = -1;
                    break;
            }
            // Resolved after the switch and before super runs, so the getters read the right
            // finger for this same event; with no tracked finger it looks up pointer id 0.
            activePointerIndex = event.findPointerIndex(activePointerId != -1 ? activePointerId : 0);
            return super.onTouchEvent(event);
        }
    }

    /**
     * 支持触摸事件处理和多点触摸事件处理
     */
    @TargetApi(8)
    private static class ScaleHandler extends MultiPointerHandler {
        private final ScaleGestureDetector detector;
        private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                listener.onScale2(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning true accepts every pinch, so the detector goes on to call onScale.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // no action.
            }
        };

        public ScaleHandler(Context context) {
            super(context);
            detector = new ScaleGestureDetector(context, scaleListener);
        }

        @Override
        public boolean isInProgress() {
            return detector.isInProgress();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The detector sees every event first, but drag handling still runs on the same
            // events, so onMove and onFling can fire during a pinch; isInProgress lets callers
            // tell them apart.
            detector.onTouchEvent(event);
            return super.onTouchEvent(event);
        }
    }
}
