package com.welrovex.danke.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.global.SelectImageUploadTypeDialog;
import com.welrovex.danke.global.WebSaveDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.CreateCourseData;
import com.welrovex.danke.net.data.GetEditAlbumDetailData;
import com.welrovex.danke.net.data.GetPanAllFileData;
import com.welrovex.danke.net.data.GetUploadTokenData;
import com.welrovex.danke.net.data.ModifyCourseTopCoverData;
import com.welrovex.danke.receiver.SupportBroadcastReceiver;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.common.async.task.BackgroundTask;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;
import top.zibin.luban.OnRenameListener;

/**
 * Description: 编辑专辑介绍页
 */

public class EditAlbumDetailActivity extends BaseLoadListActivity implements View.OnClickListener, SupportBroadcastReceiver.ReceiverCallback {

    /**
     * 封面
     */
    private ImageView coverImage;
    /**
     * 标题
     */
    private TextView titleView;
    /**
     * 设置封面文字
     */
    private TextView selectCoverView;
    /**
     * 上传封面文字
     */
    private TextView uploadCoverView;
    /**
     * 封面区域
     */
    private FrameLayout coverLayout;
    /**
     * 介绍区域
     */
    private WebView webView;
    /**
     * 空状态视图
     */
    private EmptyView emptyView;
    /**
     * 编辑功能是否准备好了
     */
    private boolean editorReady;

    /**
     * 请求
     */
    private GetEditAlbumDetailData albumRequest;
    /**
     * Detail returned by the last successful load; null until the first response arrives.
     * refreshTopCover and onActivityResult write its top* fields in place, so later submits send
     * the edited values.
     */
    private GetEditAlbumDetailData.EditAlbumDetailData albumDetail;
    /**
     * Course passed in by the launcher under the "data" extra; its id keys every request here, and
     * its title and first preset background seed the default cover.
     */
    private CreateCourseData.CreateCourseResponse courseResponse;
    /**
     * Registered in onCreate and unregistered in onDestroy; its callback is this activity's
     * onReceive.
     */
    private SupportBroadcastReceiver updateReceiver;

    /**
     * Puts the course response under the "data" extra, which onCreate reads back with
     * getSerializableExtra, so the response must be Serializable.
     */
    public static void startEditAlbumDetailActivity(Context context, CreateCourseData.CreateCourseResponse response) {
        Intent intent = new Intent(context, EditAlbumDetailActivity.class);
        intent.putExtra("data", response);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_album_detail);
        // Read before anything else because albumRequest and the click handlers below all need
        // courseResponse.id.
        courseResponse = (CreateCourseData.CreateCourseResponse) getIntent().getSerializableExtra("data");

        findViewById(R.id.title_left).setOnClickListener(this);
        findViewById(R.id.goto_edit).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_text)).setText("编辑介绍页");
        coverImage = (ImageView) findViewById(R.id.aec_iv_cover);
        titleView = (TextView) findViewById(R.id.aec_tv_title);
        selectCoverView = (TextView) findViewById(R.id.aec_tv_selelct_cover);
        uploadCoverView = (TextView) findViewById(R.id.aec_tv_upload_cover);

        coverLayout = (FrameLayout) findViewById(R.id.aec_fl_cover);
        // Sizes the cover area from the first value of CommonUtils.getScreenSize() at a 211/375
        // ratio in integer math; for example 1080 gives 1080 * 211 / 375 = 607 after truncation.
        coverLayout.getLayoutParams().height = CommonUtils.getScreenSize()[0] * 211 / 375;

        selectCoverView.setOnClickListener(this);
        uploadCoverView.setOnClickListener(this);

        webView = (WebView) findViewById(R.id.wb_preview);

        // The editor page starts loading here so it can report ready while the detail request is
        // still in flight.
        initWebView();
        emptyView = new EmptyView(this);
        // EmptyView wraps the content root so its loading and failure states can cover the whole
        // page.
        emptyView.wrapView(findViewById(android.R.id.content));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {

            @Override
            public void onEmptyClick(View view) {
                switch (view.getId()) {
                    case R.id.empty_ll_refresh_layout:
                        // Retrying from the refresh control reloads with the loading state shown
                        // again.
                        loadDetail(true);
                        break;
                }
            }
        });
        albumRequest = new GetEditAlbumDetailData();
        // The request is built once and reused by every later loadDetail call, including reloads
        // from the receiver and after content editing.
        albumRequest.id = courseResponse.id;
        loadDetail(true);

        updateReceiver = new SupportBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.danke.editalbumdetailupdate");
        // Registered dynamically, so onDestroy must unregister it; setCallback follows so incoming
        // broadcasts reach onReceive.
        registerReceiver(updateReceiver, filter);
        updateReceiver.setCallback(this);
    }

    @Override
    public void onLoadFailed(Message msg) {
        super.onLoadFailed(msg);
        // State 4 is set after a failed load; the refresh control then calls loadDetail again.
        emptyView.setState(4);
    }

    /**
     * Requests the album detail for the course; show puts the empty view in state 3 first, which
     * user-driven reloads do and the broadcast reload does not.
     */
    private void loadDetail(boolean show) {
        if (show) {
            emptyView.setState(3);
        }
        addRequest(RequestApi.getInstance().getEditAlbumDetail(albumRequest, new BaseRequest.BaseResponseListener<GetEditAlbumDetailData.EditAlbumDetailData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int requestId, String fromCacheMd5, BaseResponse<GetEditAlbumDetailData.EditAlbumDetailData> response) {
                // A requestId of 0 is this code's success case; the data is stored before
                // scheduling so showDetail reads the new detail.
                if (requestId == 0) {
                    albumDetail = response.data;
                    scheduleShowDetail();
                } else {
                    mHandler.sendEmptyMessage(1002);
                }
            }
        }));
    }

    /**
     * Routes display through message 1 on mHandler rather than calling showDetail directly, so
     * handleMessage can hold it until the editor is ready and it runs on the handler's thread.
     */
    private void scheduleShowDetail() {
        mHandler.sendEmptyMessage(1);
    }

    /**
     * Redraws the cover and pastes the stored HTML into the editor; it only runs once editorReady
     * is true, because exeCommad silently drops commands before that.
     */
    private void showDetail() {
        refreshTopCover();
        if (EmptyUtils.isNotEmpty(albumDetail.detail)) {
            // JSONObject.quote turns the HTML into a quoted JavaScript string literal with quotes,
            // backslashes and line breaks escaped, so markup such as <p class="a"> cannot break
            // the pasteHTML call.
            exeCommad("pasteHTML(" + JSONObject.quote(albumDetail.detail) + ")");
        }
        // The empty view switches to state 2 half a second later, giving the page time to render
        // the pasted content before it is revealed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                emptyView.setState(2);
            }
        }, 500);
    }

    /**
     * Applies shared settings, routes navigations through handleEditorUrl, adds an image
     * long-press save option and loads the bundled editor page.
     */
    private void initWebView() {
        CommonUtils.initWebSettings(webView);
        webView.setWebViewClient(new WebViewClient() {

            // Overload used before API 21; both overloads share handleEditorUrl so the ready
            // signal is caught on every version.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (handleEditorUrl(view, Uri.parse(url))) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            // From API 21 this overload is called instead and supplies the URL as a Uri directly.
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (handleEditorUrl(view, request.getUrl())) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

        });

        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Hit testing tells whether the press landed on an image; for both image types
                // checked, getExtra holds the image URL passed to the save dialog.
                WebView.HitTestResult result = webView.getHitTestResult();
                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    String url = result.getExtra();
                    WebSaveDialog dialog = new WebSaveDialog(EditAlbumDetailActivity.this, url);
                    dialog.show();
                    // Returning true consumes the long press so the WebView's default handling
                    // does not also run.
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl("file:///android_asset/index.html");
        SensorsDataAutoTrackHelper.loadUrl2(webView, "file:///android_asset/index.html");
    }

    private boolean handleEditorUrl(WebView webView, Uri uri) {
        if (EmptyUtils.isEmpty(uri)) {
            return false;
        }
        String url = uri.toString();
        if (url.startsWith("edit-ready://")) {
            try {
                onEditorReady();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void onEditorReady() {
        // The flag is never cleared, so every command after the first ready signal runs directly.
        editorReady = true;
    }

    /**
     * Runs a JavaScript statement in the editor page; calls made before the ready signal are
     * dropped rather than queued, which is why showDetail is gated by message 1.
     */
    public void exeCommad(String cmd) {
        if (!editorReady) {
            return;
        }
        // API 19 added evaluateJavascript, which runs the script without a navigation; older
        // versions fall back to loading a javascript: URL.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript("javascript:" + cmd, null);
        } else {
            webView.loadUrl("javascript:" + cmd);
            SensorsDataAutoTrackHelper.loadUrl2(webView, "javascript:" + cmd);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (EmptyUtils.isNotEmpty(webView)) {
            // Forwarding the lifecycle pauses and resumes the WebView's page processing together
            // with the activity.
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (EmptyUtils.isNotEmpty(webView)) {
            webView.onPause();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {

            // 1: show the detail once the editor page is ready
            case 1:
                // Polls every 300 ms until the page sends its ready signal; a page ready at 700 ms
                // fails the checks at 0, 300 and 600 ms and is shown at the 900 ms check.
                if (editorReady) {
                    showDetail();
                } else {
                    mHandler.sendEmptyMessageDelayed(1, 300);
                }
                break;

            // -1: image upload failed
            case -1:
                // Message -1 is sent by the upload tasks when a token request, file check, key
                // parse or upload fails.
                T.showShort(this, "上传图片失败");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(updateReceiver);
        CommonUtils.destroyWebView(webView);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;
            case R.id.goto_edit:
                // Request code 1027 brings the result back to onActivityResult, which reloads the
                // detail.
                EditAlbumDetailContentActivity.startEditAlbumDetailContentActivity(this, courseResponse.id, 1027);
                break;
            case R.id.aec_tv_selelct_cover:
                // Reads albumDetail, so it relies on the detail having loaded; the edited top
                // text, background and URL come back under request code 1026.
                EditTopCoverActivity.actionToEditTopCoverActivity(
                        this,
                        albumDetail.topText,
                        albumDetail.topBackgroundUrl,
                        courseResponse.presetBackgroundUrls,
                        courseResponse.id, 1026);
                break;
            case R.id.aec_tv_upload_cover:
                final SelectImageUploadTypeDialog dialog = new SelectImageUploadTypeDialog(this, new SelectImageUploadTypeDialog.UploadTypeListener() {
                    @Override
                    public void onPhotos() {
                        // The 1024 among these arguments matches the onActivityResult branch that
                        // sends the first selection to the clipper.
                        PhotoPickerActivity.actionToStartPhotoPickerActivity(
                                EditAlbumDetailActivity.this,
                                false,
                                false,
                                1,
                                1, false,
                                1024,
                                0, 0, false);
                    }

                    @Override
                    public void onPan() {
                        CloudPanActivity.startCloudPanSelectMode(EditAlbumDetailActivity.this, "IMAGE", 1);
                    }
                });
                dialog.show();
                break;
        }
        // Reports the click to the analytics helper after the switch, whichever branch ran.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Each request code is one step of the cover or content flow: 1024 picker and 1002 pan
     * selections go to the clipper, 1025 returns the clipped file for upload, 1026 returns edited
     * cover fields, and 1027 means content was edited; results other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1024 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getStringArrayListExtra("selects") != null) {
                ArrayList<String> selectImageList = data.getStringArrayListExtra("selects");
                // Only the first selected image is used.
                clipImage(selectImageList.get(0));
            }
        } else if (requestCode == 1025 && resultCode == Activity.RESULT_OK) {
            // A missing path ends the flow; otherwise the clipped file is uploaded on a background
            // task.
            String imagePath = data.getStringExtra("image-path");
            if (imagePath == null) {
                return;
            }
            new UploadFileTask(imagePath).execute();
        } else if (requestCode == 1026 && resultCode == Activity.RESULT_OK) {
            // Copies the cover editor's values back so refreshTopCover and later submits use them;
            // a non-empty topUrl makes refreshTopCover show that image instead of composing a
            // default cover.
            albumDetail.topText = data.getStringExtra("topText");
            albumDetail.topBackgroundUrl = data.getStringExtra("topBackgroundUrl");
            albumDetail.topUrl = data.getStringExtra("topUrl");
            refreshTopCover();
        } else if (requestCode == 1027 && resultCode == Activity.RESULT_OK) {
            // Content was edited on another screen, so the detail and HTML are fetched again with
            // the loading state.
            loadDetail(true);
        } else if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            ArrayList<GetPanAllFileData.PanAllFileDataResponse.PanListBean> selectedImageList = (ArrayList<GetPanAllFileData.PanAllFileDataResponse.PanListBean>) data.getSerializableExtra("selects");
            // The first pan image is downloaded as a bitmap, saved locally with
            // CommonUtils.saveBitmapToGallery, and the saved path goes to the clipper like a
            // picker image; errors while saving are only printed.
            Glide.with(this).asBitmap().load(selectedImageList.get(0).media.mediaUrl).into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {

                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    try {
                        String filePath = CommonUtils.saveBitmapToGallery(resource, EditAlbumDetailActivity.this);
                        clipImage(filePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLoadCleared(@Nullable Drawable drawable) {

                }
            });
        }
    }

    /**
     * Opens the clipper with 16 and 9 as given and request code 1025, so the clipped file comes
     * back to the upload branch of onActivityResult.
     */
    private void clipImage(String imagePath) {
        ClipImageActivity.startClipImageActivity(this, 16, 9, imagePath, 1025);
    }

    /**
     * Uploads one local image file: uploadFile obtains a token, compressAndUpload compresses on a
     * second background task, and uploadToQiniu sends the file and on success sets the cover URL
     * and calls submitTopCover through mHandler.
     */
    private class UploadFileTask extends BackgroundTask<Void> {

        private final String imagePath;
        private UploadManager uploadManager;
        private GetUploadTokenData tokenRequest;
        private String uploadedUrl;
        /**
         * Tokens cached by this task; a new task starts with none, so its first upload fetches
         * one.
         */
        private ArrayList<GetUploadTokenData.UploadTokenData.ListBean> uploadTokens;

        public UploadFileTask(String imagePath) {
            this.imagePath = imagePath;
            // Both fields are still null while the constructor runs, so every task creates its own
            // upload manager and a request for one image token.
            if (uploadManager == null) {
                uploadManager = new UploadManager(com.welrovex.danke.global.UserSessionManager.uploadConfiguration());
            }
            if (tokenRequest == null) {
                tokenRequest = new GetUploadTokenData();
                tokenRequest.type = "IMAGE";
                tokenRequest.total = 1;
            }
        }

        @Override
        protected Void doInBackground() {
            uploadFile();
            return null;
        }

        private void uploadFile() {
            // Cancellation is checked once, before any token request or upload starts.
            if (isCancelled()) {
                return;
            }
            final String path = this.imagePath;
            if (EmptyUtils.isEmpty(path)) {
                return;
            }
            // With a cached token the upload starts at once; otherwise one token is requested and
            // the first entry of the returned list is used.
            if (EmptyUtils.isNotEmpty(uploadTokens)) {
                compressAndUpload(uploadTokens.get(0), path);
            } else {
                RequestApi.getInstance().getResToken(tokenRequest, new BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData>() {
                    @Override
                    public void onResponse(BaseRequestData baseRequestData, int requestId, String fromCacheMd5, BaseResponse<GetUploadTokenData.UploadTokenData> response) {
                        if (requestId == 0) {
                            uploadTokens = response.data.list;
                            compressAndUpload(uploadTokens.get(0), path);
                        } else {
                            // A failed token request reports the upload failure through message
                            // -1.
                            mHandler.sendEmptyMessage(-1);
                        }
                    }
                });
            }
        }

        /**
         * Compresses on a new background task, then hands either the compressed file or, when
         * compression fails, the original to uploadToQiniu; paths starting with "http" skip both
         * steps and nothing further happens.
         */
        private void compressAndUpload(final GetUploadTokenData.UploadTokenData.ListBean tokenBean, final String finalImagePath) {
            new BackgroundTask<Void>() {

                @Override
                protected Void doInBackground() {
                    if (!finalImagePath.startsWith("http")) {
                        try {
                            File file = new File(finalImagePath);
                            if (EmptyUtils.isNotEmpty(file) && file.exists()) {
                                // Luban leaves files under 100 KB uncompressed, writes results
                                // into the compress directory, and the filter keeps GIFs out of
                                // compression.
                                Luban.with(EditAlbumDetailActivity.this).load(finalImagePath).ignoreBy(100).setTargetDir(FileStorage.getCompressDir().getAbsolutePath()).setFocusAlpha(false).filter(new CompressionPredicate() {
                                    @Override
                                    public boolean apply(String filePath) {
                                        return !EmptyUtils.isEmpty(filePath) && !filePath.toLowerCase().endsWith(".gif");
                                    }

                                }).setRenameListener(new OnRenameListener() {

                                    @Override
                                    public String rename(String filePath) {
                                        // Output files are named by the MD5 of the source path, so
                                        // compressing the same path twice gives the same name; an
                                        // empty hash becomes an empty name.
                                        String md5 = CommonUtils.md5(filePath);
                                        if (EmptyUtils.isEmpty(md5)) {
                                            return "";
                                        }
                                        return md5;
                                    }
                                }).setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onSuccess(File file) {
                                        uploadToQiniu(file.getAbsolutePath(), tokenBean, finalImagePath);
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        // A compression failure falls back to uploading the
                                        // original file.
                                        uploadToQiniu(finalImagePath, tokenBean, finalImagePath);
                                    }

                                    @Override
                                    public void onStart() {

                                    }
                                }).launch();
                            } else {
                                // A missing file reports failure with message -1.
                                mHandler.sendEmptyMessage(-1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(-1);
                        }
                    }
                    return null;
                }

            }.execute();
        }

        /**
         * Uploads the file with the task's UploadManager and token; the file is decoded first only
         * to get the width and height appended to the resulting URL.
         */
        private void uploadToQiniu(String finalImagePath, GetUploadTokenData.UploadTokenData.ListBean tokenBean, final String imagePath) {
            File file = new File(finalImagePath);
            UploadOptions uploadOptions = new UploadOptions(null, null, false, new UpProgressHandler() {
                @Override
                public void progress(String s, double v) {

                }
            }, null);
            final Bitmap bitmap = BitmapFactory.decodeFile(finalImagePath);
            // The key argument is null, so the stored key is read from the "key" field of the
            // upload service's response.
            uploadManager.put(file, null, tokenBean.token, new UpCompletionHandler() {

                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    // Success needs both an OK response and a decodable bitmap, since the URL
                    // carries the image's dimensions.
                    if (info.isOK() && bitmap != null) {
                        try {
                            String url = "https://img3.cdn.example/" + response.getString("key");
                            // The size follows a question mark; for a key abc and a 1920x1080
                            // image the URL ends in abc?1920x1080.
                            uploadedUrl = url + "?" + bitmap.getWidth() + "x" + bitmap.getHeight();
                            // Posted to mHandler so albumDetail and the save request are handled
                            // on the handler's thread rather than in the upload callback.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // topUrl is set before submitting, so the refreshTopCover run
                                    // after a successful submit takes its uploaded-image branch
                                    // instead of composing and uploading a default cover again.
                                    albumDetail.topUrl = uploadedUrl;
                                    submitTopCover(uploadedUrl);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(-1);
                        }
                    } else {
                        mHandler.sendEmptyMessage(-1);
                    }
                }
            }, uploadOptions);
        }

    }

    /**
     * Same upload chain as UploadFileTask, but starts from an in-memory bitmap, here the snapshot
     * of the composed default cover, which it first writes to a JPEG file.
     */
    private class UploadBitmapTask extends BackgroundTask<Void> {
        private final Bitmap bitmap;
        private UploadManager uploadManager;
        private GetUploadTokenData tokenRequest;
        private String uploadedUrl;
        private ArrayList<GetUploadTokenData.UploadTokenData.ListBean> uploadTokens;

        public UploadBitmapTask(Bitmap bitmap) {
            this.bitmap = bitmap;
            if (uploadManager == null) {
                uploadManager = new UploadManager(com.welrovex.danke.global.UserSessionManager.uploadConfiguration());
            }
            if (tokenRequest == null) {
                tokenRequest = new GetUploadTokenData();
                tokenRequest.type = "IMAGE";
                tokenRequest.total = 1;
            }
        }

        @Override
        protected Void doInBackground() {
            uploadBitmap();
            return null;
        }

        /**
         * The bitmap is written to a file first, because the compress and upload steps work on
         * file paths; each run gets a new name from temp- plus the current time in milliseconds.
         */
        private void uploadBitmap() {
            if (isCancelled()) {
                return;
            }
            final String path = saveBitmapToFile("temp-" + System.currentTimeMillis() + ".jpg", bitmap);
            if (EmptyUtils.isEmpty(path)) {
                return;
            }
            // Token handling matches UploadFileTask: a cached token is used at once, otherwise one
            // is requested and its first entry used.
            if (EmptyUtils.isNotEmpty(uploadTokens)) {
                compressAndUpload(uploadTokens.get(0), path);
            } else {
                RequestApi.getInstance().getResToken(tokenRequest, new BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData>() {
                    @Override
                    public void onResponse(BaseRequestData baseRequestData, int requestId, String fromCacheMd5, BaseResponse<GetUploadTokenData.UploadTokenData> response) {
                        if (requestId == 0) {
                            uploadTokens = response.data.list;
                            compressAndUpload(uploadTokens.get(0), path);
                        } else {
                            mHandler.sendEmptyMessage(-1);
                        }
                    }
                });
            }
        }

        /**
         * Writes the bitmap as JPEG at quality 80 into the external cache directory, creating the
         * directory if absent, and returns the file's absolute path; write errors are only
         * printed.
         */
        private String saveBitmapToFile(String filename, Bitmap bitmap) {
            File file = new File(FileStorage.getExternalCachePath());
            if (!file.exists()) {
                file.mkdirs();
            }
            File mFile = new File(file, filename);
            try {
                FileOutputStream fos = new FileOutputStream(mFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mFile.getAbsolutePath();
        }

        /**
         * Same compression step as in UploadFileTask: GIFs and files under 100 KB pass through,
         * compression failure uploads the original, and "http" paths are skipped.
         */
        private void compressAndUpload(final GetUploadTokenData.UploadTokenData.ListBean tokenBean, final String finalImagePath) {
            new BackgroundTask<Void>() {

                @Override
                protected Void doInBackground() {
                    if (!finalImagePath.startsWith("http")) {
                        try {
                            File file = new File(finalImagePath);
                            if (EmptyUtils.isNotEmpty(file) && file.exists()) {
                                Luban.with(EditAlbumDetailActivity.this).load(finalImagePath).ignoreBy(100).setTargetDir(FileStorage.getCompressDir().getAbsolutePath()).setFocusAlpha(false).filter(new CompressionPredicate() {
                                    @Override
                                    public boolean apply(String filePath) {
                                        return !EmptyUtils.isEmpty(filePath) && !filePath.toLowerCase().endsWith(".gif");
                                    }

                                }).setRenameListener(new OnRenameListener() {

                                    @Override
                                    public String rename(String filePath) {
                                        String md5 = CommonUtils.md5(filePath);
                                        if (EmptyUtils.isEmpty(md5)) {
                                            return "";
                                        }
                                        return md5;
                                    }
                                }).setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onSuccess(File file) {
                                        uploadToQiniu(file.getAbsolutePath(), tokenBean, finalImagePath);
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        uploadToQiniu(finalImagePath, tokenBean, finalImagePath);
                                    }

                                    @Override
                                    public void onStart() {

                                    }
                                }).launch();
                            } else {
                                mHandler.sendEmptyMessage(-1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(-1);
                        }
                    }
                    return null;
                }

            }.execute();
        }

        private void uploadToQiniu(String finalImagePath, GetUploadTokenData.UploadTokenData.ListBean tokenBean, final String imagePath) {
            File file = new File(finalImagePath);
            UploadOptions uploadOptions = new UploadOptions(null, null, false, new UpProgressHandler() {
                @Override
                public void progress(String s, double v) {

                }
            }, null);
            // The dimensions appended to the URL come from decoding the uploaded file, compressed
            // or original.
            final Bitmap bitmap = BitmapFactory.decodeFile(finalImagePath);
            uploadManager.put(file, null, tokenBean.token, new UpCompletionHandler() {

                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    if (info.isOK()) {
                        try {
                            String url = "https://img3.cdn.example/" + response.getString("key");
                            uploadedUrl = url + "?" + bitmap.getWidth() + "x" + bitmap.getHeight();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Setting topUrl before the submit stops the later
                                    // refreshTopCover from composing and uploading the default
                                    // cover a second time.
                                    albumDetail.topUrl = uploadedUrl;
                                    submitTopCover(uploadedUrl);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(-1);
                        }
                    } else {
                        mHandler.sendEmptyMessage(-1);
                    }
                }
            }, uploadOptions);
        }

    }

    /**
     * Without a topUrl it composes a default cover from the course title and first preset
     * background, shows the title over it and, once the background loads, snapshots the cover area
     * and uploads it; with a topUrl it hides the title and shows that image.
     */
    private void refreshTopCover() {
        // Glide.with on a destroyed activity throws, and this runs from asynchronous callbacks
        // that can arrive after the screen has closed.
        if (isDestroyed()) {
            return;
        }
        // Nothing to draw before the first detail load has stored albumDetail.
        if (EmptyUtils.isEmpty(albumDetail)) {
            return;
        }
        if (TextUtils.isEmpty(albumDetail.topUrl)) {
            albumDetail.topText = courseResponse.title;
            // Requires at least one preset background URL in the course response.
            albumDetail.topBackgroundUrl = courseResponse.presetBackgroundUrls[0];

            titleView.setVisibility(View.VISIBLE);
            titleView.setText(albumDetail.topText);
            Glide.with(this).load(albumDetail.topBackgroundUrl).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    // Returning false below lets Glide set the drawable itself; posting to the
                    // image view defers the snapshot until after that, so the capture includes
                    // both background and title.
                    coverImage.post(new Runnable() {
                        @Override
                        public void run() {
                            new UploadBitmapTask(viewConversionBitmap(coverLayout)).execute();
                        }
                    });
                    return false;
                }

                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // A failed background load leaves the title over an empty image and starts no
                    // upload.
                    return false;
                }
            }).into(coverImage);
        } else {
            titleView.setVisibility(View.GONE);
            Glide.with(this).load(albumDetail.topUrl).into(coverImage);
        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size; the view must already be
     * laid out, since Bitmap.createBitmap rejects a width or height of 0.
     */
    public Bitmap viewConversionBitmap(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The update broadcast reloads the detail without switching the empty view to its loading
        // state.
        if ("com.welrovex.danke.editalbumdetailupdate".equals(action)) {
            loadDetail(false);
        }
    }

    /**
     * Saves the album's current top text and background plus the uploaded URL; on success it
     * broadcasts changealbumtopcoveraction for other screens and redraws the cover, while a
     * non-zero requestId does nothing.
     */
    private void submitTopCover(String topCoverUrl) {
        ModifyCourseTopCoverData data = new ModifyCourseTopCoverData();
        data.id = courseResponse.id;
        data.topText = albumDetail.topText;
        data.topBackgroundUrl = albumDetail.topBackgroundUrl;
        data.topUrl = topCoverUrl;
        data.toParams();
        RequestApi.getInstance().modifyCourseTopCover(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, final int requestId, String fromCacheMd5, BaseResponse<BaseResponseData> response) {
                if (requestId == 0) {
                    // Posted to mHandler so the broadcast and the Glide calls in refreshTopCover
                    // run on the handler's thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setAction("com.welrovex.danke.changealbumtopcoveraction");
                            sendBroadcast(intent);
                            refreshTopCover();
                        }
                    });
                }
            }
        });
    }
}
