/*
 * Hosts a WebView rich-text editor for writing, saving and submitting one homework answer. On
 * create it loads the answer from the server and picks either the server content or a local draft
 * file, whichever is newer. It pushes that content into the editor once the page reports it is
 * ready. The page calls back by navigating to custom-scheme URLs, and those drive the button
 * states and the keyboard toolbar. A background thread, shared with the UI through `lock`, writes
 * throttled drafts to the cache file. Picked or captured photos are compressed, uploaded one by
 * one with tokens fetched once per batch, and inserted into the editor as image URLs.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.global.ClassworkTipDialog;
import com.welrovex.danke.global.EditCloseDialog;
import com.welrovex.danke.global.EditUploadDialog;
import com.welrovex.danke.global.WebSaveDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetHomeWorkAnswerData;
import com.welrovex.danke.net.data.GetUploadTokenData;
import com.welrovex.danke.net.data.SaveHomeworkAnswerData;
import com.welrovex.danke.net.data.SubmitHomeworkAnswerData;
import com.welrovex.danke.other.PermissionRationale;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.JsonUtils;
import com.welrovex.danke.util.KeyboardUtils;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.keyboard.EditKeyBoardView;
import com.welrovex.danke.widget.keyboard.FuncLayout;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.common.async.task.BackgroundTask;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;
import top.zibin.luban.OnRenameListener;

/**
 * Most cross-thread work is routed through `mHandler` message codes handled in `handleMessage`, so
 * UI updates from network, upload and save callbacks run there.
 */
public class EditPageActivity extends BaseLoadListActivity implements View.OnClickListener, FuncLayout.FuncLayoutListener {

    /**
     * Message code that polls for editor readiness: `handleMessage` reposts it every 300 ms until
     * `editorReady` is true, then shows the content.
     */
    public static final int WEBVIEW_IF_PREPARED = 1;
    private long homeworkId;
    private EmptyView emptyView;
    private long answerId;
    private GetHomeWorkAnswerData answerRequest;
    private ImageView closeButton;
    private ImageView questionButton;
    private ImageView tipButton;
    private TextView submitButton;
    private TextView saveButton;
    private GetHomeWorkAnswerData.HomeWorkAnswerData homeWorkAnswer;
    /**
     * Set only when the page sends the edit-ready scheme; until then `exeCommad` silently drops
     * every JavaScript command.
     */
    private boolean editorReady;
    private WebView webView;

    /**
     * The editor page signals native code by navigating to URLs that start with these prefixes;
     * the WebViewClient intercepts them and never lets them load.
     */
    public static final String EDIT_READY_SCHEME = "edit-ready://";
    public static final String EDIT_CONTENT_SCHEME = "edit-content://";
    public static final String EDIT_SELECTION_SCHEME = "edit-selection://";
    public static final String EDIT_STATE_SCHEME = "edit-state://";

    /**
     * Used in `onContentChanged` so that an answer with an image but no text still counts as
     * non-empty.
     */
    public static final String IMG_TAG = "<img";
    public static final String VIDEO_TAG = "<video";
    public static final String AUDIO_TAG = "<audio";

    private boolean isDestroyed;
    /**
     * Monitor the auto-save thread waits on; `isDestroyed` and `lastSaveTime` are read and written
     * under it.
     */
    private final Object lock = new Object();
    /**
     * Written only by the auto-save thread after each draft write; used to space writes at least
     * 500 ms apart.
     */
    private long lastSaveTime;
    /**
     * Latest answer HTML: set from the server or draft at load and replaced on each user edit; it
     * is what the auto-save thread writes and what `saveOrSubmit` sends.
     */
    private String content = "";

    private EditKeyBoardView keyBoardView;
    /**
     * Local paths for the current pick, cleared at the start of each pick; the same list object is
     * handed to `UploadTask`, not a copy.
     */
    private final ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * Insertion-ordered map from selected path to uploaded URL, so the image URLs passed to
     * `formatText` follow upload order.
     */
    private final LinkedHashMap<String, String> uploadedUrls = new LinkedHashMap<>();
    private final HashMap<String, Object> formatParams = new HashMap<>();
    private EditUploadDialog uploadProgress;
    private UploadTask uploadTask;
    /**
     * One fixed capture target; every camera pick overwrites the same file.
     */
    private final File cameraFile = new File(FileStorage.getExternalCachePath(), "editcamera.png");
    /**
     * When true, a successful save (message 103) also broadcasts the update and closes the screen;
     * a failed save resets it to false.
     */
    public boolean saveFromDialog;
    /**
     * True when the editor was filled from the draft branch; it lets non-user content updates
     * enable the submit button.
     */
    private boolean loadedFromCache;

    /**
     * Both ids travel as long extras; `onCreate` reads them back with -1 as the default.
     */
    public static void startEditPageActivity(Context context, long homeworkId, long answerId) {
        Intent intent = new Intent(context, EditPageActivity.class);
        intent.putExtra("homeworkId", homeworkId);
        intent.putExtra("answerId", answerId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_page);
        Intent intent = getIntent();
        homeworkId = intent.getLongExtra("homeworkId", -1);
        // A missing answerId stays -1; `saveOrSubmit` and `submitAnswer` only send it when it is
        // greater than 0.
        answerId = intent.getLongExtra("answerId", -1);

        submitButton = (TextView) findViewById(R.id.tv_submit);
        GradientDrawable disabledGradient = new GradientDrawable();
        disabledGradient.setShape(GradientDrawable.RECTANGLE);
        disabledGradient.setCornerRadius(CommonUtils.dpToPx(14.0F));
        disabledGradient.setColor(Color.parseColor("#5E999999"));
        GradientDrawable enabledGradient = new GradientDrawable();
        enabledGradient.setShape(GradientDrawable.RECTANGLE);
        enabledGradient.setCornerRadius(CommonUtils.dpToPx(14.0F));
        enabledGradient.setColor(Color.parseColor("#FFAF0A"));
        // The enabled state must be added before the empty state set, because a drawable with the
        // empty set matches every state and would win if it came first.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_enabled}, enabledGradient);
        drawable.addState(new int[]{}, disabledGradient);
        submitButton.setBackgroundDrawable(drawable);
        submitButton.setOnClickListener(this);
        saveButton = (TextView) findViewById(R.id.tv_save);
        saveButton.setOnClickListener(this);
        closeButton = (ImageView) findViewById(R.id.iv_hw_close);
        closeButton.setOnClickListener(this);
        questionButton = (ImageView) findViewById(R.id.iv_hw_question);
        questionButton.setOnClickListener(this);
        tipButton = (ImageView) findViewById(R.id.iv_hw_tip);
        tipButton.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.wb_edit);
        keyBoardView = (EditKeyBoardView) findViewById(R.id.ed_keyboard);
        keyBoardView.setFuncStateListener(this);
        keyBoardView.setKeyBoardListener(new EditKeyBoardView.KeyBoardListener() {
            @Override
            public void onCommand(String cmd) {
                exeCommad(cmd);
            }

            @Override
            public void onPhotoPick() {
                photoPick();
            }

            @Override
            public void onCameraPick() {
                cameraPick();
            }
        });
        // The editor page starts loading here, in parallel with the answer request below; the
        // readiness poll reconciles the two.
        initWebView();
        // The thread starts now but only waits until the first `wakeSaveThread` or `stopAutoSave`.
        startAutoSave();

        emptyView = new EmptyView(this);
        emptyView.wrapView(findViewById(android.R.id.content));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View v) {
                if (v.getId() == R.id.empty_ll_refresh_layout) {
                    loadAnswer();
                }
            }
        });

        // The request object is built once and reused when the empty view's refresh button calls
        // `loadAnswer` again.
        answerRequest = new GetHomeWorkAnswerData();
        answerRequest.homeworkId = homeworkId;
        answerRequest.answerId = answerId;
        loadAnswer();
    }

    @Override
    public void onLoadFailed(Message msg) {
        super.onLoadFailed(msg);
        // State 4 is set on a failed load; clicking the refresh layout in the empty view calls
        // `loadAnswer` again.
        emptyView.setState(4);
    }

    /**
     * The empty view goes to state 3 while the request runs; `showContentInEditor` later switches
     * it to state 2.
     */
    private void loadAnswer() {
        emptyView.setState(3);
        addRequest(RequestApi.getInstance().getHomeworkAnswer(answerRequest, new BaseRequest.BaseResponseListener<GetHomeWorkAnswerData.HomeWorkAnswerData>() {
            @Override
            public void onResponse(BaseRequestData req, int code, String description, BaseResponse<GetHomeWorkAnswerData.HomeWorkAnswerData> result) {
                if (code == 0) {
                    homeWorkAnswer = result.data;
                    // The draft file is keyed by homework id and answer version, so each version
                    // keeps its own draft.
                    File cache = FileStorage.getUserEditFile(homeworkId,homeWorkAnswer.version);
                    long lastModifyTime = -1;
                    if (cache.exists()) {
                        lastModifyTime = cache.lastModified();
                    }
                    // Server content wins only when it is non-empty and newer than the draft. For
                    // example, with modifyTime 2000 and a draft modified at 1500 the server copy
                    // is used; with a draft at 2500 the draft is used. With no draft file,
                    // lastModifyTime stays -1, so any non-empty server content wins.
                    if (EmptyUtils.isNotEmpty(homeWorkAnswer.content) && homeWorkAnswer.modifyTime > lastModifyTime) {
                        loadedFromCache = false;
                        content = homeWorkAnswer.content;
                        showContentWhenEditorReady();
                    } else {
                        // This branch also runs when no draft exists and the server content is
                        // empty; `content` then keeps its earlier value, and the editor opens with
                        // nothing pasted.
                        loadedFromCache = true;
                        if (!cache.exists()) {
                            cache = null;
                        }
                        if (EmptyUtils.isNotEmpty(cache)) {
                            byte[] bytes = CommonUtils.readFileBytes(cache);
                            if (EmptyUtils.isNotEmpty(bytes)) {
                                content = new String(bytes);
                            }
                            showContentWhenEditorReady();
                        } else {
                            showContentWhenEditorReady();
                        }
                    }
                } else {
                    // A non-zero code sends 1002, which has no case in this class's switch and is
                    // left to the base class's `handleMessage`.
                    mHandler.sendEmptyMessage(1002);
                }
            }
        }));
    }

    /**
     * Goes through the handler rather than calling `showContentInEditor` directly, so the content
     * waits for the editor-ready poll.
     */
    private void showContentWhenEditorReady() {
        mHandler.sendEmptyMessage(WEBVIEW_IF_PREPARED);
    }

    /**
     * The tip button shows only when the first tip has type "composing" and its JSON content holds
     * a non-empty "components" array; a parse error leaves `components` null and hides it.
     */
    private void showContentInEditor() {
        JSONArray components = null;
        try {
            if (EmptyUtils.isNotEmpty(homeWorkAnswer.tip) && "composing".equalsIgnoreCase(homeWorkAnswer.tip[0].type)) {
                JSONObject contentObj = new JSONObject(homeWorkAnswer.tip[0].content);
                components = contentObj.optJSONArray("components");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (EmptyUtils.isEmpty(homeWorkAnswer.tip) || components == null || components.length() == 0) {
            tipButton.setVisibility(View.GONE);
        } else {
            tipButton.setVisibility(View.VISIBLE);
        }
        exeCommad("setTitleNeedShow(true)");
        // The title includes the answer version, matching the version that keys the draft file.
        exeCommad("setPageTitle('第" + homeWorkAnswer.version + "版作答内容')");
        if (EmptyUtils.isNotEmpty(content)) {
            // 内容放进单引号的js字符串中，需要转义
            String escapedContent = content.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            exeCommad("pasteHTML('" + escapedContent + "')");
        }
        // The keyboard is shown and the empty view cleared after 500 ms, giving the pasted content
        // time to render.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(webView);
                emptyView.setState(2);
            }
        }, 500);
    }

    // 初始化编辑器webview，拦截编辑器通过自定义scheme发来的回调
    private void initWebView() {
        CommonUtils.initWebSettings(webView);
        // Both overloads run the same handlers in the same order: tel, content, state, selection,
        // ready; the request-based one is called on API 21 and later. Returning true stops the
        // WebView from navigating.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (handleTelScheme(view, Uri.parse(url))) {
                    return true;
                }
                if (handleContentScheme(view, Uri.parse(url))) {
                    return true;
                }
                if (handleStateScheme(view, Uri.parse(url))) {
                    return true;
                }
                if (handleSelectionScheme(view, Uri.parse(url))) {
                    return true;
                }
                if (handleReadyScheme(view, Uri.parse(url))) {
                    return true;
                }
                // URLs no handler claims get the default WebViewClient behaviour.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (handleTelScheme(view, request.getUrl())) {
                    return true;
                }
                if (handleContentScheme(view, request.getUrl())) {
                    return true;
                }
                if (handleStateScheme(view, request.getUrl())) {
                    return true;
                }
                if (handleSelectionScheme(view, request.getUrl())) {
                    return true;
                }
                if (handleReadyScheme(view, request.getUrl())) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            // Left empty: readiness is taken from the edit-ready scheme rather than from page
            // load.
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        // 长按保存图片
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult result = webView.getHitTestResult();
                // Only image hits open the save dialog and consume the long press; any other
                // target returns false so the default long-press handling runs.
                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    String imgurl = result.getExtra();
                    new WebSaveDialog(EditPageActivity.this, imgurl).show();
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl("file:///android_asset/index.html");
        SensorsDataAutoTrackHelper.loadUrl2(webView, "file:///android_asset/index.html");
    }

    /**
     * Strips the prefix and URL-decodes the rest as UTF-8 into the JSON the page sent. If decoding
     * or handling throws, it logs, returns false, and the URL falls through to the remaining
     * handlers.
     */
    private boolean handleContentScheme(WebView view, Uri uri) {
        if (EmptyUtils.isEmpty(uri)) {
            return false;
        }
        if (uri.toString().startsWith(EDIT_CONTENT_SCHEME)) {
            try {
                String urldecode = URLDecoder.decode(uri.toString().substring(EDIT_CONTENT_SCHEME.length()), "UTF-8");
                onContentChanged(urldecode);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private boolean handleStateScheme(WebView view, Uri uri) {
        if (EmptyUtils.isEmpty(uri)) {
            return false;
        }
        if (uri.toString().startsWith(EDIT_STATE_SCHEME)) {
            try {
                String urldecode = URLDecoder.decode(uri.toString().substring(EDIT_STATE_SCHEME.length()), "UTF-8");
                onEditStateChanged(urldecode);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Unlike the content and state schemes, the selection payload is passed on without
     * URL-decoding.
     */
    private boolean handleSelectionScheme(WebView view, Uri uri) {
        if (EmptyUtils.isEmpty(uri)) {
            return false;
        }
        if (uri.toString().startsWith(EDIT_SELECTION_SCHEME)) {
            try {
                onSelectionChanged(uri.toString().substring(EDIT_SELECTION_SCHEME.length()));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private boolean handleReadyScheme(WebView view, Uri uri) {
        if (EmptyUtils.isEmpty(uri)) {
            return false;
        }
        if (uri.toString().startsWith(EDIT_READY_SCHEME)) {
            try {
                editorReady();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The flag is set before the command because `exeCommad` drops commands while it is false.
     */
    private void editorReady() {
        editorReady = true;
        exeCommad("editorEnable(true)");
    }

    private void onSelectionChanged(String nativeData) {
        LogUtils.log("selectionChangeListener=" + nativeData);
        keyBoardView.setBarMode(nativeData);
    }

    private void onEditStateChanged(String nativeData) {
        LogUtils.log("editStateChangeListener=" + nativeData);
        // The decoded state string is handed to the toolbar to update its format indicators.
        keyBoardView.setFormatState(nativeData);
    }

    /**
     * Expects a JSON object with "html", "source" and "text". Empty HTML, or whitespace-only text
     * with no image tag, disables submit, hides and greys the save button and deletes the draft;
     * for example html "<p> </p>" with text " " lands there, while html containing "<img" with
     * empty text does not.
     */
    private void onContentChanged(String nativeData) {
        LogUtils.log("contentChangeListener=" + nativeData);
        Map<String, Object> map = JsonUtils.fromJsonMap(nativeData);
        if (EmptyUtils.isNotEmpty(map)) {
            String html = (String) map.get("html");
            String source = (String) map.get("source");
            String text = (String) map.get("text");
            if (EmptyUtils.isEmpty(html) || (text.trim().length() == 0 && !html.contains(IMG_TAG))) {
                //作答内容为空，不能提交，不能保存，并删除草稿缓存
                submitButton.setEnabled(false);
                saveButton.setVisibility(View.GONE);
                setSaveButtonState(false);
                deleteCacheFile();
            } else {
                // Only edits whose source is "user" replace `content` and wake the auto-save
                // thread; other sources leave `content` unchanged.
                if ("user".equalsIgnoreCase(source)) {
                    //用户编辑：可以undo，可以提交，可以保存，并触发自动保存
                    keyBoardView.enableUndoRedo();
                    submitButton.setEnabled(true);
                    saveButton.setVisibility(View.VISIBLE);
                    setSaveButtonState(true);
                    content = html;
                    wakeSaveThread();
                } else {
                    //内容来自缓存，或者是已保存/提交已保存状态，则允许提交
                    if (loadedFromCache || (EmptyUtils.isNotEmpty(homeWorkAnswer) && EmptyUtils.isNotEmpty(homeWorkAnswer.status)
                            && ("SAVED".equalsIgnoreCase(homeWorkAnswer.status) || "SUBMITTED_SAVED".equalsIgnoreCase(homeWorkAnswer.status)))) {
                        submitButton.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Every editor command goes through here. It is dropped while the editor is not ready, runs
     * through `evaluateJavascript` on API 19 and later, and otherwise loads a javascript: URL.
     */
    public void exeCommad(final String js) {
        if (!editorReady) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("javascript:" + js, null);
        } else {
            webView.loadUrl("javascript:" + js);
            SensorsDataAutoTrackHelper.loadUrl2(webView, "javascript:" + js);
        }
    }

    /**
     * tel: links open the dialer with the number prefilled instead of loading in the editor.
     */
    private boolean handleTelScheme(WebView view, Uri uri) {
        if (EmptyUtils.isEmpty(uri)) {
            return false;
        }
        if (uri.toString().startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * The WebView is resumed and paused together with the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (EmptyUtils.isNotEmpty(webView)) {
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
            // Reposts itself every 300 ms until the editor reports ready, then pastes the content
            // once.
            case WEBVIEW_IF_PREPARED:
                if (editorReady) {
                    showContentInEditor();
                } else {
                    mHandler.sendEmptyMessageDelayed(WEBVIEW_IF_PREPARED, 300);
                }
                break;
            case 100:
                LogUtils.log("自动保存中");
                break;
            case 101:
                LogUtils.log("自动保存完毕");
                break;
            // Submit succeeded: the save button shows its disabled state so `onBackPressed` would
            // not prompt, listeners are told about the update, and the screen closes.
            case 102:
                //交卷成功
                KeyboardUtils.hideKeyboard(webView);
                setSaveButtonState(false);
                commonPopUp.dismiss();
                T.showShort(this, "提交成功");
                sendUpdateBroadcast();
                finish();
                break;
            // A save succeeded; the screen stays open unless the save was started with
            // `saveFromDialog` set.
            case 103:
                setSaveButtonState(false);
                commonPopUp.dismiss();
                T.showShort(this, "保存成功");
                if (saveFromDialog) {
                    sendUpdateBroadcast();
                    finish();
                }
                break;
            case -102:
                //交卷失败
                commonPopUp.dismiss();
                T.showShort(this, "提交失败");
                break;
            // After a failed save, the auto-save thread is woken so the current content is still
            // written to the draft.
            case -103:
                saveFromDialog = false;
                wakeSaveThread();
                commonPopUp.dismiss();
                T.showShort(this, "保存失败");
                break;
            // Any upload failure, including a token request, missing file or upload error, ends
            // here and closes the progress dialog; the chain does not continue after it.
            case -1:
                EditUploadDialog.dismissDialog();
                T.showShort(this, "上传图片失败");
                break;
            // All uploads finished: the collected URLs are sent as one `formatText` call with
            // formatName "image" and an array of URLs, and the default toolbar image button is
            // clicked programmatically.
            case 0:
                formatParams.clear();
                formatParams.put("formatName", "image");
                Collection<String> values = uploadedUrls.values();
                formatParams.put("formatValue", values.toArray());
                exeCommad("formatText(" + JsonUtils.toJson(formatParams) + ")");
                keyBoardView.defaultImageEdit.performClick();
                EditUploadDialog.dismissDialog();
                break;
            // `arg1` is the number of files finished so far, forwarded to the progress dialog.
            case 2:
                int index = msg.arg1;
                if (EmptyUtils.isNotEmpty(uploadProgress)) {
                    uploadProgress.updateProgress(index);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The enabled flag also decides whether `onBackPressed` shows the close-confirmation dialog.
     */
    private void setSaveButtonState(boolean enabled) {
        if (enabled) {
            saveButton.setEnabled(true);
            saveButton.setTextColor(Color.parseColor("#FFAF0A"));
            saveButton.setText("保存内容");
        } else {
            saveButton.setEnabled(false);
            saveButton.setTextColor(Color.parseColor("#BBBBBB"));
            saveButton.setText("已保存");
        }
    }

    /**
     * Wakes the auto-save thread from its wait; notify is issued under `lock`, as `Object.notify`
     * requires.
     */
    private void wakeSaveThread() {
        synchronized (lock) {
            lock.notify();
        }
    }

    // 自动保存线程：每次被唤醒时把当前内容写入草稿缓存，两次写入间隔至少500ms
    private void startAutoSave() {
        // The thread holds `lock` for the whole loop body and releases it only inside `wait`, so
        // `wakeSaveThread` and `stopAutoSave` block while a draft is being written.
        new Thread() {
            @Override
            public void run() {
                super.run();
                while (true) {
                    synchronized (lock) {
                        try {
                            if (!isDestroyed) {
                                lock.wait();
                            }
                            // stopAutoSave sets this flag and notifies under the same lock, and it
                            // is checked before waiting too, so the thread leaves the loop instead
                            // of waiting forever.
                            if (isDestroyed) {
                                break;
                            }
                            // Writes are throttled. A wake within 500 ms of the last write waits
                            // out the rest of that interval, then writes the current content.
                            long remaining = 500 - (DateUtils.getCorrectedTime() - lastSaveTime);
                            // A notify during this timed wait ends it early, and the loop
                            // recomputes the time left. For example, last write at 1000 and wake
                            // at 1200 gives remaining 300; after waiting 301 ms, remaining is -1
                            // and the loop exits.
                            while (!isDestroyed && remaining >= 0) {
                                lock.wait(remaining + 1);
                                remaining = 500 - (DateUtils.getCorrectedTime() - lastSaveTime);
                            }
                            if (isDestroyed) {
                                break;
                            }
                            // After the loop exits, more than 500 ms have passed, so the write
                            // happens. It uses `homeWorkAnswer.version`, so the answer must
                            // already be loaded.
                            if (DateUtils.getCorrectedTime() - lastSaveTime > 500) {
                                mHandler.sendEmptyMessage(100);
                                CommonUtils.writeStringToFile(FileStorage.getUserEditFile(homeworkId, homeWorkAnswer.version), content, false);
                                mHandler.sendEmptyMessage(101);
                                // The time is recorded after the write, so the next 500 ms
                                // interval starts when this write ends.
                                lastSaveTime = DateUtils.getCorrectedTime();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Setting the flag and notifying under the same lock makes the thread exit whether it is
     * waiting or about to wait.
     */
    private void stopAutoSave() {
        synchronized (lock) {
            isDestroyed = true;
            lock.notify();
        }
    }

    @Override
    protected void onDestroy() {
        // The save thread is stopped first, before the dialogs are dismissed and the WebView is
        // destroyed.
        stopAutoSave();
        super.onDestroy();
        EditCloseDialog.dismissDialog();
        EditUploadDialog.dismissDialog();
        ClassworkTipDialog.dismiss();
        CommonUtils.destroyWebView(webView);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_save:
                // The loading popup is dismissed by the handler's save and submit result cases,
                // 102, 103, -102 and -103.
                commonPopUp.showLoadingText("保存中");
                saveOrSubmit(false);
                break;
            case R.id.tv_submit:
                commonPopUp.showLoadingText("提交中");
                // Submitting always saves the current content first; `saveOrSubmit` chains the
                // submit after a successful save.
                saveOrSubmit(true);
                break;
            case R.id.iv_hw_close:
                onBackPressed();
                break;
            case R.id.iv_hw_question:
                ClassworkTipDialog dialog = new ClassworkTipDialog(this, homeWorkAnswer.question, "题目");
                dialog.show();
                break;
            case R.id.iv_hw_tip:
                ClassworkTipDialog dialogTip = new ClassworkTipDialog(this, homeWorkAnswer.tip, "作业提示");
                dialogTip.show();
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Order of checks: an open function panel is closed first; unsaved changes, shown by an
     * enabled save button, open the close dialog; otherwise listeners get the update broadcast and
     * the screen closes.
     */
    @Override
    public void onBackPressed() {
        // 先判断键盘是否显示，如果显示则隐藏
        if (keyBoardView.isFuncShown()) {
            keyBoardView.resetKeyboard();
            return;
        }
        if (saveButton.isEnabled()) {
            EditCloseDialog dialog = new EditCloseDialog(this);
            dialog.show();
        } else {
            sendUpdateBroadcast();
            super.onBackPressed();
        }
    }

    /**
     * Previous selections and URLs are cleared, so `selectedPaths.size()` passed here is always 0;
     * results come back under request code 2001.
     */
    public void photoPick() {
        selectedPaths.clear();
        uploadedUrls.clear();
        PhotoPickerActivity.actionToStartPhotoPickerActivity(this, false, true, 9, 1, false, 2001, selectedPaths.size(), 0, false);
    }

    //相机选图
    public void cameraPick() {
        selectedPaths.clear();
        uploadedUrls.clear();
        // When granted, the camera starts; when denied with "don't ask again", a settings dialog
        // is shown instead.
        AndPermission.with(this).runtime().permission(Permission.Group.CAMERA).rationale(new PermissionRationale()).onGranted(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                startPick();
            }
        }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                if (AndPermission.hasAlwaysDeniedPermission(EditPageActivity.this, data)) {
                    EditPageActivity.this.showSettingDialog(data);
                }
            }
        }).start();
    }

    /**
     * Checks the permission again because `permissionSettingAction` calls this after returning
     * from settings, possibly still without the grant. The photo is written to `cameraFile` and
     * comes back under request code 2.
     */
    public void startPick() {
        if (!AndPermission.hasPermissions(this, Permission.Group.CAMERA)) {
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri imageUri = AndPermission.getFileUri(this, cameraFile);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 2);
    }


    @Override
    public void permissionSettingAction() {
        super.permissionSettingAction();
        startPick();
    }

    /**
     * Gallery results append the returned "selects" paths, and camera results append the fixed
     * capture file; both then start an upload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2001 && resultCode == RESULT_OK) {
            if (data != null && data.getStringArrayListExtra("selects") != null) {
                ArrayList<String> selects = data.getStringArrayListExtra("selects");
                selectedPaths.addAll(selects);
                startUpload();
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            selectedPaths.add(cameraFile.getAbsolutePath());
            startUpload();
        }
    }

    /**
     * Any running upload is cancelled before a new task and progress dialog are created for the
     * whole current selection.
     */
    private void startUpload() {
        if (EmptyUtils.isEmpty(selectedPaths)) {
            return;
        }
        cancelUploadTask();
        uploadProgress = new EditUploadDialog(this, selectedPaths.size());
        uploadProgress.show();
        uploadTask = new UploadTask(selectedPaths);
        uploadTask.execute();
    }

    /**
     * The field is cleared only when a live task was cancelled; an already-cancelled task is kept.
     */
    public void cancelUploadTask() {
        if (!EmptyUtils.isEmpty(uploadTask) && !uploadTask.isCancelled()) {
            uploadTask.cancel(true);
            uploadTask = null;
        }
    }

    // 异步逐个压缩并上传图片列表，七牛token只获取一次
    private class UploadTask extends BackgroundTask {

        private final ArrayList<String> paths;
        /**
         * Advances only after a successful upload or on an empty path, so it indexes both `paths`
         * and the token list.
         */
        private int currentIndex = 0;
        private UploadManager uploadManager;
        /**
         * Fetched once per task, with `total` set to the number of paths, and then indexed by
         * `currentIndex` for each file.
         */
        private ArrayList<GetUploadTokenData.UploadTokenData.ListBean> tokenList;
        private GetUploadTokenData tokenRequest;

        @Override
        protected Object doInBackground() {
            return runUploads();
        }

        public UploadTask(ArrayList<String> paths) {
            this.paths = paths;
            if (uploadManager == null) {
                uploadManager = new UploadManager(com.welrovex.danke.global.UserSessionManager.uploadConfiguration());
            }
            if (tokenRequest == null) {
                tokenRequest = new GetUploadTokenData();
                tokenRequest.type = "IMAGE";
                tokenRequest.total = this.paths.size();
            }
        }

        // 递归压缩，上传，并回调后续
        private void uploadNext() {
            if (isCancelled()) {
                return;
            }
            Message progress = Message.obtain();
            progress.what = 2;
            progress.arg1 = currentIndex;
            mHandler.sendMessage(progress);
            if (currentIndex >= paths.size()) {
                mHandler.sendEmptyMessage(0);
                return;
            }
            final String path = paths.get(currentIndex);
            // Empty paths are skipped by recursing at once without uploading.
            if (EmptyUtils.isEmpty(path)) {
                currentIndex++;
                uploadNext();
            } else {
                if (EmptyUtils.isNotEmpty(tokenList)) {
                    compressAndUpload(tokenList.get(currentIndex), path);
                } else {
                    RequestApi.getInstance().getResToken(tokenRequest, new BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData>() {
                        @Override
                        public void onResponse(BaseRequestData req, int code, String description, BaseResponse<GetUploadTokenData.UploadTokenData> result) {
                            if (code == 0) {
                                tokenList = result.data.list;
                                compressAndUpload(tokenList.get(currentIndex), path);
                            } else {
                                mHandler.sendEmptyMessage(-1);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Compression runs in its own background task. A compressed file is uploaded if
         * compression succeeds and the original if it fails; a missing input file reports failure
         * and stops the chain.
         */
        private void compressAndUpload(final GetUploadTokenData.UploadTokenData.ListBean bean, final String path) {
            final BackgroundTask compress = new BackgroundTask() {
                @Override
                protected Object doInBackground() {
                    return compressInBackground();
                }

                protected Void compressInBackground() {
                    try {
                        File input = new File(path);
                        if (EmptyUtils.isEmpty(input) || !input.exists()) {
                            mHandler.sendEmptyMessage(-1);
                            return null;
                        }
                        Luban.with(EditPageActivity.this)
                                .load(path)
                                .ignoreBy(100) // 100k以内不压缩
                                .setTargetDir(FileStorage.getCompressDir().getAbsolutePath())
                                .setFocusAlpha(false)
                                .filter(new CompressionPredicate() {
                                    @Override
                                    public boolean apply(String imagePath) {
                                        // GIF paths return false and are not compressed.
                                        return !EmptyUtils.isEmpty(imagePath)
                                                && !imagePath.toLowerCase().endsWith(".gif");
                                    }
                                })
                                .setRenameListener(new OnRenameListener() {
                                    @Override
                                    public String rename(String filePath) {
                                        // The compressed file is named by the MD5 of its source
                                        // path, so compressing the same source again overwrites
                                        // the same output file.
                                        String md5name = CommonUtils.md5(filePath);
                                        return EmptyUtils.isEmpty(md5name) ? "" : md5name;
                                    }
                                })
                                .setCompressListener(new OnCompressListener() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onSuccess(File file) {
                                        uploadToQiniu(file.getAbsolutePath(), bean, path);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        uploadToQiniu(path, bean, path);
                                    }
                                }).launch();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(-1);
                    }
                    return null;
                }
            };
            compress.execute();
        }

        /**
         * Only the image bounds are decoded, which gives width and height without loading pixels.
         * A 1080x1920 image gets "?1080x1920" appended to its URL. The key passed is null, and the
         * stored key is read from the response.
         */
        private void uploadToQiniu(final String filePath, final GetUploadTokenData.UploadTokenData.ListBean bean, final String selectedPath) {
            File file = new File(filePath);
            UploadOptions options = new UploadOptions(null, null, false, new UpProgressHandler() {
                @Override
                public void progress(String key, double percent) {
                }
            }, null);
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, opts);
            uploadManager.put(file, null, bean.token, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    if (info.isOK()) {
                        try {
                            String hash = response.getString("key");
                            String url = "https://img3.images.example/" + hash;
                            String urlWithSize = url + "?" + opts.outWidth + "x" + opts.outHeight;
                            // Stored under the selected path rather than the uploaded file path,
                            // so compressed and uncompressed uploads are keyed the same way.
                            uploadedUrls.put(selectedPath, urlWithSize);
                            currentIndex++;
                            uploadNext();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(-1);
                        }
                    } else {
                        mHandler.sendEmptyMessage(-1);
                    }
                }
            }, options);
        }

        /**
         * Returns right after the first step; the rest of the chain continues in network and
         * compression callbacks.
         */
        protected Void runUploads() {
            uploadNext();
            return null;
        }
    }

    /**
     * Saving always comes first. The answer id from the response replaces `answerId`, so a first
     * save of a new answer (answerId -1, not sent) lets the following submit and later saves refer
     * to the created answer.
     */
    public void saveOrSubmit(final boolean isSubmit) {
        SaveHomeworkAnswerData data = new SaveHomeworkAnswerData();
        data.homeworkId = homeworkId;
        data.content = content;
        if (answerId > 0) {
            data.answerId = answerId;
        }
        data.toParams();
        addJsonRequest(RequestApi.getInstance().saveHomeworkAnswer(data,
                new BaseRequest.BaseResponseListener<GetHomeWorkAnswerData.HomeWorkAnswerData>() {
                    @Override
                    public void onResponse(BaseRequestData req, int code, String description, BaseResponse<GetHomeWorkAnswerData.HomeWorkAnswerData> result) {
                        if (code == 0) {
                            GetHomeWorkAnswerData.HomeWorkAnswerData data = result.data;
                            answerId = data.id;
                            if (isSubmit) {
                                submitAnswer();
                            } else {
                                mHandler.sendEmptyMessage(103);
                            }
                        } else {
                            mHandler.sendEmptyMessage(-103);
                        }
                    }
                }));
    }

    /**
     * Only a successful submit deletes the draft file before message 102 closes the screen; a
     * failed submit keeps it.
     */
    private void submitAnswer() {
        SubmitHomeworkAnswerData data = new SubmitHomeworkAnswerData();
        if (answerId > 0) {
            data.answerId = answerId;
        }
        data.toParams();
        addJsonRequest(RequestApi.getInstance().submitHomeworkAnswer(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData req, int code, String description, BaseResponse<BaseResponseData> result) {
                if (code == 0) {
                    deleteCacheFile();
                    mHandler.sendEmptyMessage(102);
                } else {
                    mHandler.sendEmptyMessage(-102);
                }
            }
        }));
    }

    /**
     * The homework id is sent under the key "classworkId", alongside the current answer id.
     */
    private void sendUpdateBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.welrovex.danke.homeworkanswerupdate");
        intent.putExtra("classworkId", homeworkId);
        intent.putExtra("answerId", answerId);
        sendBroadcast(intent);
    }

    /**
     * Needs `homeWorkAnswer` loaded, since the draft path depends on its version.
     */
    public void deleteCacheFile() {
        File cache = FileStorage.getUserEditFile(homeworkId, homeWorkAnswer.version);
        if (cache.exists()) {
            cache.delete();
        }
    }

    /**
     * The 300 ms delay gives the function panel time to open before the editor takes focus.
     */
    private void focusEditor() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exeCommad("editorFocus()");
            }
        }, 300);
    }

    /**
     * Opening the function panel refocuses the editor; closing it does nothing.
     */
    @Override
    public void OnFuncPop(int height) {
        focusEditor();
    }

    @Override
    public void OnFuncClose() {

    }
}
