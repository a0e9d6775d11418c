/*
 * Adds scroll reporting to an X5 web view. Both constructors register one callback client. That
 * client receives the inner view's touch, scroll and over-scroll calls and passes each straight to
 * the matching super_ method, so the default behaviour is kept. Only onScrollChanged does more: it
 * stores the new vertical position and then tells the listener. getmCurrentScrollY reads that
 * stored value, so it stays 0 until the first scroll change arrives.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewCallbackClient;

/**
 * X5 web view that reports its page's scrolling to a ScrollListener. The X5 view wraps the real
 * one, so scrolling is heard through its callback client, which hands every call back to the
 * default handling.
 */
public class CustomWebview extends WebView {
    /**
     * Null until setOnScrollChangeListener is called; until then scroll changes are only stored,
     * not reported.
     */
    private ScrollListener scrollListener;
    /** The page's vertical scroll, as last reported. */
    private int mCurrentScrollY;

    /**
     * Initialised after the WebView super constructor returns and before the constructor body
     * runs, so it already exists when setWebViewCallbackClient is called.
     */
    private final WebViewCallbackClient callbackClient = new WebViewCallbackClient() {
        @Override
        public boolean onTouchEvent(MotionEvent event, View view) {
            return super_onTouchEvent(event);
        }

        @Override
        public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent, View view) {
            return super_overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event, View view) {
            return super_dispatchTouchEvent(event);
        }

        @Override
        public void computeScroll(View view) {
            super_computeScroll();
        }

        @Override
        public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY, View view) {
            super_onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event, View view) {
            return super_onInterceptTouchEvent(event);
        }

        @Override
        public void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY, View view) {
            super_onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
            // Stored before the listener runs, so a listener that calls getmCurrentScrollY already
            // sees the new position.
            mCurrentScrollY = scrollY;
            if (scrollListener != null) {
                scrollListener.onScroll(scrollX, scrollY, oldScrollX, oldScrollY);
            }
        }

        @Override
        public void invalidate() {
        }
    };

    public CustomWebview(Context context) {
        super(context);
        setWebViewCallbackClient(callbackClient);
    }

    public CustomWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewCallbackClient(callbackClient);
    }

    public void setOnScrollChangeListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    public int getmCurrentScrollY() {
        return mCurrentScrollY;
    }

    public interface ScrollListener {
        void onScroll(int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }
}
