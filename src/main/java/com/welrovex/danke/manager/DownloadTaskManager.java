/*
 * Runs DownloadTask jobs, each identified by a string key, on a fixed pool of three threads and
 * keeps each started task in a map by that key. startDownload creates the task with this manager
 * as its ViewStateListener, records it and submits it. onTextChanged drops the entry whose key
 * equals its musicCode argument, while the other two listener callbacks do nothing.
 */
package com.welrovex.danke.manager;

import com.welrovex.danke.callback.ViewStateListener;
import com.welrovex.danke.other.DownloadTask;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadTaskManager implements ViewStateListener {
    private static DownloadTaskManager instance;

    private HashMap<String, DownloadTask> downloadTasks = new HashMap<String, DownloadTask>();

    private ExecutorService executor;

    public static DownloadTaskManager getInstance() {
        if (instance == null) {
            instance = new DownloadTaskManager();
        }
        return instance;
    }

    private DownloadTaskManager() {
        int numThreads = 3;

        //taskQueue是无界队列，线程都在忙时，新任务排队等待空闲线程
        LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
        // Three threads and an unbounded queue. A fourth concurrent task waits in the queue
        // until one of the threads is free.
        executor = new ThreadPoolExecutor(numThreads, numThreads, 0L, TimeUnit.MILLISECONDS, taskQueue);
    }

    /**
     * Synchronized so that concurrent starts do not interleave map updates. Starting a key again
     * replaces the map entry but does not cancel the earlier task, which keeps running on the
     * pool.
     */
    public synchronized DownloadTask startDownload(String key, String url) {
        DownloadTask task = new DownloadTask(key, url, this);
        downloadTasks.put(key, task);
        task.executeOnExecutor(executor);
        return task;
    }

    @Override
    public void onIndexChanged(int index) {

    }

    @Override
    public void onTextChanged(String musicCode, boolean needAsset) {
        downloadTasks.remove(musicCode);
    }

    @Override
    public void onRetry() {

    }
}
