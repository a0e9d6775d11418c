/*
 * Drives video downloads by fetching a play-auth token for each requested video, handing it to the
 * vodplayer download manager, and tracking state in the downloadingInfos and downloadedInfos maps
 * of BaseDownloadManager. startDownload stores titles and indexes, checks connectivity, and on
 * mobile data may ask the user through DownloadTipDialog before the auth request. Album type 5
 * uses the course-content endpoint and type 10 uses the play-auth endpoint. Auth results are
 * posted to the handler, and prepareDownload then builds an AliyunPlayAuth and prepares the media,
 * fetching the file size from metadata when it is unknown. onDownloadChanged writes state to the
 * database, while onDownloadProgressChanged notifies the registered state listeners.
 */
package com.welrovex.danke.manager;

import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.aliyun.vodplayer.core.downloader.DownloadUtils;
import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.common.async.task.BackgroundTask;
import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.VideoDownloadInfo;
import com.welrovex.danke.database.VideoDownloadDao;
import com.welrovex.danke.global.DownloadTipDialog;
import com.welrovex.danke.global.MyApplication;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetAlbumVideoMetaData;
import com.welrovex.danke.net.data.GetVideoContentData;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.net.data.GetVideoMetaData;
import com.welrovex.danke.net.data.GetVideoPlayAuthRequest;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DatabaseMapper;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.utils.Util;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class VideoDownloadManager extends BaseDownloadManager {

    /**
     * Maps each video id to its in-flight auth request so pauseDownload can destroy it. Entries
     * are removed when auth fails or when a pause cancels the request.
     */
    private HashMap<String, BaseRequest> pendingRequests = new HashMap<String, BaseRequest>();

    private static VideoDownloadManager instance;

    private VideoDownloadManager() {
    }

    public static VideoDownloadManager getInstance() {
        if (instance == null) {
            instance = new VideoDownloadManager();
        }
        return instance;
    }


    /**
     * Stops every media the download manager reports as downloading and empties both maps. Only
     * the downloaded map is then rebuilt through loadDownloadedInfos, so the downloading map stays
     * empty.
     */
    public void clearAllDownloads() {
        List<AliyunDownloadMediaInfo> downloadingMedias = downloadManager.getDownloadingMedias();
        for (AliyunDownloadMediaInfo mediaInfo : downloadingMedias) {
            downloadManager.stopDownloadMedia(mediaInfo);
        }
        downloadedInfos.clear();
        downloadingInfos.clear();
        loadDownloadedInfos();
    }

    /**
     * 开始下载
     *
     * @param courseInfo 单个课程信息
     **/
    public void startDownload(final VideoDownloadInfo courseInfo, List<VideoDownloadInfo> infos) {
        // This runs before any network check, so the title and index updates are stored even when
        // the download does not start.
        saveInfosToDb(infos);
        if (!CommonUtils.isNetworkAvailable(MyApplication.getInstance())) {
            T.showShort(MyApplication.getInstance(), MyApplication.getInstance().getString(R.string.download_no_internet));
        } else if (Util.getCurrentNetType(MyApplication.getInstance()) != ConnectivityManager.TYPE_WIFI && System.currentTimeMillis() - SharedPrefsStore.getInstance().getLong("last_login", "last_4g_download_notification_time", 0) > 60 * 1000) {//3g,4g网络
            DownloadTipDialog dialog = new DownloadTipDialog(BaseActivity.getCurActivity(), 0, courseInfo);
            dialog.setListener(new DownloadTipDialog.DownloadTipListener() {
                @Override
                public void onConfirm(final VideoDownloadInfo courseInfo) {
                    courseInfo.setDownloadState(VideoDownloadInfo.DownloadState.REQUESTING_AUTH);
                    courseInfo.setDownloadTime(System.currentTimeMillis());
                    putDownloadingInfo(courseInfo);
                    onDownloadChanged(courseInfo);
                    // Only album types 5 and 10 send an auth request. Any other type is left in
                    // REQUESTING_AUTH with no request.
                    if (courseInfo.getAlbumType() == 5) {
                        requestCourseAuth(courseInfo.getAlbumId(), courseInfo.getCourseIndex(), courseInfo.getVideoId());
                    } else if (courseInfo.getAlbumType() == 10) {
                        requestVideoAuth(courseInfo.getVideoId(), courseInfo.getAlbumId());
                    }
                }

                @Override
                public void onCancel() {

                }
            });
            dialog.show();
        } else {
            // The direct path skips a video that isDownloading reports as active, so a repeated
            // tap does not send a second auth request.
            VideoDownloadInfo downloadInfo = downloadingInfos.get(courseInfo.getVideoId());
            if (downloadInfo != null && downloadInfo.isDownloading()) {//正在下载或等待中，忽略本次下载
                return;
            }
            courseInfo.setDownloadState(VideoDownloadInfo.DownloadState.REQUESTING_AUTH);
            courseInfo.setDownloadTime(System.currentTimeMillis());
            onDownloadChanged(courseInfo);
            putDownloadingInfo(courseInfo);
            if (courseInfo.getAlbumType() == 5) {
                requestCourseAuth(courseInfo.getAlbumId(), courseInfo.getCourseIndex(), courseInfo.getVideoId());
            } else if (courseInfo.getAlbumType() == 10) {
                requestVideoAuth(courseInfo.getVideoId(), courseInfo.getAlbumId());
            }
        }
    }

    /**
     * Returns without work for an empty or null list. Otherwise it updates four descriptive
     * columns per row, matched by video and album id, on a background task.
     */
    private void saveInfosToDb(final List<VideoDownloadInfo> infos) {
        if (!EmptyUtils.isNotEmpty(infos)) {
            return;
        }
        new BackgroundTask() {
            @Override
            protected Object doInBackground() {
                return saveAll();
            }

            protected Void saveAll() {
                // Locking on the class makes overlapping saveInfosToDb tasks write one after
                // another.
                synchronized (VideoDownloadManager.class) {
                    if (EmptyUtils.isNotEmpty(infos)) {
                        for (int i = 0; i < infos.size(); i++) {
                            VideoDownloadInfo info = infos.get(i);

                            ContentValues values = new ContentValues();
                            values.put("albumTitle", info.getAlbumTitle());
                            values.put("title", info.getTitle());
                            values.put("groupIndex", info.getGroupIndex());
                            values.put("courseIndex", info.getCourseIndex());
                            VideoDownloadDao.getInstance().updateByAlbumAndVideo(values, info.getVideoId(), info.getAlbumId());
                        }
                    }
                    return null;
                }
            }
        }.execute();

    }

    /**
     * 暂停下载
     **/
    public void pauseDownload(String videoId) {
        // Untracked videos are ignored. A tracked video still waiting for auth has its request
        // destroyed and is marked PAUSED, stored and reported. In either case, an attached media
        // info is stopped in the download manager.
        if (downloadingInfos.get(videoId) != null) {
            //还在请求播放凭证，取消请求
            if (pendingRequests.get(videoId) != null) {
                pendingRequests.get(videoId).destory();
                pendingRequests.remove(videoId);
                // prepareDownload checks for PAUSED, so an auth result that was already posted for
                // this video stops before preparing.
                downloadingInfos.get(videoId).setDownloadState(VideoDownloadInfo.DownloadState.PAUSED);
                onDownloadChanged(downloadingInfos.get(videoId));
                onDownloadProgressChanged(downloadingInfos.get(videoId));
            }
            if (downloadingInfos.get(videoId).getAliyunDownloadMediaInfo() != null)
                downloadManager.stopDownloadMedia(downloadingInfos.get(videoId).getAliyunDownloadMediaInfo());
            return;
        }
    }

    /**
     * 将VideoDownloadInfo转为ContentValues，并写入数据库
     */
    @Override
    public void onDownloadChanged(VideoDownloadInfo videoDownloadInfo) {
        // Only stores the state in the database. Listeners are not told here, so callers that need
        // the UI updated also call onDownloadProgressChanged.
        VideoDownloadDao.getInstance().saveOrUpdate(DatabaseMapper.toContentValues(videoDownloadInfo), videoDownloadInfo.getVideoId(), videoDownloadInfo.getAlbumId(), videoDownloadInfo.getGroupIndex(), videoDownloadInfo.getCourseIndex());
    }


    @Override
    void onDownloadProgressChanged(VideoDownloadInfo downloadInfo) {
        for (DownloadStateListener stateListener : stateListeners) {
            stateListener.onDownloadStateUpdate(downloadInfo);
        }
    }


    /**
     * 获取下载进度
     **/
    public int getDownloadProgress(String videoId) {
        // Unknown videos report 0 instead of failing.
        VideoDownloadInfo info = downloadingInfos.get(videoId);
        if (info != null) {
            return info.getDownloadProgress();
        }
        return 0;
    }


    @Override
    public void onReady() {
        super.onReady();
        if (!started) {
            final List<AliyunDownloadMediaInfo> medias = downloadManager.getDownloadingMedias();
            if (medias != null && medias.size() > 0) {
                DownloadTipDialog dialog = new DownloadTipDialog(BaseActivity.getCurActivity(), 0, null);
                dialog.setListener(new DownloadTipDialog.DownloadTipListener() {
                    @Override
                    public void onConfirm(VideoDownloadInfo courseInfo) {//继续下载
                        started = true;
                        for (AliyunDownloadMediaInfo mediaInfo : medias) {
                            downloadManager.startDownloadMedia(mediaInfo);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                dialog.show();
            }
        }
    }


    /**
     * 监听网络的变化
     *
     * @param isNetClientConnected
     */
    @Override
    public void onNetworkChanged(boolean isNetClientConnected) {
        // With no active network nothing happens. Off Wi-Fi and before started is set, the user is
        // asked first. On Wi-Fi, or once started is set, media tracked as DOWNLOADING or FAILED
        // restart without a prompt.
        super.onNetworkChanged(isNetClientConnected);
        ConnectivityManager connectivityManager = (ConnectivityManager) MyApplication.getInstance().getSystemService(MyApplication.getInstance().CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return;
        }
        if (activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI && !started) {
            List<AliyunDownloadMediaInfo> medias = downloadManager.getDownloadingMedias();
            boolean has_item = false;
            // The prompt appears only if at least one media is tracked in downloadingInfos with
            // state DOWNLOADING or FAILED. Others, such as paused ones, are ignored.
            for (AliyunDownloadMediaInfo mediaInfo : medias) {
                if (downloadingInfos.get(mediaInfo.getVid()) != null && (downloadingInfos.get(mediaInfo.getVid()).getDownloadState() == VideoDownloadInfo.DownloadState.DOWNLOADING
                        || downloadingInfos.get(mediaInfo.getVid()).getDownloadState() == VideoDownloadInfo.DownloadState.FAILED)) {
                    has_item = true;
                    break;
                }
            }
            if (has_item) {
                // A final copy is needed so the anonymous listener can capture the list.
                final List<AliyunDownloadMediaInfo> medias_b = medias;
                DownloadTipDialog dialog = new DownloadTipDialog(BaseActivity.getCurActivity(), 0, null);
                dialog.setListener(new DownloadTipDialog.DownloadTipListener() {
                    @Override
                    public void onConfirm(VideoDownloadInfo courseInfo) {//继续下载
                        started = true;
                        for (AliyunDownloadMediaInfo mediaInfo : medias_b) {
                            // Confirm restarts only the same DOWNLOADING or FAILED entries,
                            // re-checked at confirm time, so a video paused while the dialog was
                            // open is skipped.
                            if (downloadingInfos.get(mediaInfo.getVid()) != null && (downloadingInfos.get(mediaInfo.getVid()).getDownloadState() == VideoDownloadInfo.DownloadState.DOWNLOADING
                                    || downloadingInfos.get(mediaInfo.getVid()).getDownloadState() == VideoDownloadInfo.DownloadState.FAILED)) {
                                downloadManager.startDownloadMedia(mediaInfo);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                dialog.show();
            }
        } else {
            List<AliyunDownloadMediaInfo> medias = downloadManager.getDownloadingMedias();
            for (AliyunDownloadMediaInfo mediaInfo : medias) {
                if (downloadingInfos.get(mediaInfo.getVid()) != null && (downloadingInfos.get(mediaInfo.getVid()).getDownloadState() == VideoDownloadInfo.DownloadState.DOWNLOADING
                        || downloadingInfos.get(mediaInfo.getVid()).getDownloadState() == VideoDownloadInfo.DownloadState.FAILED)) {
                    downloadManager.startDownloadMedia(mediaInfo);
                }
            }
        }
    }


    @Override
    public void onDownloadUpdated(VideoDownloadInfo downloadInfo) {
        // Adds the video to the downloaded map under its id and notifies listeners. The
        // downloading map is not changed here.
        downloadedInfos.put(downloadInfo.getVideoId(), downloadInfo);
        onDownloadProgressChanged(downloadInfo);
    }


    /**
     * 1.数组移除 2.删除下载文件 3.通知ui
     *
     * @param vid 视频id
     */
    public void removeDownloadedVideo(String vid) {
        // Removed from the map first. The downloaded file is deleted through the manager only if a
        // media info is attached, and listeners hear of it only if the video was known.
        VideoDownloadInfo downloadInfo = downloadedInfos.get(vid);
        downloadedInfos.remove(vid);
        if (downloadInfo != null && downloadInfo.getAliyunDownloadMediaInfo() != null)
            downloadManager.removeDownloadMedia(downloadInfo.getAliyunDownloadMediaInfo());
        if (downloadInfo != null)
            onDownloadProgressChanged(downloadInfo);
    }


    public String getDownloadedFilePath(String videoId) {
        // Returns an empty string for an unknown video, a missing path or a file that no longer
        // exists. Otherwise it returns the absolute path.
        if (downloadedInfos.get(videoId) == null || TextUtils.isEmpty(downloadedInfos.get(videoId).getFilePath())) {
            return "";
        }
        File file = new File(downloadedInfos.get(videoId).getFilePath());
        if (file.exists()) {
            return file.getAbsolutePath();
        } else {
            return "";
        }
    }


    /**
     * The request's videoId field carries the album id and index carries the course index. The
     * string videoId is only the local key. Success and failure handling both run on the handler.
     */
    private void requestCourseAuth(long albumId, int index, final String videoId) {
        GetVideoContentData requestData = new GetVideoContentData();
        requestData.videoId = albumId;
        requestData.index = index;
        BaseRequest<BaseResponseData> baseRequest = RequestApi.getInstance().getVideoContent(requestData, new BaseRequest.BaseResponseListener<GetVideoDetailData.VideoDetail.ListBean>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String message, final BaseResponse<GetVideoDetailData.VideoDetail.ListBean> response) {
                if (code == 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The video may have left the downloading map, for example through
                            // clearAllDownloads, between sending and receiving, and then the token
                            // is dropped.
                            if (downloadingInfos.get(videoId) == null) {
                                return;
                            }
                            String playAuth = response.data.playAuth;
                            prepareDownload(playAuth, videoId);
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (downloadingInfos.get(videoId) != null) {
                                // A failed auth removes the video from tracking and notifies
                                // listeners, so the UI no longer shows it as queued.
                                removeDownloadingInfo(videoId);
                            }
                            pendingRequests.remove(videoId);
                        }
                    });
                }
            }
        });
        // Registered only after the request object is returned, so pauseDownload can find and
        // destroy it.
        pendingRequests.put(videoId, baseRequest);
    }


    /**
     * Same flow as requestCourseAuth, but sends the real video id and album id to the play-auth
     * endpoint.
     */
    private void requestVideoAuth(final String videoId, long albumId) {
        GetVideoPlayAuthRequest requestData = new GetVideoPlayAuthRequest();
        requestData.videoId = videoId;
        requestData.albumId = albumId;
        BaseRequest<BaseResponseData> baseJSONRequest = RequestApi.getInstance().getAudioMixedPlayAuth(requestData, new BaseRequest.BaseResponseListener<GetVideoPlayAuthRequest.GetVideoPlayAuthResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String message, final BaseResponse<GetVideoPlayAuthRequest.GetVideoPlayAuthResponse> response) {
                if (code == 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (downloadingInfos.get(videoId) == null) {
                                return;
                            }
                            String playAuth = response.data.playAuth;
                            prepareDownload(playAuth, videoId);
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (downloadingInfos.get(videoId) != null) {
                                removeDownloadingInfo(videoId);
                            }
                            pendingRequests.remove(videoId);
                        }
                    });
                }
            }
        });
        pendingRequests.put(videoId, baseJSONRequest);
    }


    /**
     * Listeners receive the removed info, which would be null for an untracked id. Both callers
     * check that the video is present first.
     */
    private void removeDownloadingInfo(String videoId) {
        VideoDownloadInfo downloadInfo = downloadingInfos.get(videoId);
        downloadingInfos.remove(videoId);
        onDownloadProgressChanged(downloadInfo);
    }


    /**
     * Callers make sure videoId is in downloadingInfos. The token is stored on the info before the
     * PAUSED check, so a paused video keeps the token it received.
     */
    private void prepareDownload(String playAuth, String videoId) {
        AliyunPlayAuth.AliyunPlayAuthBuilder aliyunPlayAuthBuilder = new AliyunPlayAuth.AliyunPlayAuthBuilder();
        VideoDownloadInfo downloadInfo = downloadingInfos.get(videoId);
        downloadInfo.setPlayAuth(playAuth);
        if (downloadInfo.getDownloadState() == VideoDownloadInfo.DownloadState.PAUSED) {
            return;
        }
        downloadInfo.setDownloadState(VideoDownloadInfo.DownloadState.PREPARING);
        onDownloadChanged(downloadInfo);
        aliyunPlayAuthBuilder.setPlayAuth(downloadInfo.getPlayAuth());
        aliyunPlayAuthBuilder.setTitle(downloadInfo.getTitle());
        aliyunPlayAuthBuilder.setVid(downloadInfo.getVideoId());
        aliyunPlayAuthBuilder.setQuality(downloadInfo.getQuality());
        AliyunPlayAuth aliyunPlayAuth = aliyunPlayAuthBuilder.build();
        // Only the first unfinished entry with the same vid is examined. If its playlist file is
        // gone, the entry is removed before preparing again. For vid "abc" and quality "hd", the
        // file checked is <saveDir>/abc_HD_m3u8.m3u8.
        List<AliyunDownloadMediaInfo> downloadSource = downloadManager.getUnfinishedDownload();
        if (downloadSource != null) {
            for (int i = 0; i < downloadSource.size(); i++) {
                if (downloadSource.get(i).getVid().equals(downloadInfo.getVideoId())) {
                    String downloadDir = DownloadUtils.getSaveDir(MyApplication.getInstance());
                    File file = new File(downloadDir + "/" + downloadSource.get(i).getVid() + "_" + downloadSource.get(i).getQuality().toUpperCase() + "_m3u8.m3u8");
                    if (!file.exists()) {
                        downloadManager.removeDownloadMedia(downloadSource.get(i));
                    }
                    break;
                }
            }
        }
        downloadManager.prepareDownloadMedia(aliyunPlayAuth);
        // An unknown size of 0 or less triggers a metadata fetch, which notifies listeners once a
        // size is found. A known size notifies listeners right away.
        if (downloadInfo.getFileSize() <= 0) {
            if (downloadInfo.getAlbumType() == 5) {
                fetchVideoMeta(downloadInfo);
            } else if (downloadInfo.getAlbumType() == 10) {
                fetchAlbumVideoMeta(downloadInfo);
            }
        } else {
            onDownloadProgressChanged(downloadInfo);
        }
    }

    /**
     * 从服务端获取视频的大小
     */
    private void fetchVideoMeta(final VideoDownloadInfo downloadInfo) {
        GetVideoMetaData getVideoMetaData = new GetVideoMetaData();
        getVideoMetaData.index = downloadInfo.getCourseIndex();
        getVideoMetaData.videoId = String.valueOf(downloadInfo.getAlbumId());
        RequestApi.getInstance().getVideoMeta(getVideoMetaData, new BaseRequest.BaseResponseListener<GetVideoMetaData.VideoMetaResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String message, final BaseResponse<GetVideoMetaData.VideoMetaResponse> response) {
                if (code == 0 && response != null && response.data.list != null) {
                    String subMetaString = downloadInfo.getQuality().toLowerCase() + ".mp4";
                    for (GetVideoMetaData.VideoMeta videoMeta : response.data.list) {
                        try {
                            // The fileSize check stops a size that is already set from being
                            // replaced.
                            if (videoMeta.playURL.endsWith(subMetaString) && downloadInfo.getFileSize() <= 0) {//匹配uri
                                downloadInfo.setFileSize((int) (videoMeta.size * Float.parseFloat("1.1")));
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onDownloadProgressChanged(downloadInfo);
                                    }
                                });
                                break;
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Same matching and 1.1 size factor as fetchVideoMeta, but the request is made by album id and
     * video id.
     */
    private void fetchAlbumVideoMeta(final VideoDownloadInfo downloadInfo) {
        GetAlbumVideoMetaData getVideoMetaData = new GetAlbumVideoMetaData();
        getVideoMetaData.albumId = downloadInfo.getAlbumId();
        getVideoMetaData.videoId = downloadInfo.getVideoId();
        RequestApi.getInstance().getAlbumVideoMeta(getVideoMetaData, new BaseRequest.BaseResponseListener<GetVideoMetaData.VideoMetaResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String message, final BaseResponse<GetVideoMetaData.VideoMetaResponse> response) {
                if (code == 0 && response != null && response.data.list != null) {
                    String subMetaString = downloadInfo.getQuality().toLowerCase() + ".mp4";
                    for (GetVideoMetaData.VideoMeta videoMeta : response.data.list) {
                        try {
                            if (videoMeta.playURL.endsWith(subMetaString) && downloadInfo.getFileSize() <= 0) {//匹配uri
                                downloadInfo.setFileSize((int) (videoMeta.size * Float.parseFloat("1.1")));
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onDownloadProgressChanged(downloadInfo);
                                    }
                                });
                                break;
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * This and the two checks below return false for any video not in the downloading map, and
     * otherwise ask the tracked info.
     */
    public boolean isVideoDownloading(String videoId) {
        VideoDownloadInfo info = downloadingInfos.get(videoId);
        if (info != null) {
            return info.isDownloading();
        }
        return false;
    }

    public boolean isInDownloadingList(String videoId) {
        VideoDownloadInfo info = downloadingInfos.get(videoId);
        if (info != null) {
            return info.isInDownloadingList();
        }
        return false;
    }

    public boolean isVideoPaused(String videoId) {
        VideoDownloadInfo info = downloadingInfos.get(videoId);
        if (info != null) {
            return info.isPaused();
        }
        return false;
    }

    @Override
    protected void onInit() {
    }
}
