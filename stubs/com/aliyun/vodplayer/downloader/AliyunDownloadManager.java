// Stand-in for the Aliyun VOD player SDK (com.aliyun.vodplayer, not served by a registry): own code,
// written from the project's callers. The VOD service behind it is its stand-in on this machine
// (VodPlayInfo).
package com.aliyun.vodplayer.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.media.VodPlayInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Keeps the download tasks and reports their states to the listeners (on the main thread).
 * Preparing resolves the play authorisation with the VOD service (VodPlayInfo) into one task per
 * quality, saved as {vid}_{QUALITY}.mp4 in the download folder (a task whose file is there is
 * Complete); starting fetches the task's file there (at most the configured number at once,
 * the rest wait) with its progress; a refusal or a failed transfer ends in onError. Stopping
 * and removing end a transfer; a file is saved only when complete.
 */
public class AliyunDownloadManager {
    private static AliyunDownloadManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AliyunDownloadInfoListener> listeners = new ArrayList<>();
    private final List<AliyunDownloadMediaInfo> tasks = new ArrayList<>();
    private AliyunDownloadConfig config = new AliyunDownloadConfig();
    private AliyunRefreshPlayAuthCallback refreshAuthCallback;
    private ExecutorService transfers;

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

    /**
     * This stub only stores the callback and never calls it, while the Aliyun SDK calls it to get
     * a new play auth for a download whose auth has expired.
     */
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

    /** Asks the VOD service for the video's qualities, then reports them through onPrepared. */
    public void prepareDownloadMedia(final AliyunPlayAuth playAuth) {
        final AliyunDownloadMediaInfo asked = new AliyunDownloadMediaInfo(playAuth.getVid(), playAuth.getQuality());
        background(new Runnable() {
            @Override
            public void run() {
                final List<AliyunDownloadMediaInfo> medias = new ArrayList<>();
                try {
                    VodPlayInfo info = VodPlayInfo.ask(playAuth);
                    for (int i = 0; i < info.count(); i++) {
                        AliyunDownloadMediaInfo media = new AliyunDownloadMediaInfo(playAuth.getVid(), info.quality(i));
                        media.url = info.url(i);
                        media.size = info.size(i);
                        File file = new File(saveDir(context), media.getVid() + "_" + media.getQuality().toUpperCase() + ".mp4");
                        media.savePath = file.getAbsolutePath();
                        if (file.isFile()) {
                            media.size = file.length();
                            media.progress = 100;
                            media.setStatus(AliyunDownloadMediaInfo.Status.Complete);
                        } else {
                            media.setStatus(AliyunDownloadMediaInfo.Status.Prepare);
                        }
                        medias.add(media);
                    }
                } catch (VodPlayInfo.Refused e) {
                    fail(asked, e.code, e.getMessage());
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (AliyunDownloadInfoListener l : new ArrayList<>(listeners)) {
                            l.onPrepared(medias);
                        }
                    }
                });
            }
        });
    }

    public void addDownloadMedia(AliyunDownloadMediaInfo info) {
        if (info != null && !tasks.contains(info)) {
            tasks.add(info);
        }
    }

    public void startDownloadMedia(final AliyunDownloadMediaInfo info) {
        if (info == null) {
            return;
        }
        if (info.url == null) {
            fail(info, -1, "not prepared: " + info.getVid());
            return;
        }
        final Object run = new Object();
        info.run = run;
        info.setStatus(AliyunDownloadMediaInfo.Status.Wait);
        post(info, AliyunDownloadMediaInfo.Status.Wait);
        if (transfers == null) {
            transfers = Executors.newFixedThreadPool(Math.max(1, config.maxNums), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "vod-download");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        transfers.execute(new Runnable() {
            @Override
            public void run() {
                transfer(info, run);
            }
        });
    }

    /**
     * Fetches the task's file into a part file of this run, renamed to the save path once
     * complete. A run that the task no longer names (stopped, removed or started again) ends.
     */
    private void transfer(AliyunDownloadMediaInfo info, Object run) {
        if (info.run != run) {
            return; // stopped or removed while waiting
        }
        info.progress = 0;
        info.setStatus(AliyunDownloadMediaInfo.Status.Start);
        post(info, AliyunDownloadMediaInfo.Status.Start);
        File file = new File(info.savePath);
        File part = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(info.url).openConnection();
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + info.url);
            }
            if (connection.getContentLengthLong() > 0) {
                info.size = connection.getContentLengthLong();
            }
            file.getParentFile().mkdirs();
            part = File.createTempFile(file.getName(), ".part", file.getParentFile());
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (info.run != run) {
                        return; // stopped or removed
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = info.size > 0 ? (int) Math.min(100, done * 100 / info.size) : 0;
                    if (percent != info.progress) {
                        info.progress = percent;
                        post(info, null);
                    }
                }
            }
            if (info.run != run || !part.renameTo(file)) {
                throw new IOException("cannot save " + file);
            }
            info.size = file.length();
            info.progress = 100;
            info.setStatus(AliyunDownloadMediaInfo.Status.Complete);
            post(info, AliyunDownloadMediaInfo.Status.Complete);
        } catch (IOException e) {
            if (info.run == run) {
                fail(info, -1, String.valueOf(e));
            }
        } finally {
            if (part != null) {
                part.delete();
            }
        }
    }

    public void stopDownloadMedia(final AliyunDownloadMediaInfo info) {
        if (info == null) {
            return;
        }
        info.run = null;
        info.setStatus(AliyunDownloadMediaInfo.Status.Stop);
        post(info, AliyunDownloadMediaInfo.Status.Stop);
    }

    /** Forgets the task; a transfer of it ends without a report. */
    public void removeDownloadMedia(AliyunDownloadMediaInfo info) {
        if (info != null) {
            info.run = null;
        }
        tasks.remove(info);
    }

    private void fail(final AliyunDownloadMediaInfo info, final int code, final String msg) {
        info.setStatus(AliyunDownloadMediaInfo.Status.Error);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AliyunDownloadInfoListener l : new ArrayList<>(listeners)) {
                    // This stub always passes null as requestId, while the Aliyun SDK passes the
                    // id of the service request that failed.
                    l.onError(info, code, msg, null);
                }
            }
        });
    }

    /** Reports the task's new state (null: its progress) to the listeners on the main thread. */
    private void post(final AliyunDownloadMediaInfo info, final AliyunDownloadMediaInfo.Status state) {
        final int progress = info.progress;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AliyunDownloadInfoListener l : new ArrayList<>(listeners)) {
                    if (state == null) {
                        l.onProgress(info, progress);
                    } else if (state == AliyunDownloadMediaInfo.Status.Wait) {
                        l.onWait(info);
                    } else if (state == AliyunDownloadMediaInfo.Status.Start) {
                        l.onStart(info);
                    } else if (state == AliyunDownloadMediaInfo.Status.Stop) {
                        l.onStop(info);
                    } else {
                        l.onCompletion(info);
                    }
                }
            }
        });
    }

    private static void background(Runnable job) {
        Thread t = new Thread(job, "vod-prepare");
        t.setDaemon(true);
        t.start();
    }
}
