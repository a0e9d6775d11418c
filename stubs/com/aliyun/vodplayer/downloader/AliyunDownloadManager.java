// Stand-in for the Aliyun VOD player SDK (com.aliyun.vodplayer, not served by a registry): own code,
// written from the project's callers. There is no Aliyun VOD service behind it.
package com.aliyun.vodplayer.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.vodplayer.media.AliyunPlayAuth;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the download tasks and reports their states to the listeners (on the main thread).
 * Without the Aliyun VOD service a play authorisation resolves to no file, so preparing or
 * starting a task ends in onError; stopping and removing work as asked.
 */
public class AliyunDownloadManager {
    public static final int ERROR_NO_SERVICE = -1;
    private static final String NO_SERVICE = "Aliyun VOD service not available in this build";
    private static AliyunDownloadManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AliyunDownloadInfoListener> listeners = new ArrayList<>();
    private final List<AliyunDownloadMediaInfo> tasks = new ArrayList<>();
    private AliyunDownloadConfig config = new AliyunDownloadConfig();
    private AliyunRefreshPlayAuthCallback refreshAuthCallback;

    private AliyunDownloadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AliyunDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new AliyunDownloadManager(context);
        }
        return instance;
    }

    /** The folder downloads go to (the configured one, else one in the app's files); for DownloadUtils. */
    public static String saveDir(Context context) {
        AliyunDownloadManager m = instance;
        if (m != null && m.config.downloadDir != null) {
            return m.config.downloadDir;
        }
        return new java.io.File(context.getFilesDir(), "aliyun_download").getAbsolutePath();
    }

    public void setDownloadConfig(AliyunDownloadConfig config) {
        this.config = config;
    }

    public void addDownloadInfoListener(AliyunDownloadInfoListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setRefreshAuthCallBack(AliyunRefreshPlayAuthCallback callback) {
        this.refreshAuthCallback = callback;
    }

    public List<AliyunDownloadMediaInfo> getDownloadingMedias() {
        List<AliyunDownloadMediaInfo> result = new ArrayList<>();
        for (AliyunDownloadMediaInfo info : tasks) {
            if (info.getStatus() != AliyunDownloadMediaInfo.Status.Complete) {
                result.add(info);
            }
        }
        return result;
    }

    public List<AliyunDownloadMediaInfo> getUnfinishedDownload() {
        return getDownloadingMedias();
    }

    /** Resolving the authorisation needs the Aliyun service, so this reports an error. */
    public void prepareDownloadMedia(AliyunPlayAuth playAuth) {
        final AliyunDownloadMediaInfo info = new AliyunDownloadMediaInfo(playAuth.getVid(), playAuth.getQuality());
        fail(info);
    }

    public void addDownloadMedia(AliyunDownloadMediaInfo info) {
        if (info != null && !tasks.contains(info)) {
            tasks.add(info);
        }
    }

    public void startDownloadMedia(AliyunDownloadMediaInfo info) {
        if (info != null) {
            fail(info);
        }
    }

    public void stopDownloadMedia(final AliyunDownloadMediaInfo info) {
        if (info == null) {
            return;
        }
        info.setStatus(AliyunDownloadMediaInfo.Status.Stop);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AliyunDownloadInfoListener l : new ArrayList<>(listeners)) {
                    l.onStop(info);
                }
            }
        });
    }

    public void removeDownloadMedia(AliyunDownloadMediaInfo info) {
        tasks.remove(info);
    }

    private void fail(final AliyunDownloadMediaInfo info) {
        info.setStatus(AliyunDownloadMediaInfo.Status.Error);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AliyunDownloadInfoListener l : new ArrayList<>(listeners)) {
                    l.onError(info, ERROR_NO_SERVICE, NO_SERVICE, null);
                }
            }
        });
    }
}
