/*
 * Exposes a "service" bridge module whose methods web-page JavaScript can call; most of them act
 * only when the hosting context is a BrowseActivity or implements ShareCallback or
 * OrderPageOpener, and otherwise do nothing. The login token and uid are held in static fields,
 * read from shared preferences when the class loads and reread only when updateTokenUid is called.
 * uploadAudio cancels any running upload, then starts an UploadThread. That task fetches upload
 * tokens once and uploads the files one at a time, starting each next upload from the previous
 * one's completion callback. It fills a URL array by file index and finally reports through either
 * the success or the fail callback.
 */
package com.welrovex.danke.jsbridge.impmodule;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.WindowManager;

import com.welrovex.danke.activity.BrowseActivity;
import com.welrovex.danke.activity.ImagePagerActivity;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.activity.PunchActivity;
import com.welrovex.danke.callback.OrderPageOpener;
import com.welrovex.danke.callback.ShareCallback;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.global.MyApplication;
import com.welrovex.danke.global.PayInfoDialog;
import com.welrovex.danke.jsbridge.module.JBArray;
import com.welrovex.danke.jsbridge.module.JBCallback;
import com.welrovex.danke.jsbridge.module.JSBridgeMethod;
import com.welrovex.danke.jsbridge.module.JsModule;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetUploadTokenData;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.JSONHelper;
import com.common.async.task.BackgroundTask;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceModule extends JsModule {
    /**
     * The upload started by the latest uploadAudio call; stopUpload cancels it and clears it.
     */
    private UploadThread uploadThread;
    /**
     * Static, so every instance shares one token and uid; they keep the values read at class load
     * until updateTokenUid runs again.
     */
    private static String token;
    private static long uid;

    static {
        updateTokenUid();
    }

    /**
     * Call after the stored login changes, otherwise getToken keeps returning the old values; a
     * missing uid reads as -1.
     */
    public static void updateTokenUid() {
        token = SharedPrefsStore.getInstance().getString("last_login", "token", "");
        uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);
    }

    @Override
    public String getModuleName() {
        return "service";
    }

    @JSBridgeMethod
    public void getToken(JBCallback callback) {
        LogUtils.log("getToken>>>>>>>>" + "   uid>>>>>>" + uid);
        // Token and uid go to JavaScript as two separate callback arguments.
        callback.apply(token, uid);
    }

    @JSBridgeMethod
    public void uploadAudio(JBArray filePaths, JBCallback successCallback, JBCallback failCallback) {
        // An empty list returns without calling either callback, so the page gets no reply.
        if (filePaths.isEmpty()) {
            return;
        }
        // One slot per path, filled by index; slots for skipped empty paths stay null.
        String[] urlArr = new String[filePaths.size()];
        // Only a BrowseActivity host gets an upload; any other host gets no dialog, no task and no
        // callback.
        if (mContext instanceof BrowseActivity) {
            BrowseActivity screen = (BrowseActivity)mContext;
            screen.showUploadDialog(filePaths.size(), this);
            // Cancelling before replacing keeps at most one task from this module active; the
            // cancelled task reports failure at its next step.
            stopUpload();
            uploadThread = new UploadThread(filePaths, urlArr, successCallback, failCallback, screen);
            uploadThread.execute();
        }
    }

    @JSBridgeMethod
    public void startPunch(String parameter, boolean isNeedShowQrcode) {
        // These defaults are passed when the host is not a BrowseActivity.
        long albumId = -1;
        String courseTitle = "";
        String albumTitle = "";
        if (mContext instanceof BrowseActivity) {
            BrowseActivity screen = (BrowseActivity)mContext;
            albumTitle = screen.albumTitle;
            courseTitle = screen.courseTitle;
            albumId = screen.albumId;
        }
        // parameter must parse as a decimal long; otherwise parseLong throws before the activity
        // starts or the broadcast goes out.
        PunchActivity.startPunchActivityDefault(mContext, albumId, albumTitle, courseTitle, Long.parseLong(parameter));
        // The finishstudy broadcast goes out app-wide whatever the host is.
        Intent intent = new Intent();
        intent.setAction("com.welrovex.danke.finishstudy");
        MyApplication.getInstance().sendBroadcast(intent);
    }

    @JSBridgeMethod
    public void finishStudy() {
        if (mContext instanceof BrowseActivity) {
            BrowseActivity screen = (BrowseActivity)mContext;
            screen.finishStudy();
        }
        // Sent even when the host is not a BrowseActivity, so receivers are notified either way.
        Intent intent = new Intent();
        intent.setAction("com.welrovex.danke.finishstudy");
        MyApplication.getInstance().sendBroadcast(intent);
    }

    @JSBridgeMethod
    public void injectCurrentPageIndex(int page, long roomId) {
        if (mContext instanceof BrowseActivity) {
            ((BrowseActivity)mContext).setCurrentPageIndex(page, roomId);
        }
    }

    @JSBridgeMethod
    public void chooseCourse(long courseId, long roomId, String roomName, String courseName) {
        if (mContext instanceof BrowseActivity) {
            ((BrowseActivity)mContext).chooseCourse(courseId, roomId, roomName, courseName);
        }
    }

    @JSBridgeMethod
    public void openLoginPage(int loginType) {
        // Any loginType other than 0 or 1 opens nothing.
        if (loginType == 0) {
            LoginFirstActivity.startLoginFirstActivity(mContext);
        } else if (loginType == 1) {
            LoginFirstActivity.startLoginFirstActivity(mContext, false, 1);
        }
    }

    @JSBridgeMethod
    public void openSharePage(String base64Json, JBCallback callback) {
        // The base64Json string is passed on unchanged; the host does any decoding.
        if (mContext instanceof ShareCallback) {
            ((ShareCallback)mContext).openSharePage(base64Json, callback);
        }
    }

    @JSBridgeMethod
    public void openWxFriendPage(String base64Json, JBCallback callback) {
        if (mContext instanceof ShareCallback) {
            ((ShareCallback)mContext).shareWXToFriend(base64Json, callback);
        }
    }

    @JSBridgeMethod
    public void openWxTimeLine(String base64Json, JBCallback callback) {
        if (mContext instanceof ShareCallback) {
            ((ShareCallback)mContext).shareWXToTimeLine(base64Json, callback);
        }
    }

    @JSBridgeMethod
    public void shareToPlatform(String platform, String base64Json, JBCallback callback) {
        if (mContext instanceof ShareCallback) {
            ((ShareCallback)mContext).shareToPlatform(platform, base64Json, callback);
        }
    }

    @JSBridgeMethod
    public void injectShareContent(String shareJson) {
        if (mContext instanceof ShareCallback) {
            ((ShareCallback)mContext).injectShareContent(shareJson);
        }
    }

    @JSBridgeMethod
    public void injectShareInvite(String smsContent, String wxDisplayText, String wxTimelineText, String wzTitle, String wxContent) {
        if (mContext instanceof ShareCallback) {
            ((ShareCallback)mContext).injectShareInvite(smsContent, wxDisplayText, wxTimelineText, wzTitle, wxContent);
        }
    }

    @JSBridgeMethod
    public void openDetailPage(String params) {
        try {
            // params must be a JSON object; malformed input only prints the stack trace and no
            // navigation happens.
            JSONObject jsonObject = new JSONObject(params);
            String targetType = jsonObject.optString("targetType");// 目标类型
            String targetName = jsonObject.optString("targetName");
            String courseName = jsonObject.optString("title");//课程标题
            // Missing string keys become empty strings via optString, and a missing targetId
            // becomes -1.
            long targetId = jsonObject.optLong("targetId", -1);//目标id
            // Only targetName and title travel as extras; targetType and targetId are passed as
            // arguments.
            HashMap<String, Object> map = new HashMap<>();
            map.put("targetName", targetName);
            map.put("title", courseName);
            CommonUtils.navigateByType(mContext, targetId, targetType, map);
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @JSBridgeMethod
    public void openOrderPage(String title) {
        if (mContext instanceof OrderPageOpener) {
            ((OrderPageOpener)mContext).openOrderPage(title);
        }
    }


    /**
     * The cast assumes the host is an Activity; any other context throws ClassCastException.
     */
    @JSBridgeMethod
    public void addKeepScreenOn() {
        ((Activity)mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Undoes addKeepScreenOn under the same Activity cast.
     */
    @JSBridgeMethod
    public void clearKeepScreenOn() {
        ((Activity)mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @JSBridgeMethod
    public void previewImage(String imagesJson, String currentUrl) {
        ArrayList<String> images = new ArrayList<>();

        try {
            // Each element is read with optString, so non-string entries are added in their string
            // form.
            JSONArray jsonArray = new JSONArray(imagesJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                images.add(jsonArray.optString(i));
            }
            ImagePagerActivity.startImagePagerActivity(mContext, images, currentUrl);
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @JSBridgeMethod
    public void updateFormState(String dataString, boolean error) {
        // Logs the raw payload at error level on every call.
        Log.e("jsbridge", dataString + " " + error);
        try {
            JSONObject jsonObject = new JSONObject(dataString);
            PayInfoDialog.refresh(jsonObject, error);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            // refresh is still called on a parse failure, with a null object and the same error
            // flag.
            PayInfoDialog.refresh(null, error);
        }
    }

    public void stopUpload() {
        // A task that is already cancelled is left in the field; only a live task is cancelled and
        // cleared.
        if (!EmptyUtils.isEmpty(uploadThread) && !uploadThread.isCancelled()) {
            uploadThread.cancel(true);
            uploadThread = null;
        }
    }

    /**
     * doInBackground only starts the chain; later steps run inside the RequestApi and
     * UploadManager callbacks. currentIndex is the shared cursor, advanced after each successful
     * upload or skipped path.
     */
    private class UploadThread extends BackgroundTask<Void> {
        private int currentIndex = 0;
        private final JBArray fileList;
        private final String[] result;
        private final JBCallback success;
        private final JBCallback fail;
        private final BrowseActivity browseActivity;
        private UploadManager uploadManager;
        private GetUploadTokenData getUploadTokenData;
        private ArrayList<GetUploadTokenData.UploadTokenData.ListBean> tokenList;

        public UploadThread(JBArray fileList, String[] result, JBCallback success, JBCallback fail, BrowseActivity screen) {
            this.fileList = fileList;
            this.result = result;
            this.success = success;
            this.fail = fail;
            browseActivity = screen;
            // These fields always start null here, so each task builds its own UploadManager and
            // token request.
            if (uploadManager == null) {
                uploadManager = new UploadManager(com.welrovex.danke.global.UserSessionManager.uploadConfiguration());
            }
            if (getUploadTokenData == null) {
                getUploadTokenData = new GetUploadTokenData();
                // Tokens are requested for AUDIO with total equal to the full path count, empty
                // paths included.
                getUploadTokenData.type = "AUDIO";
                getUploadTokenData.total = fileList.size();
            }
        }

        private void uploadFile(final JBArray fileList, final String[] result, final JBCallback success, final JBCallback fail) {
            // Cancellation is checked only when a step begins; an upload already in flight
            // finishes, and then this branch reports -1 with the cancel message.
            if (isCancelled()) {
                browseActivity.updateUploadDialog(currentIndex);
                browseActivity.dissmissUploadDialog(false);
                fail.apply(-1, "用户取消上传");
                return;
            }
            // Once every index is passed, the dialog shows the final count, is dismissed with
            // false, and success receives the URL array as JSON.
            if (currentIndex >= fileList.size()) {
                browseActivity.updateUploadDialog(currentIndex);
                browseActivity.dissmissUploadDialog(false);
                success.apply(JSONHelper.toJSON(result));
            } else {
                final String filePath = fileList.getString(currentIndex);
                if (EmptyUtils.isEmpty(filePath)) {
                    // empty path: skip it and continue with the next one
                    currentIndex++;
                    browseActivity.updateUploadDialog(currentIndex);
                    // Each consecutive empty path adds one frame to this recursion.
                    uploadFile(fileList, result, success, fail);
                } else if (EmptyUtils.isNotEmpty(tokenList)) {
                    qiNiuUpload(tokenList.get(currentIndex), filePath, result, fileList, success, fail);
                } else {
                    RequestApi.getInstance().getResToken(getUploadTokenData, new BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData>() {
                        @Override
                        public void onResponse(BaseRequestData request, int errorCode, String hint, BaseResponse<GetUploadTokenData.UploadTokenData> response) {
                            // errorCode 0 means success; any other code dismisses the dialog with
                            // true and fails with -1 plus the server hint, if any.
                            if (errorCode == 0) {
                                tokenList = response.data.list;
                                qiNiuUpload(tokenList.get(currentIndex), filePath, result, fileList, success, fail);
                            } else {
                                browseActivity.dissmissUploadDialog(true);
                                fail.apply(-1, "token获取失败----" + (EmptyUtils.isNotEmpty(hint) ? hint : ""));
                            }
                        }
                    });
                }
            }
        }

        /**
         * The progress handler is empty, so the dialog advances per file and not within a file.
         */
        private void qiNiuUpload(GetUploadTokenData.UploadTokenData.ListBean listBean, String filePath, final String[] result, final JBArray fileList, final JBCallback success, final JBCallback fail) {
            final File file = new File(filePath);
            UploadOptions uploadOptions = new UploadOptions(null, null, false, new UpProgressHandler() {
                @Override
                public void progress(String key, double percent) {

                }
            }, null);
            // A null key lets the server choose the key; the key it returns is appended to the
            // fixed base URL, so key "a1" becomes the base followed by "a1" and is stored at
            // result[currentIndex].
            uploadManager.put(file, null, listBean.token, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    // A non-OK response or a reply without "key" stops the whole chain; fail gets
                    // the partial array, with earlier URLs filled and later slots null.
                    if (info.isOK()) {
                        try {
                            String str = "https://audio.upload.example/" + response.getString("key");
                            result[currentIndex] = str;
                            currentIndex++;
                            browseActivity.updateUploadDialog(currentIndex);
                            uploadFile(fileList, result, success, fail);
                        } catch (JSONException e) {
                            ThrowableExtension.printStackTrace(e);
                            browseActivity.dissmissUploadDialog(true);
                            fail.apply(-1, JSONHelper.toJSON(result));
                        }
                    } else {
                        browseActivity.dissmissUploadDialog(true);
                        fail.apply(-1, JSONHelper.toJSON(result));
                    }
                }
            }, uploadOptions);
        }

        @Override
        protected Void doInBackground() {
            // Returns at once; results reach JavaScript only through the callbacks, never through
            // the task's return value.
            uploadFile(fileList, result, success, fail);
            return null;
        }
    }

}
