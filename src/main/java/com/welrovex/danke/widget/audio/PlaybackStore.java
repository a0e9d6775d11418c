/*
 * Holds the media service's playback state: a bean written to disk per user, and a bean kept only
 * in memory. It also sends playback marks and study records to the server. loadCache reads the
 * saved bean on a background task and then sets loaded. saveCache does nothing until that has
 * happened, or while a save is running, so a save cannot overwrite the disk copy with an empty
 * bean. The request methods send calls whose responses are ignored, except verifyBook, which
 * records its result and sends broadcasts through the service.
 */
package com.welrovex.danke.widget.audio;

import android.content.Intent;

import com.welrovex.danke.bean.AudioNoSerBean;
import com.welrovex.danke.bean.AudioSerBean;
import com.welrovex.danke.bean.BookVerifyBean;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetBookMarkData;
import com.welrovex.danke.net.data.GetBookVerifyData;
import com.welrovex.danke.net.data.GetLaoYuMixedMarkData;
import com.welrovex.danke.net.data.GetRecommendMarkData;
import com.welrovex.danke.net.data.GetStudyRecordUploadData;
import com.welrovex.danke.net.data.GetTextAudioMarkData;
import com.welrovex.danke.net.data.GetVideoMarkData;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.util.ObjectStore;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.common.async.task.BackgroundTask;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class PlaybackStore {
    public AudioSerBean audioSerBean = new AudioSerBean();//【保存】播放记录
    public AudioNoSerBean audioNoSerBean = new AudioNoSerBean();//【不保存】
    /**
     * Only the newest load runs to completion; loadCache cancels any earlier one.
     */
    private BackgroundTask loadTask;
    private BackgroundTask saveTask;
    /**
     * Set by the load whether or not a file was found. It is never reset here, so after the first
     * load, saves are allowed for the rest of this object's life.
     */
    private boolean loaded;
    /**
     * Set on the background thread when a save starts. It is cleared in onPostExecute or
     * onCancelled.
     */
    private boolean saving;
    /**
     * Held weakly, so the store does not keep the service alive. verifyBook checks that the
     * service still exists before broadcasting.
     */
    private final WeakReference<JDXKMediaService> serviceRef;

    public PlaybackStore(JDXKMediaService jdxkMediaService) {
        super();
        serviceRef = new WeakReference<>(jdxkMediaService);
    }

    // 开始读取数据
    public void loadCache() {
        // Cancels a load still pending, so two loads do not both copy into audioSerBean.
        if (EmptyUtils.isNotEmpty(loadTask) && !loadTask.isCancelled()) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new BackgroundTask() {
            @Override
            protected Object doInBackground() {
                return loadInBackground();
            }

            protected Void loadInBackground() {
                // Reads key "uid", as saveCache does for every save but the release at logout,
                // which runs after "uid" is cleared and so reads "last_uid". With no user the id
                // is -1, so the file name ends in -1.
                long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1);
                Serializable object = ObjectStore.loadObject("audioSerBean" + uid);
                // A missing file, or an object of another type, leaves audioSerBean as it is.
                // loaded is still set, so the next save writes the current bean under this uid.
                if (EmptyUtils.isNotEmpty(object) && object instanceof AudioSerBean) {
                    AudioSerBean bean = (AudioSerBean) object;
                    // The field keeps the same object; the loaded bean is handed to cloneParams
                    // instead of replacing it.
                    audioSerBean.cloneParams(bean);

                    LogUtils.log("JDXKMediaService", "albumCacheMap=" + audioSerBean.albumCacheMap);
                    LogUtils.log("JDXKMediaService", "positionCacheMap=" + audioSerBean.positionCacheMap);
                    LogUtils.log("JDXKMediaService", "lastAudioListBean=" + audioSerBean.lastPlaylists);

                    markLoaded();
                } else {
                    markLoaded();
                }
                LogUtils.log("JDXKMediaService", "读取数据成功！");
                return null;
            }
        };
        loadTask.execute();
    }

    private void markLoaded() {
        loaded = true;
    }

    /**
     * isRelease marks the logout save. It reads the uid from "last_uid" and empties both beans
     * once the file is written.
     */
    public void saveCache(final boolean isRelease) {
        if (!loaded || saving) {//loadCache读取数据是否成功 和 saveCache是否已经正在保存
            return;
        }

        // saving only becomes true once the background body runs. A second call before that
        // cancels the first task and replaces it.
        if (EmptyUtils.isNotEmpty(saveTask) && !saveTask.isCancelled()) {
            saveTask.cancel(true);
            saveTask = null;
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
                // A task cancelled before it ran writes nothing and leaves saving untouched.
                if (isCancelled()) {
                    return null;
                }
                saving = true;
                // Same class lock as verifyBook's response handler, so that handler's write to
                // audioNoSerBean cannot run in the middle of a save and clear.
                synchronized (PlaybackStore.class) {
                    // For example, at logout with "last_uid" = 42 the file is "audioSerBean42",
                    // while an ordinary save reads "uid".
                    long uid = SharedPrefsStore.getInstance().getLong("last_login", isRelease ? "last_uid" : "uid", -1);
                    ObjectStore.saveObject(audioSerBean, "audioSerBean" + uid);

                    if (isRelease) {
                        // Cleared after the write, so the file keeps the user's data while memory
                        // is emptied.
                        clearAll();
                    }

                    LogUtils.log("JDXKMediaService", "保存数据成功！");
                    return null;
                }
            }

            protected void finishSave(final Void result) {
                super.onPostExecute(result);

                saving = false;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();

                // Without this reset, a cancelled save would leave saving true and block every
                // later saveCache.
                saving = false;
            }

        };
        saveTask.execute();
    }

    /**
     * Empties both beans in place; the fields keep the same objects.
     */
    public void clearAll() {
        audioSerBean.clear();
        audioNoSerBean.clear();
    }

    /**
     * Sends only when a user is logged in; the empty listener discards the server's reply.
     */
    public void requestBookMark(long courseId, String type) {
        if (!UserSessionManager.isLoggedIn()) {
            return;
        }
        GetBookMarkData getBookMarkData = new GetBookMarkData();
        getBookMarkData.courseId = courseId;
        getBookMarkData.type = type;
        getBookMarkData.toParams();
        RequestApi.getInstance().markBook(getBookMarkData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int responseCode, String msg, BaseResponse<BaseResponseData> response) {

            }
        });
    }

    /**
     * Same pattern as requestBookMark, sent through postAudioMixedMark.
     */
    public void requestLaoYuMixedMark(long courseId, String type) {
        if (!UserSessionManager.isLoggedIn()) {
            return;
        }
        GetLaoYuMixedMarkData getLaoYuMixedMarkData = new GetLaoYuMixedMarkData();
        getLaoYuMixedMarkData.courseId = courseId;
        getLaoYuMixedMarkData.type = type;
        getLaoYuMixedMarkData.toParams();
        RequestApi.getInstance().postAudioMixedMark(getLaoYuMixedMarkData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int responseCode, String msg, BaseResponse<BaseResponseData> response) {

            }
        });
    }

    /**
     * Same pattern, sent through postAudioMark.
     */
    public void requestTextAudioMark(long courseId, String type) {
        if (!UserSessionManager.isLoggedIn()) {
            return;
        }
        GetTextAudioMarkData getTextAudioMarkData = new GetTextAudioMarkData();
        getTextAudioMarkData.courseId = courseId;
        getTextAudioMarkData.type = type;
        getTextAudioMarkData.toParams();
        RequestApi.getInstance().postAudioMark(getTextAudioMarkData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int responseCode, String msg, BaseResponse<BaseResponseData> response) {

            }
        });
    }

    /**
     * Only a recommendation id is sent, with no type; the call needs a logged-in user.
     */
    public void requestRecommendMark(long recommendId) {
        if (!UserSessionManager.isLoggedIn()) {
            return;
        }
        GetRecommendMarkData getRecommendMarkData = new GetRecommendMarkData();
        getRecommendMarkData.recId = recommendId;
        getRecommendMarkData.toParams();
        RequestApi.getInstance().postRecommendMark(getRecommendMarkData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int responseCode, String msg, BaseResponse<BaseResponseData> response) {

            }
        });
    }

    /**
     * Unlike the other mark requests, this one is sent even when no user is logged in.
     */
    public void requestVideoMark(long courseId, int index, String type) {
        GetVideoMarkData getVideoMarkData = new GetVideoMarkData();
        getVideoMarkData.videoId = courseId;
        getVideoMarkData.index = index;
        getVideoMarkData.type = type;
        getVideoMarkData.toParams();
        RequestApi.getInstance().postVideoMark(getVideoMarkData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int responseCode, String msg, BaseResponse<BaseResponseData> response) {

            }
        });
    }

    //上传学习记录
    public void uploadStudyRecord(GetStudyRecordUploadData getStudyRecordUploadData) {
        // Fills the caller's object through toParams before sending; the reply is ignored.
        if (!UserSessionManager.isLoggedIn()) {
            return;
        }
        getStudyRecordUploadData.toParams();
        RequestApi.getInstance().postStudyRecord(getStudyRecordUploadData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int responseCode, String msg, BaseResponse<BaseResponseData> response) {

            }
        });
    }

    //判断音频是否有点数可领并弹窗
    public void verifyBook(final MusicInfo musicInfo) {
        // musicInfo must not be null; its courseId, points and token are copied into the request.
        // No login check is made.
        GetBookVerifyData getBookVerifyData = new GetBookVerifyData();
        getBookVerifyData.courseId = musicInfo.courseId;
        getBookVerifyData.pointsLeft = musicInfo.pointsLeft;
        getBookVerifyData.token = musicInfo.pointsToken;
        RequestApi.getInstance().verifyBookPoints(getBookVerifyData, new BaseRequest.BaseResponseListener<GetBookVerifyData.BookVerifyData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int responseCode, String msg, BaseResponse<GetBookVerifyData.BookVerifyData> response) {
                // Only response code 0 is handled; any other code leaves all state unchanged.
                if (responseCode == 0) {
                    synchronized (PlaybackStore.class) {
                        // Values come from the request object the callback hands back, so the
                        // courseId is the one that was sent.
                        GetBookVerifyData getBookVerifyData = (GetBookVerifyData) requestData;

                        BookVerifyBean bookVerifyBean = new BookVerifyBean();
                        // pointsGot takes the pointsLeft value that was sent; for example, a
                        // request with pointsLeft 5 records pointsGot 5.
                        bookVerifyBean.pointsGot = getBookVerifyData.pointsLeft;

                        audioNoSerBean.addBookVerify(getBookVerifyData.courseId, bookVerifyBean);

                        // The record above is kept even if the service is gone; only the
                        // broadcasts are skipped.
                        if (EmptyUtils.isNotEmpty(serviceRef.get())) {
                            MusicInfo info = serviceRef.get().getCurrentInfo();
                            // The success broadcast goes out only if the verified course is still
                            // the current track.
                            if (EmptyUtils.isNotEmpty(info) && getBookVerifyData.courseId == info.courseId) {
                                Intent intent = new Intent("com.welrovex.danke.bookverifygetsuccessaction");
                                intent.putExtra("courseId", getBookVerifyData.courseId);
                                serviceRef.get().sendBroadcast(intent);
                            }

                            //这里是判断bookVerifyDialog出不出的弹窗
                            GetBookVerifyData.BookVerifyData bookVerifyData = response.data;
                            // The dialog broadcast depends only on a non-empty pic in the
                            // response, whatever track is current.
                            if (EmptyUtils.isNotEmpty(bookVerifyData) && EmptyUtils.isNotEmpty(bookVerifyData.pic)) {
                                Intent intent = new Intent("com.welrovex.danke.bookverifydialogshowaction");
                                intent.putExtra("pic", bookVerifyData.pic);
                                serviceRef.get().sendBroadcast(intent);
                            }
                        }
                    }
                }
            }
        });
    }

}
