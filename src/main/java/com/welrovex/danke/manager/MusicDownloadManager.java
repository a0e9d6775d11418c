/*
 * Starts audio downloads through FileDownloader, records each download's state in the audio
 * download table, and relays progress to registered listeners. A start call builds tasks whose tag
 * 0 holds the MusicInfo and whose target path comes from the url and courseId. It then writes a
 * PRESTART row in the background, stores the task in downloadTasks by id, calls preStart on
 * listeners and starts the task. The shared taskListener receives every library callback; on
 * terminal callbacks it drops the task from downloadTasks and writes the final status found
 * through tag 0, and it forwards the task to listeners.
 */
package com.welrovex.danke.manager;

import android.content.ContentValues;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;

import com.common.async.task.BackgroundTask;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.database.AudioDownloadDao;
import com.welrovex.danke.util.DatabaseMapper;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadConnectListener;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MusicDownloadManager {

    private static final MusicDownloadManager instance = new MusicDownloadManager();

    private MusicDownloadManager() {
    }

    public static MusicDownloadManager getInstance() {
        return instance;
    }

    /**
     * Tasks in flight, keyed by the library's task id; entries are added at start and removed on
     * completed, paused, error and warn.
     */
    public SparseArray<BaseDownloadTask> downloadTasks = new SparseArray<>();
    private FileDownloadConnectListener downloadListener;
    private ArrayList<DownloadUpdateListener> listeners = new ArrayList<>();
    /**
     * One listener is shared by single and batch downloads; callbacks that only report progress
     * notify listeners, while terminal callbacks also clean up downloadTasks and, except for
     * paused, persist a status.
     */
    private FileDownloadListener taskListener = new FileDownloadListener() {
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            notifyTaskUpdate(task);
        }

        @Override
        protected void started(BaseDownloadTask task) {
            super.started(task);
            notifyTaskUpdate(task);
        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
            super.connected(task, etag, isContinue, soFarBytes, totalBytes);
            notifyTaskUpdate(task);
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            notifyTaskUpdate(task);
        }

        @Override
        protected void blockComplete(BaseDownloadTask task) {
            notifyBlockComplete(task);
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            // Removing first means the listeners called just below no longer find this task in
            // downloadTasks.
            downloadTasks.remove(task.getId());
            saveDownloadStatus(task, "COMPLETED");
            notifyTaskUpdate(task);
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // A pause frees the entry but writes no status, so the stored row keeps whatever
            // status it had before.
            downloadTasks.remove(task.getId());
            notifyTaskUpdate(task);
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            downloadTasks.remove(task.getId());
            saveDownloadStatus(task, "ERROR");
            notifyTaskUpdate(task);
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            downloadTasks.remove(task.getId());
            saveDownloadStatus(task, "WARN");
            notifyTaskUpdate(task);
        }
    };

    public void startDownload(MusicInfo musicInfo, List<MusicInfo> batchList) {
        // When EmptyUtils reports the MusicInfo empty, nothing is started and no listener is
        // notified.
        if (EmptyUtils.isEmpty(musicInfo)) {
            return;
        }
        // Tag key 0 carries the MusicInfo so saveDownloadStatus can find the courseId when the
        // task ends; the file path is derived from the url and courseId.
        BaseDownloadTask task = FileDownloader.getImpl().create(musicInfo.url).setPath(FileStorage.getUserAudioFile(musicInfo.url, musicInfo.courseId).getAbsolutePath()).setListener(taskListener).setTag(0, musicInfo);
        // The database write runs on a background task, so it may still be pending when the
        // download starts.
        saveTaskToDb(musicInfo, batchList);
        downloadTasks.put(task.getId(), task);
        notifyPreStart();
        task.start();
    }

    public void startDownloadBatch(List<MusicInfo> batchs, List<MusicInfo> batchList) {
        if (EmptyUtils.isEmpty(batchs)) {
            return;
        }
        List<BaseDownloadTask> tasks = new ArrayList<>();
        FileDownloadQueueSet queueSet = new FileDownloadQueueSet(taskListener);
        for (int i = 0; i < batchs.size(); i++) {
            MusicInfo musicInfo = batchs.get(i);
            // Batch tasks get no listener of their own; the queue set built with taskListener
            // supplies it.
            BaseDownloadTask task = FileDownloader.getImpl().create(musicInfo.url).setPath(FileStorage.getUserAudioFile(musicInfo.url, musicInfo.courseId).getAbsolutePath()).setTag(0, musicInfo);
            tasks.add(task);
            downloadTasks.put(task.getId(), task);
        }
        saveTaskListToDb(batchs, batchList);
        notifyPreStart();
        // downloadTogether runs the tasks in parallel rather than one after another.
        queueSet.downloadTogether(tasks);
        queueSet.start();
    }

    public void bindDownloadService(WeakReference<AppCompatActivity> reference) {
        // Binding and listener registration happen only while the service is not connected, so
        // repeat calls while connected do nothing.
        if (!FileDownloader.getImpl().isServiceConnected()) {
            FileDownloader.getImpl().bindService();
            registerDownloadListener(reference);
        }
    }

    public void release() {
        unregisterDownloadListener();
    }

    private void registerDownloadListener(final WeakReference<AppCompatActivity> reference) {
        // Removes any earlier connect listener so at most one is registered with FileDownloader.
        if (downloadListener != null) {
            FileDownloader.getImpl().removeServiceConnectListener(downloadListener);
        }
        downloadListener = new FileDownloadConnectListener() {
            @Override
            public void connected() {
                // Both callbacks only check whether the activity is still referenced and return;
                // no other work is done on connect or disconnect.
                if (reference != null && reference.get() != null) {
                    return;
                }
            }

            @Override
            public void disconnected() {
                if (reference != null && reference.get() != null) {
                    return;
                }
            }
        };
        FileDownloader.getImpl().addServiceConnectListener(downloadListener);
    }

    private void unregisterDownloadListener() {
        // Clears the field so a later registerDownloadListener has no earlier listener to remove.
        FileDownloader.getImpl().removeServiceConnectListener(downloadListener);
        downloadListener = null;
    }

    public void addListener(DownloadUpdateListener listener) {
        // Duplicates are ignored, so a listener added twice is still called once per event.
        if (EmptyUtils.isNotEmpty(listener) && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 移除监听
     *
     * @param listener 要移除的监听
     */
    public void removeListener(DownloadUpdateListener listener) {
        if (EmptyUtils.isNotEmpty(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Callbacks for the UI: preStart fires once per start call before the task or queue starts,
     * update on each progress or state change, and blockCompleteUpdate when the library reports
     * block completion.
     */
    public interface DownloadUpdateListener {
        void preStart();

        void update(BaseDownloadTask base);

        void blockCompleteUpdate(BaseDownloadTask base);
    }


    /**
     * Looks up the MusicInfo from tag 0 and, in the background, sets that course row's
     * downloadStatus and refreshes startDownloadTime; tasks without that tag are skipped.
     */
    private void saveDownloadStatus(final BaseDownloadTask task, final String status) {
        final MusicInfo musicInfo = (MusicInfo) task.getTag(0);
        if (EmptyUtils.isNotEmpty(musicInfo)) {
            new BackgroundTask() {
                @Override
                protected Object doInBackground() {
                    return saveStatus();
                }

                protected Void saveStatus() {
                    // Locking on the class object serializes this write with the other database
                    // writes in this manager, which all run on background tasks.
                    synchronized (MusicDownloadManager.class) {
                        ContentValues values = new ContentValues();
                        values.put("downloadStatus", status);
                        values.put("startDownloadTime", DateUtils.getCorrectedTime());
                        AudioDownloadDao.getInstance().updateByCourse(values, musicInfo.courseId);
                        return null;
                    }
                }
            }.execute();
        }
    }


    /**
     * Inserts or updates one PRESTART row per course, then rewrites the ordering fields for the
     * whole batch list.
     */
    private void saveTaskListToDb(final List<MusicInfo> infos, final List<MusicInfo> batchList) {
        if (EmptyUtils.isNotEmpty(infos)) {
            new BackgroundTask() {
                @Override
                protected Object doInBackground() {
                    return saveTasks();
                }

                protected Void saveTasks() {
                    synchronized (MusicDownloadManager.class) {
                        for (int i = 0; i < infos.size(); i++) {
                            MusicInfo musicInfo = infos.get(i);
                            ContentValues contentValues = DatabaseMapper.toContentValues(musicInfo);
                            contentValues.put("downloadStatus", "PRESTART");
                            contentValues.put("startDownloadTime", DateUtils.getCorrectedTime());
                            AudioDownloadDao.getInstance().updateOrInsert(contentValues, musicInfo.courseId);
                        }
                        if (EmptyUtils.isNotEmpty(batchList)) {
                            //更新批量下载list的顺序
                            for (int i = 0; i < batchList.size(); i++) {
                                MusicInfo batchMusic = batchList.get(i);
                                ContentValues values = new ContentValues();
                                values.put("albumTitle", batchMusic.albumTitle);
                                values.put("courseTitle", batchMusic.courseTitle);
                                values.put("name", batchMusic.name);
                                // orderIndex is the position in batchList, so a list of three
                                // courses gets 0, 1 and 2 in that order, independent of the infos
                                // being downloaded.
                                values.put("orderIndex", i);
                                AudioDownloadDao.getInstance().updateByCourse(values, batchMusic.courseId);
                            }
                        }
                        return null;
                    }
                }
            }.execute();
        }
    }


    /**
     * Does the same write as saveTaskListToDb for a single MusicInfo: PRESTART status and current
     * time, then the batch list order.
     */
    private void saveTaskToDb(final MusicInfo musicInfo, final List<MusicInfo> batchList) {
        if (EmptyUtils.isNotEmpty(musicInfo)) {
            new BackgroundTask() {
                @Override
                protected Object doInBackground() {
                    return saveTask();
                }

                protected Void saveTask() {
                    synchronized (MusicDownloadManager.class) {
                        ContentValues contentValues = DatabaseMapper.toContentValues(musicInfo);
                        contentValues.put("downloadStatus", "PRESTART");
                        contentValues.put("startDownloadTime", DateUtils.getCorrectedTime());
                        AudioDownloadDao.getInstance().updateOrInsert(contentValues, musicInfo.courseId);
                        if (EmptyUtils.isNotEmpty(batchList)) {
                            //更新批量下载list的顺序
                            for (int i = 0; i < batchList.size(); i++) {
                                MusicInfo batchMusic = batchList.get(i);
                                ContentValues values = new ContentValues();
                                values.put("albumTitle", batchMusic.albumTitle);
                                values.put("courseTitle", batchMusic.courseTitle);
                                values.put("name", batchMusic.name);
                                values.put("orderIndex", i);
                                AudioDownloadDao.getInstance().updateByCourse(values, batchMusic.courseId);
                            }
                        }
                        return null;
                    }
                }
            }.execute();
        }
    }

    /**
     * Each notify method returns early when no listeners are registered and otherwise calls every
     * listener in registration order.
     */
    private void notifyBlockComplete(BaseDownloadTask task) {
        if (EmptyUtils.isEmpty(listeners)) {
            return;
        }
        for (DownloadUpdateListener caster : listeners) {
            caster.blockCompleteUpdate(task);
        }
    }

    private void notifyTaskUpdate(BaseDownloadTask task) {
        if (EmptyUtils.isEmpty(listeners)) {
            return;
        }
        for (DownloadUpdateListener caster : listeners) {
            caster.update(task);
        }
    }

    private void notifyPreStart() {
        if (EmptyUtils.isEmpty(listeners)) {
            return;
        }
        for (DownloadUpdateListener caster : listeners) {
            caster.preStart();
        }
    }
}
