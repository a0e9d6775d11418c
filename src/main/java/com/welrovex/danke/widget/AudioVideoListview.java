/*
 * ListView that reads vertical drags in dispatchTouchEvent and reports them to an UpDownListener,
 * while still passing every event on so normal scrolling works. Reports alternate: onSwipeUp fires
 * once, then only onSwipeDown can fire, then up again, tracked by triggerEnabled.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.welrovex.jdxkcompoents.utils.EmptyUtils;

/**
 * 处理listview的滑动
 */
public class AudioVideoListview extends ListView {

    /**
     * Minimum finger travel in pixels before a drag counts as a direction, taken from the
     * platform's ViewConfiguration.
     */
    private int touchSlop;

    private float touchDownY;

    private float currentY;

    /**
     * 滑动方向
     */
    private int scrollDirection;

    private UpDownListener upDownListener;

    /**
     * True means the next report will be onSwipeUp; false means onSwipeDown. The flag flips even
     * when no listener is set.
     */
    private boolean triggerEnabled = true;

    public interface UpDownListener {
        void onSwipeUp();

        void onSwipeDown();
    }

    public AudioVideoListview(Context context) {
        super(context);
        initTouchSlop();
    }

    public AudioVideoListview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop();
    }

    public AudioVideoListview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTouchSlop();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AudioVideoListview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initTouchSlop();
    }

    private void initTouchSlop() {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
        touchSlop = viewConfiguration.getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Start point of the gesture. scrollDirection is not reset here, so a new gesture
                // keeps the previous direction until it moves past the slop.
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                currentY = event.getY();
                // Example with a slop of 24 px: down at y=500, move to y=470 gives 30 > 24, so the
                // direction becomes 1 and onSwipeUp fires. Movement within 24 px keeps the old
                // direction.
                if (currentY - touchDownY > touchSlop) {
                    scrollDirection = 2;
                } else if (touchDownY - currentY > touchSlop) {
                    scrollDirection = 1;
                }
                if (scrollDirection == 1) {
                    if (triggerEnabled) {
                        if (EmptyUtils.isNotEmpty(upDownListener))
                            upDownListener.onSwipeUp();
                        // Flipping the flag makes later move events in the same direction report
                        // nothing.
                        triggerEnabled = !triggerEnabled;
                    }

                } else if (scrollDirection == 2) {
                    if (!triggerEnabled) {
                        if (EmptyUtils.isNotEmpty(upDownListener))
                            upDownListener.onSwipeDown();
                        triggerEnabled = !triggerEnabled;
                    }
                }
                break;
            default:
                break;
        }
        // Always delegates, so the list scrolls regardless of the listener.
        return super.dispatchTouchEvent(event);
    }

    public void setAudioVideoUpDownListener(UpDownListener upDownListener) {
        this.upDownListener = upDownListener;
    }

}
