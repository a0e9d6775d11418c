/*
 * ListView that installs its own ScrollImageAdapter and keeps scrolling itself while attached to a
 * window. Attaching starts a single-thread scheduler that runs AutoScrollTask every 20 ms, and the
 * task only sends message 1 to its WeakHandler. The actual scroll happens in handleMessage, by
 * scrollStep pixels with zero duration. Detaching cancels the schedule, shuts the scheduler down
 * and clears queued messages so the cycle can start again.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.ListView;

import com.welrovex.danke.adapter.ScrollImageAdapter;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScrollableImageView extends ListView {


    public ScrollableImageView(Context context) {
        super(context);
        initAdapter();
    }

    public ScrollableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAdapter();
    }

    public ScrollableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAdapter();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ScrollableImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAdapter();
    }

    private void initAdapter() {
        ScrollImageAdapter adapter = new ScrollImageAdapter();
        setAdapter(adapter);
    }

    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scrollFuture;
    private AutoScrollTask scrollTask;

    /**
     * Static, so it refers only to the list passed in and holds no implicit reference to an outer
     * instance.
     */
    private static class AutoScrollTask implements MessageHandlerCallback, Runnable {
        public HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);

        private ListView listView;
        private int scrollStep = 1;//滚动速度

        public AutoScrollTask(ListView listView) {
            this.listView = listView;
        }

        @Override
        public void run() {
            // Runs on the scheduler thread and only queues a message; the list itself is scrolled
            // in handleMessage.
            handler.sendEmptyMessage(1);
        }

        @Override
        public void handleMessage(Message msg) {
            // At 1 px per 20 ms tick the list moves about 50 px per second; the message's contents
            // are not read.
            listView.smoothScrollBy(scrollStep, 0);
        }
    }

    public void startAutoScroll() {
        // The null check makes a second start a no-op while a scheduler exists.
        if (scheduler == null) {
            scheduler = Executors.newScheduledThreadPool(1);
            scrollTask = new AutoScrollTask(this);
            scrollFuture = scheduler.scheduleAtFixedRate(scrollTask, 100, 20, TimeUnit.MILLISECONDS);//延迟0.1秒开始执行，之后每0.02秒执行一遍，实现连续平滑滚动
        }
    }

    public void stopAutoScroll() {
        if (scrollFuture != null) {
            // Cancels with interrupt, shuts the scheduler down, then removes messages already
            // queued on the handler; nulling the fields lets startAutoScroll build a fresh set
            // next time.
            scrollFuture.cancel(true);
            scrollFuture = null;
        }
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
        if (scrollTask != null) {
            if (scrollTask.handler != null) {
                scrollTask.handler.removeCallbacksAndMessages(null);
            }
            scrollTask = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoScroll();
    }
}
