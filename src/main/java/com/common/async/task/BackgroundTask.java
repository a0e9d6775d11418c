/*
 * Adapts AsyncTask to tasks with no inputs or progress: subclasses implement the no-argument
 * doInBackground, and execute() starts them on the shared thread pool.
 */
package com.common.async.task;

import android.os.AsyncTask;

/**
 * A task whose doInBackground() runs off the main thread; onPreExecute() and
 * onPostExecute(result) run on the main thread. Tasks run side by side on the thread pool.
 */
public abstract class BackgroundTask<Result> extends AsyncTask<Void, Void, Result> {

    protected abstract Result doInBackground();

    @Override
    protected final Result doInBackground(Void... params) {
        return doInBackground();
    }

    public final BackgroundTask<Result> execute() {
        // The thread pool lets several tasks overlap; AsyncTask still allows only one execute per
        // instance.
        executeOnExecutor(THREAD_POOL_EXECUTOR);
        return this;
    }
}
