/*
 * Holds the current video parameters and persists their serializable part per user through
 * ObjectStore, loading and saving on background tasks. saveCache does nothing until a load has
 * finished, because it checks the loaded flag. setActive(false) triggers a save, and clearCache
 * empties both beans.
 */
package com.welrovex.danke.manager;

import com.common.async.task.BackgroundTask;
import com.welrovex.danke.bean.VideoNoSerBean;
import com.welrovex.danke.bean.VideoSerBean;
import com.welrovex.danke.util.ObjectStore;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;

import java.io.Serializable;

/**
 * 视频参数缓存，按用户在后台读取和保存
 */
public class VideoCacheManager {
    public VideoSerBean videoSerBean = new VideoSerBean();
    public VideoNoSerBean videoNoSerBean = new VideoNoSerBean();
    private static VideoCacheManager instance;

    public static synchronized VideoCacheManager getInstance() {
        if (instance == null) {
            instance = new VideoCacheManager();
        }
        return instance;
    }

    private boolean loaded;
    private boolean saving;
    private BackgroundTask loadTask;
    private BackgroundTask saveTask;

    public void loadCache() {
        // A running load is cancelled before a new one starts, so only the latest load task is
        // kept.
        if (EmptyUtils.isNotEmpty(loadTask)) {
            if (!loadTask.isCancelled()) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }
        loadTask = new BackgroundTask() {
            @Override
            protected Object doInBackground() {
                return loadCacheInBackground();
            }

            protected Void loadCacheInBackground() {
                // The key is videoSerBean plus the uid stored under last_login/uid, or plus -1
                // when none is stored.
                Serializable object = ObjectStore.loadObject("videoSerBean" + SharedPrefsStore.getInstance().getLong(
                        "last_login", "uid", -1L));
                // The loaded flag is set whether or not a cache was found, so a missing or
                // unreadable entry still allows later saves.
                if (EmptyUtils.isNotEmpty(object) && object instanceof VideoSerBean) {
                    VideoSerBean cacheVideoSerBean = (VideoSerBean) object;
                    // Copies into the existing videoSerBean rather than replacing the field, so
                    // references to it stay valid.
                    videoSerBean.cloneParams(cacheVideoSerBean);
                    markLoaded();
                } else {
                    markLoaded();
                }
                return null;
            }
        };
        loadTask.execute();
    }

    private void markLoaded() {
        this.loaded = true;
    }

    public void saveCache(final boolean clearAfterSave) {
        // Nothing is saved before the first load completes or while another save is in progress.
        if (!loaded || saving) {
            return;
        }

        if (EmptyUtils.isNotEmpty(saveTask)) {
            if (!saveTask.isCancelled()) {
                saveTask.cancel(true);
                saveTask = null;
            }
        }

        saveTask = new BackgroundTask() {
            @Override
            protected Object doInBackground() {
                return saveInBackground();
            }

            @Override
            protected void onPostExecute(Object o) {
                finishSave((Void) o);
            }

            protected Void saveInBackground() {
                if (isCancelled()) {
                    return null;
                }
                // saving is raised only once the background work begins, and it is reset in
                // onPostExecute or onCancelled.
                saving = true;
                synchronized (VideoCacheManager.class) {
                    // The save key uses the uid stored under last_login/last_uid, with -1 as the
                    // default.
                    long uid = SharedPrefsStore.getInstance().getLong("last_login", "last_uid", -1L);
                    ObjectStore.saveObject(videoSerBean, "videoSerBean" + uid);
                    // Clearing inside the lock happens after the write, so the saved file keeps
                    // the values.
                    if (clearAfterSave) {
                        clearCache();
                    }
                }
                return null;
            }

            protected void finishSave(Void result) {
                super.onPostExecute(result);
                saving = false;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                saving = false;
            }
        };
        saveTask.execute();
    }

    /**
     * Switching off (app in the background, player back to portrait) saves the parameters.
     */
    public void setActive(boolean active) {
        if (!active) {
            saveCache(false);
        }
    }

    public void clearCache() {
        videoSerBean.clear();
        videoNoSerBean.clear();
    }

}
