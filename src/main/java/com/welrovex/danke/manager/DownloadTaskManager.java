package com.welrovex.danke.manager;

import com.welrovex.danke.callback.ViewStateListener;
import com.welrovex.danke.other.DownloadTask;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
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

        //synchronousQueue是直接提交给线程处理，如果达到max，不定义拒绝策略，就使用默认的
        SynchronousQueue<Runnable> synchronousQueue = new SynchronousQueue<>(false);
        // Three threads and a queue that holds nothing. A fourth concurrent task gets neither a
        // thread nor a slot, and the default policy rejects it with an exception.
        executor = new ThreadPoolExecutor(numThreads, numThreads, 0L, TimeUnit.MILLISECONDS, synchronousQueue);
    }

    public synchronized DownloadTask startDownload(String key, String url) {
        DownloadTask task = new DownloadTask(key, url, this);
        // A new task with an existing key replaces the map entry for that key.
        downloadTasks.put(key, task);
        task.executeOnExecutor(executor);
        return task;
    }

    @Override
    public void onIndexChanged(int index) {

    }

    @Override
    public void onTextChanged(String musicCode, boolean needAsset) {
        // musicCode is used as the task key, and the task is dropped from the map.
        downloadTasks.remove(musicCode);
    }

    @Override
    public void onRetry() {

    }
}
