/*
 * Tracks video downloads made through the Aliyun download SDK and mirrors their state into
 * VideoDownloadInfo records, kept in two maps keyed by video id: one for finished downloads and
 * one for unfinished ones. The constructor sets up the shared SDK manager with this object as its
 * download listener and play-auth refresher, fills both maps from VideoDownloadDao on
 * BackgroundTask jobs, and then calls onReady. Each SDK callback looks up the record for the
 * callback's vid in downloadingInfos, moves its state, feeds the record's DownloadSpeedMonitor
 * with bytes done, and reports through the abstract onDownloadChanged, onDownloadUpdated and
 * onDownloadProgressChanged hooks. A record leaves downloadingInfos when it completes, when it is
 * deleted, or when free storage is too small to start it.
 */
package com.welrovex.danke.manager;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.vodplayer.downloader.AliyunDownloadConfig;
import com.aliyun.vodplayer.downloader.AliyunDownloadInfoListener;
import com.aliyun.vodplayer.downloader.AliyunDownloadManager;
import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;
import com.aliyun.vodplayer.downloader.AliyunRefreshPlayAuthCallback;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.VideoDownloadInfo;
import com.welrovex.danke.database.VideoDownloadDao;
import com.welrovex.danke.global.DownloadTipDialog;
import com.welrovex.danke.global.MyApplication;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.widget.alivideo.helper.AliVideoHelper;
import com.common.async.task.BackgroundTask;
import com.liulishuo.filedownloader.DownloadSpeedMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//视频下载管理，负责阿里云视频的下载
public abstract class BaseDownloadManager implements AliyunDownloadInfoListener, AliyunRefreshPlayAuthCallback, AliVideoHelper.AliVideoHelperListener {
    public boolean started = false;

    public AliyunDownloadManager downloadManager;//阿里云下载任务的管理类
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread; deleteDownload uses
     * it to fire onDownloadProgressChanged there.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public HashMap<String, VideoDownloadInfo> downloadedInfos = new HashMap<>();//已经下载成功的列表
    /**
     * Paused and failed records stay in this map; entries are removed only on completion, on
     * deletion, or when onPrepared finds too little free space.
     */
    public HashMap<String, VideoDownloadInfo> downloadingInfos = new HashMap<>();//正在下载列表

    public ArrayList<DownloadStateListener> stateListeners = new ArrayList<>();

    public AliVideoHelper aliVideoHelper = new AliVideoHelper();

    /**
     * downloadManager is assigned in initDownloadManager before onReady, so the subclass can use
     * it in onInit. onInit runs inside this constructor, before any subclass field initializers,
     * so the subclass must not rely on its own initialized fields there.
     */
    public BaseDownloadManager() {
        aliVideoHelper.setListener(this);
        aliVideoHelper.startWatch();
        initDownloadManager();
        loadDownloadedInfos();
        loadDownloadingInfos();
        onReady();
    }

    //加载已经下载成功的列表，提升效率，定义hash结构
    public void loadDownloadedInfos() {
        // Records are keyed by video id, so if the DAO returns two completed records with the same
        // id, the one returned later replaces the earlier one.
        new BackgroundTask<Void>(){
            @Override
            protected Void doInBackground() {
                ArrayList<VideoDownloadInfo> tempList = VideoDownloadDao.getInstance().getCompletedVideos();
                for (VideoDownloadInfo videoDownloadInfo : tempList) {
                    downloadedInfos.put(videoDownloadInfo.getVideoId(), videoDownloadInfo);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Any record stored in an active state (downloading, requesting auth, preparing or waiting) is
     * reset to PAUSED and reported, so after loading no record in this map claims to be active.
     * Records in any other state are stored unchanged.
     */
    public void loadDownloadingInfos() {
        new BackgroundTask<Void>(){
            @Override
            protected Void doInBackground() {
                ArrayList<VideoDownloadInfo> tempList = VideoDownloadDao.getInstance().getUnfinishedVideos();
                for (VideoDownloadInfo videoDownloadInfo : tempList) {
                    if (videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.DOWNLOADING ||
                            videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.REQUESTING_AUTH ||
                            videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.PREPARING ||
                            videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.WAITING) {
                        videoDownloadInfo.setDownloadState(VideoDownloadInfo.DownloadState.PAUSED);
                        onDownloadChanged(videoDownloadInfo);
                    }
                    downloadingInfos.put(videoDownloadInfo.getVideoId(), videoDownloadInfo);
                }
                return null;
            }
        }.execute();
    }

    @Override
    public void onPrepared(List<AliyunDownloadMediaInfo> arg0) {
        // The first variant in the list is the default; it is replaced only by a variant whose
        // quality string equals the quality stored on the record.
        AliyunDownloadMediaInfo mediaInfo = arg0.get(0);
        VideoDownloadInfo aliyunDownloadInfo = downloadingInfos.get(mediaInfo.getVid());

        //仅下载选择的清晰度，用户不再切换
        for(AliyunDownloadMediaInfo mf : arg0){
            if(aliyunDownloadInfo != null && mf.getQuality().equals(aliyunDownloadInfo.getQuality())){
                mediaInfo = mf;
                break;
            }
        }

        if(mediaInfo == null){
            return;
        }
        // A paused record, or a vid with no record, ignores preparation, so nothing is started for
        // it.
        if (aliyunDownloadInfo != null &&
                aliyunDownloadInfo.getDownloadState() != VideoDownloadInfo.DownloadState.PAUSED) {
            if (mediaInfo.getStatus() == AliyunDownloadMediaInfo.Status.Complete) {
                if (aliyunDownloadInfo != null) {
                    aliyunDownloadInfo.setDownloadState(VideoDownloadInfo.DownloadState.COMPLETED);
                    aliyunDownloadInfo.setAliyunDownloadMediaInfo(mediaInfo);
                    aliyunDownloadInfo.setFilePath(mediaInfo.getSavePath());
                    onDownloadChanged(aliyunDownloadInfo);
                    // onDownloadChanged sees the record while it is still in downloadingInfos;
                    // onDownloadUpdated runs after it has been removed.
                    downloadingInfos.remove(mediaInfo.getVid());
                    onDownloadUpdated(aliyunDownloadInfo);
                    onDownloadProgressChanged(aliyunDownloadInfo);
                }
            } else {
                // For example, with fileSize 500 MB and only 300 MB free, the dialog (type 1) is
                // shown and the record is dropped from downloadingInfos without starting any SDK
                // task.
                if (FileStorage.getAvailableExternalBytes() < aliyunDownloadInfo.getFileSize()) {
                    new DownloadTipDialog(BaseActivity.getCurActivity(), 1, aliyunDownloadInfo).show();
                    downloadingInfos.remove(mediaInfo.getVid());
                } else {
                    aliyunDownloadInfo.setAliyunDownloadMediaInfo(mediaInfo);
                    aliyunDownloadInfo.setFilePath(mediaInfo.getSavePath());
                    // The media is added to the SDK queue before it is started.
                    downloadManager.addDownloadMedia(mediaInfo);
                    downloadManager.startDownloadMedia(mediaInfo);
                }
            }
        }
    }

    /**
     * This callback is the only place the speed monitor is created. onProgress and onStop then
     * call it without a null check.
     */
    @Override
    public void onStart(AliyunDownloadMediaInfo mediaInfo) {
        VideoDownloadInfo aliyunDownloadInfo = downloadingInfos.get(mediaInfo.getVid());
        if (aliyunDownloadInfo != null &&
                aliyunDownloadInfo.getDownloadState() != VideoDownloadInfo.DownloadState.PAUSED) {
            aliyunDownloadInfo.setDownloadState(VideoDownloadInfo.DownloadState.DOWNLOADING);
            if (aliyunDownloadInfo.getDownloadSpeedMonitor() == null) {
                aliyunDownloadInfo.setDownloadSpeedMonitor(new DownloadSpeedMonitor());
            }
            // The monitor's baseline is the number of bytes already done, derived from a
            // percentage. For example, progress 40 and size 1,000,000 give 40 × 1,000,000 / 100 =
            // 400,000.
            aliyunDownloadInfo.getDownloadSpeedMonitor().start(mediaInfo.getProgress() * mediaInfo.getSize() / 100);
            onDownloadChanged(aliyunDownloadInfo);
        }
    }

    @Override
    public void onProgress(AliyunDownloadMediaInfo mediaInfo, int i) {
        VideoDownloadInfo aliyunDownloadInfo = downloadingInfos.get(mediaInfo.getVid());
        if (aliyunDownloadInfo != null &&
                aliyunDownloadInfo.getDownloadState() != VideoDownloadInfo.DownloadState.PAUSED) {
            // Each progress callback sets the state back to DOWNLOADING, so a record marked
            // WAITING moves back once bytes arrive.
            aliyunDownloadInfo.setDownloadState(VideoDownloadInfo.DownloadState.DOWNLOADING);
            aliyunDownloadInfo.setDownloadProgress(mediaInfo.getProgress());
            aliyunDownloadInfo.getDownloadSpeedMonitor().update(mediaInfo.getProgress() * mediaInfo.getSize() / 100);
            onDownloadChanged(aliyunDownloadInfo);
            onDownloadProgressChanged(aliyunDownloadInfo);
        }
    }

    @Override
    public void onStop(AliyunDownloadMediaInfo mediaInfo) {
        VideoDownloadInfo aliyunDownloadInfo = downloadingInfos.get(mediaInfo.getVid());
        // Only records not marked PAUSED change. A paused record keeps PAUSED when the SDK reports
        // a stop; any other stop is recorded as FAILED.
        if (aliyunDownloadInfo != null &&
                aliyunDownloadInfo.getDownloadState() != VideoDownloadInfo.DownloadState.PAUSED) {
            aliyunDownloadInfo.setDownloadState(VideoDownloadInfo.DownloadState.FAILED);
            aliyunDownloadInfo.getDownloadSpeedMonitor().end(mediaInfo.getProgress() * mediaInfo.getSize() / 100);
            onDownloadChanged(aliyunDownloadInfo);
            onDownloadProgressChanged(aliyunDownloadInfo);
        }
    }

    @Override
    public void onCompletion(AliyunDownloadMediaInfo mediaInfo) {
        VideoDownloadInfo aliyunDownloadInfo = downloadingInfos.get(mediaInfo.getVid());
        // Completion is applied even to a record marked PAUSED. The finish time is stored in epoch
        // milliseconds before the hooks run.
        if (aliyunDownloadInfo != null) {
            aliyunDownloadInfo.setDownloadState(VideoDownloadInfo.DownloadState.COMPLETED);
            aliyunDownloadInfo.getDownloadSpeedMonitor().end(mediaInfo.getProgress() * mediaInfo.getSize() / 100);
            aliyunDownloadInfo.setDownloadTime(System.currentTimeMillis());
            onDownloadChanged(aliyunDownloadInfo);
            downloadingInfos.remove(mediaInfo.getVid());
            onDownloadUpdated(aliyunDownloadInfo);
            onDownloadProgressChanged(aliyunDownloadInfo);
        }
    }

    @Override
    public void onM3u8IndexUpdate(AliyunDownloadMediaInfo aliyunDownloadMediaInfo, int i) {
    }

    @Override
    public void onError(AliyunDownloadMediaInfo mediaInfo, int arg0, String msg, String requestId) {
        VideoDownloadInfo aliyunDownloadInfo = downloadingInfos.get(mediaInfo.getVid());
        // Error code 4114 with status Complete, Start, Wait or Prepare is not treated as a
        // failure. Only Complete with a known record is finalised as a completed download; the
        // other three statuses leave the record unchanged.
        if (arg0 == 4114 && mediaInfo != null &&
                (mediaInfo.getStatus() == AliyunDownloadMediaInfo.Status.Complete
                        || mediaInfo.getStatus()
                        == AliyunDownloadMediaInfo.Status.Start
                        || mediaInfo.getStatus()
                        == AliyunDownloadMediaInfo.Status.Wait
                        || mediaInfo.getStatus()
                        == AliyunDownloadMediaInfo.Status.Prepare)) {
            if (mediaInfo.getStatus() == AliyunDownloadMediaInfo.Status.Complete &&
                    aliyunDownloadInfo != null) {
                aliyunDownloadInfo.setDownloadState(VideoDownloadInfo.DownloadState.COMPLETED);
                aliyunDownloadInfo.setAliyunDownloadMediaInfo(mediaInfo);
                aliyunDownloadInfo.setFilePath(mediaInfo.getSavePath());
                if (aliyunDownloadInfo.getDownloadSpeedMonitor() != null) {
                    aliyunDownloadInfo.getDownloadSpeedMonitor().end(mediaInfo.getProgress() * mediaInfo.getSize() / 100);
                }
                onDownloadChanged(aliyunDownloadInfo);
                downloadingInfos.remove(mediaInfo.getVid());
                onDownloadUpdated(aliyunDownloadInfo);
                onDownloadProgressChanged(aliyunDownloadInfo);
            }
        }else {
            if (aliyunDownloadInfo != null &&
                    aliyunDownloadInfo.getDownloadState() != VideoDownloadInfo.DownloadState.PAUSED) {
                // A stop that throws is printed and ignored, so the record is still marked FAILED
                // and the hooks still run.
                try {
                    downloadManager.stopDownloadMedia(mediaInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                aliyunDownloadInfo.setDownloadState(VideoDownloadInfo.DownloadState.FAILED);
                if (aliyunDownloadInfo.getDownloadSpeedMonitor() != null) {
                    aliyunDownloadInfo.getDownloadSpeedMonitor().end(mediaInfo.getProgress() * mediaInfo.getSize() / 100);
                }
                onDownloadChanged(aliyunDownloadInfo);
                onDownloadProgressChanged(aliyunDownloadInfo);
            }
        }
    }

    @Override
    public void onWait(AliyunDownloadMediaInfo mediaInfo) {
        VideoDownloadInfo aliyunDownloadInfo = downloadingInfos.get(mediaInfo.getVid());
        if (aliyunDownloadInfo != null) {
            aliyunDownloadInfo.setDownloadState(VideoDownloadInfo.DownloadState.WAITING);
            onDownloadChanged(aliyunDownloadInfo);
        }
    }

    @Override
    public AliyunPlayAuth refreshPlayAuth(String vid, String quality, String format, String itemId, boolean isEncripted) {
        VideoDownloadInfo downloadInfo = downloadingInfos.get(vid);
        AliyunPlayAuth.AliyunPlayAuthBuilder aliyunPlayAuthBuilder = new AliyunPlayAuth.AliyunPlayAuthBuilder();
        aliyunPlayAuthBuilder.setPlayAuth(downloadInfo.getPlayAuth());
        aliyunPlayAuthBuilder.setVid(vid);
        aliyunPlayAuthBuilder.setTitle(itemId);
        aliyunPlayAuthBuilder.setQuality(quality);
        aliyunPlayAuthBuilder.setFormat(format);
        aliyunPlayAuthBuilder.setIsEncripted(isEncripted == true ? 1:0);
        return aliyunPlayAuthBuilder.build();
    }

    /**
     * Reads from the database on every call rather than from the downloadedInfos map.
     */
    public ArrayList<VideoDownloadInfo> getDownloadedList() {
        ArrayList<VideoDownloadInfo> result = VideoDownloadDao.getInstance().getCompletedVideos();
        return result;
    }

    /**
     * Builds a new list on each call, with FAILED and any other states excluded. The order follows
     * HashMap iteration, which is not defined.
     */
    public ArrayList<VideoDownloadInfo> getActiveDownloads() {
        ArrayList<VideoDownloadInfo> result = new ArrayList<>();
        for (VideoDownloadInfo videoDownloadInfo : downloadingInfos.values()) {
            if (videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.DOWNLOADING
                    || videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.WAITING
                    || videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.PAUSED
                    || videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.PREPARING
                    || videoDownloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.REQUESTING_AUTH) {
                result.add(videoDownloadInfo);
            }
        }
        return result;
    }

    /**
     * Returns what VideoDownloadDao.getFailedVideos yields, read fresh from the database.
     */
    public ArrayList<VideoDownloadInfo> getCompletedList() {
        ArrayList<VideoDownloadInfo> result = VideoDownloadDao.getInstance().getFailedVideos();
        return result;
    }

    public ArrayList<VideoDownloadInfo> getDownloadsByAlbum(long albumId) {
        ArrayList<VideoDownloadInfo> result = VideoDownloadDao.getInstance().getCompletedVideosByAlbum(albumId);
        return result;
    }

    /**
     * A null argument is ignored. Both in-memory maps and the database rows for the video id are
     * cleared, and the state becomes NULL. The progress hook is posted to the main thread, and a
     * broadcast carrying the album id and video id tells receivers of this action that the item is
     * gone.
     */
    public void deleteDownload(final VideoDownloadInfo aliyunDownloadInfo) {
        if (aliyunDownloadInfo == null) {
            return;
        }
        int downloadNum = VideoDownloadDao.getInstance().queryByVideoAndQuality(aliyunDownloadInfo.getVideoId(), aliyunDownloadInfo.getQuality());
        // The file is deleted only when the DAO counts at most one record for this video id and
        // quality, so a file that other records still share is kept.
        if (downloadNum <= 1) {
            //仅存在一条记录时，删除文件，否则保留文件
            File file = new File(aliyunDownloadInfo.getFilePath());
            if(file.exists()){
                file.delete();
            }
        }
        downloadedInfos.remove(aliyunDownloadInfo.getVideoId());
        downloadingInfos.remove(aliyunDownloadInfo.getVideoId());
        VideoDownloadDao.getInstance().deleteByVideoId(aliyunDownloadInfo.getVideoId());
        aliyunDownloadInfo.setDownloadState(VideoDownloadInfo.DownloadState.NULL);

        handler.post(new Runnable() {
            @Override
            public void run() {
                onDownloadProgressChanged(aliyunDownloadInfo);
            }
        });

        Intent intent = new Intent("com.welrovex.danke.downloadmanagerremove");
        intent.putExtra("albumId", aliyunDownloadInfo.getAlbumId());
        intent.putExtra("downloadKey", aliyunDownloadInfo.getVideoId());
        MyApplication.getInstance().sendBroadcast(intent);

    }

    /**
     * The list accepts the same listener twice; remove drops one occurrence per call.
     */
    public void addStateListener(DownloadStateListener downloadStateListener) {
        this.stateListeners.add(downloadStateListener);
    }

    public void removeStateListener(DownloadStateListener downloadStateListener) {
        this.stateListeners.remove(downloadStateListener);
    }

    /**
     * Returns 0 for a video that is no longer in downloadingInfos, such as a completed one, or
     * whose monitor has not been created yet.
     */
    public int getDownloadSpeed(String videoId) {
        VideoDownloadInfo downloadInfo = downloadingInfos.get(videoId);
        if (downloadInfo != null && downloadInfo.getDownloadSpeedMonitor() != null) {
            return downloadInfo.getDownloadSpeedMonitor().getSpeed();
        }
        return 0;
    }

    /**
     * Registers a record so that SDK callbacks for its video id find it; an existing record with
     * the same id is replaced.
     */
    void putDownloadingInfo(VideoDownloadInfo videoDownloadInfo) {
        if (downloadingInfos.get(videoDownloadInfo.getVideoId()) != null) {
            downloadingInfos.remove(videoDownloadInfo.getVideoId());
        }
        downloadingInfos.put(videoDownloadInfo.getVideoId(), videoDownloadInfo);
    }

    /**
     * The SDK manager is a singleton obtained with the application context. The config is applied
     * before this object is registered, and at most 5 downloads run at the same time.
     */
    private void initDownloadManager() {
        AliyunDownloadConfig aliyunDownloadConfig = new AliyunDownloadConfig();
        //设置秘钥文件路径
        aliyunDownloadConfig.setSecretImagePath(FileStorage.getEncryptedAppFile().getAbsolutePath());
        //设置保存路径
        aliyunDownloadConfig.setDownloadDir(FileStorage.getDownloadAliVideoDir().getAbsolutePath());
        //最大下载数
        aliyunDownloadConfig.setMaxNums(5);
        //设置下载配置
        downloadManager = AliyunDownloadManager.getInstance(MyApplication.getInstance());
        downloadManager.setDownloadConfig(aliyunDownloadConfig);
        //添加下载状态监听
        downloadManager.addDownloadInfoListener(this);
        //设置视频过期刷新的回调
        downloadManager.setRefreshAuthCallBack(this);
    }

    /**
     * The default does nothing but call onInit; a subclass may override it to add work around that
     * call.
     */
    protected void onReady() {
        onInit();
    }

    protected abstract void onInit();

    @Override
    public void onNetworkChanged(boolean connected) {
    }

    @Override
    public void onWifiToMobile() {

    }

    @Override
    public void onMobileToWifi() {

    }

    @Override
    public void onNetworkDisconnected() {

    }

    /**
     * Called on every state change, including the PAUSED reset made while loading from the
     * database.
     */
    abstract void onDownloadChanged(VideoDownloadInfo videoDownloadInfo);

    /**
     * Called once a record leaves downloadingInfos because it has completed.
     */
    public abstract void onDownloadUpdated(VideoDownloadInfo videoDownloadInfo);

    /**
     * Called on progress, on final states and after deletion; after deletion it is posted to the
     * main thread.
     */
    abstract void onDownloadProgressChanged(VideoDownloadInfo videoDownloadInfo);

    public interface DownloadStateListener {
        void onDownloadStateUpdate(VideoDownloadInfo videoDownloadInfo);
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller affect what the SDK
     * callbacks find.
     */
    public HashMap<String, VideoDownloadInfo> getDownloadingMap(){
        return downloadingInfos;
    }
}
