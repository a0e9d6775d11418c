/*
 * Runs a course-page editor built on a local HTML page in a WebView, with a custom keyboard view
 * that sends formatting commands and picks images. The page reports readiness, content, format
 * state and selection by loading custom URL schemes, which the WebViewClient catches and routes to
 * handlers; the activity answers by running JavaScript through exeCommad, which does nothing until
 * the ready signal arrives. User edits update htmlContent and wake a background thread that writes
 * a local draft file, while save and submit send htmlContent to the server. Network, upload and
 * thread callbacks post message codes to mHandler, and handleMessage applies them on the UI
 * thread.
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
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.DateUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.JsonUtils;
import com.welrovex.danke.util.KeyboardUtils;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.global.ClassworkTipDialog;
import com.welrovex.danke.global.EditCloseDialog;
import com.welrovex.danke.global.EditUploadDialog;
import com.welrovex.danke.global.WebSaveDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetEditCoursePageData;
import com.welrovex.danke.net.data.GetUploadTokenData;
import com.welrovex.danke.net.data.SaveEditCoursePageData;
import com.welrovex.danke.other.PermissionRationale;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.keyboard.EditKeyBoardView;
import com.welrovex.danke.widget.keyboard.FuncLayout;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.common.async.task.BackgroundTask;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FuncLayoutListener so that opening a keyboard function panel puts focus back in the
 * editor.
 */
public class EditCoursePageActivity extends BaseLoadListActivity implements View.OnClickListener, FuncLayout.FuncLayoutListener{
    private EmptyView emptyView;
    private long courseId;
    private String courseTitle;
    private TextView submitView,saveView;
    private ImageView closeView;
    private EditKeyBoardView keyBoardView;
    private WebView webView;
    /**
     * editorReady gates every JavaScript call, destroyed ends the auto-save loop, and
     * contentFromLocal records whether the shown content came from the draft file or was never
     * loaded from the server.
     */
    private boolean editorReady,destroyed,contentFromLocal;
    /**
     * Public so that code outside this class can mark a save that should close the page; the
     * save-success message reads it and the save-failure message resets it to false.
     */
    public boolean saveFromDialog;
    private UploadImageTask uploadTask;
    private EditUploadDialog uploadProgress;
    private GetEditCoursePageData editCoursePageRequest;
    /**
     * Monitor shared by notifySaver, stopAutoSaveThread and the auto-save thread; destroyed is
     * only set while holding it, so the thread cannot miss the shutdown between its check and its
     * wait.
     */
    private final Object saveLock = new Object();
    /**
     * Local image paths for the current pick; the upload task keeps this same list object, not a
     * copy.
     */
    private final ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * Maps each local path to its uploaded URL in upload order, so inserted images keep the picked
     * order; a path picked twice keeps one entry and is inserted once.
     */
    private final LinkedHashMap<String, String> uploadedUrls = new LinkedHashMap<>();
    /**
     * Reused for each formatText call and cleared first, so no key from the previous image or
     * cloud insert leaks into the next one.
     */
    private final HashMap<String,Object> formatParams = new HashMap<>();
    /**
     * Fixed file name, so each camera capture overwrites the previous one.
     */
    private final File cameraFile = new File(FileStorage.getExternalCachePath(), "editcamera.png");
    /**
     * Latest editor HTML; written by the UI thread and read by the auto-save thread and by
     * saveOrSubmit. Starts empty, so with no server or local content nothing is pasted.
     */
    private String htmlContent = "";
    /**
     * Starts at 0, so the first wake-up of the auto-save thread always writes.
     */
    private long lastAutoSaveTime;

    /**
     * Starts the editor for one course; both extras are read back in onCreate, and a missing
     * courseId becomes -1 there.
     */
    public static void startEditCourseDetailActivity(Context context,long courseId, String courseTitle){
        Intent intent = new Intent(context, EditCoursePageActivity.class);
        intent.putExtra("courseId",courseId);
        intent.putExtra("courseTitle",courseTitle);
        context.startActivity(intent);
    }

    /**
     * Builds the toolbar, wires the keyboard callbacks, loads the editor page, starts the
     * auto-save thread and then requests the page content; the content is shown only after both
     * the request returns and the editor reports ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_coursepage);
        Intent intent = getIntent();
        courseId = intent.getLongExtra("courseId",-1);
        courseTitle = intent.getStringExtra("courseTitle");

        submitView = findViewById(R.id.tv_submit);
        // Two rounded backgrounds for the submit button: one for the enabled state and a fallback
        // for every other state.
        GradientDrawable drawableGray = new GradientDrawable();
        drawableGray.setShape(GradientDrawable.RECTANGLE);
        drawableGray.setCornerRadius(CommonUtils.dpToPx(14.0F));
        drawableGray.setColor(Color.parseColor("#5E999999"));
        GradientDrawable drawableOrange = new GradientDrawable();
        drawableOrange.setShape(GradientDrawable.RECTANGLE);
        drawableOrange.setCornerRadius(CommonUtils.dpToPx(14.0F));
        drawableOrange.setColor(Color.parseColor("#FFAF0A"));
        // The enabled entry must be added before the empty state set, because a StateListDrawable
        // uses the first entry that matches and an empty set matches anything.
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_enabled}, drawableOrange);
        selector.addState(new int[]{}, drawableGray);
        submitView.setBackgroundDrawable(selector);
        submitView.setOnClickListener(this);

        saveView = findViewById(R.id.tv_save);
        saveView.setOnClickListener(this);
        closeView = findViewById(R.id.iv_hw_close);
        closeView.setOnClickListener(this);
        webView = findViewById(R.id.wb_edit);
        keyBoardView = findViewById(R.id.ed_keyboard);
        keyBoardView.setFuncStateListener(this);
        keyBoardView.setKeyBoardListener(new EditKeyBoardView.KeyBoardListener() {
            @Override
            public void onCommand(String json) {
                exeCommad(json);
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
        keyBoardView.setKeyBoardCloudListener(new EditKeyBoardView.CloudPanListener() {
            @Override
            public void onCloudPanClick() {
                CloudPanActivity.startCloudPanSelectMode(EditCoursePageActivity.this,"ALL",0);
            }
        });
        // Loading the page here starts the ready handshake early, while the content request runs
        // in parallel.
        initWebView();
        // The thread blocks on saveLock until an edit arrives, so starting it before any content
        // is loaded writes nothing yet.
        startAutoSaveThread();
        emptyView = new EmptyView(this);
        emptyView.wrapView(findViewById(android.R.id.content));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View view) {
                if (view.getId() == R.id.empty_ll_refresh_layout){
                    loadPageContent();
                }
            }
        });
        // Kept as a field so a retry from the empty view resends the same request.
        editCoursePageRequest = new GetEditCoursePageData();
        editCoursePageRequest.courseId = courseId;
        loadPageContent();
    }

    /**
     * Switches the empty view to its failure state so the refresh control can call loadPageContent
     * again.
     */
    @Override
    public void onLoadFailed(Message msg) {
        super.onLoadFailed(msg);
        emptyView.setState(4);
    }

    /**
     * Shows the loading state, fetches the server copy and picks either the server content or the
     * local draft file.
     */
    private void loadPageContent() {
        emptyView.setState(3);
        addRequest(RequestApi.getInstance().getEditCoursePage(editCoursePageRequest, new BaseRequest.BaseResponseListener<GetEditCoursePageData.EditCoursePageData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int status, String msg, BaseResponse<GetEditCoursePageData.EditCoursePageData> response) {
                if (status == 0){
                    GetEditCoursePageData.EditCoursePageData data = response.data;
                    // -1 stands for no local file, so any server editTime of 0 or more wins when
                    // no draft exists.
                    long localModify = -1;
                    File file = FileStorage.getUserEditFile(courseId,0);
                    if (file.exists()){
                        localModify = file.lastModified();
                    }
                    // Server content wins only when it is non-empty and newer than the draft.
                    // Example: editTime 5000 against a file modified at 7000 keeps the draft;
                    // editTime 9000 uses the server copy.
                    if (EmptyUtils.isNotEmpty(data.content) && data.editTime > localModify){//server
                        contentFromLocal = false;
                        htmlContent = data.content;
                        showContentWhenEditorReady();
                    }else{//web local
                        // Marked local so that the content event caused by pasting it enables
                        // submit, because this draft has not been sent to the server yet.
                        contentFromLocal = true;
                        if (!file.exists()){//default
                            file = null;
                        }
                        // With no file, or a file read as empty, htmlContent keeps its previous
                        // value and the editor opens with no pasted content.
                        if (EmptyUtils.isNotEmpty(file)){//local
                            byte[] bytes = CommonUtils.readFileBytes(file);
                            if (EmptyUtils.isNotEmpty(bytes)){
                                htmlContent = new String(bytes);
                            }
                            showContentWhenEditorReady();
                        }else{//default
                            showContentWhenEditorReady();
                        }
                    }
                }else{
                    // A failed request is passed to mHandler as message 1002 instead of showing
                    // content.
                    mHandler.sendEmptyMessage(1002);
                }
            }
        }));
    }

    /**
     * Routed through message 1, which retries until the editor has reported ready.
     */
    private void showContentWhenEditorReady() {
        mHandler.sendEmptyMessage(1);
    }

    /**
     * Sets the title and pastes the HTML into the editor; both strings are escaped so quotes or
     * line breaks in them cannot end the JavaScript string literal early.
     */
    private void showContentInEditor() {
        exeCommad("setTitleNeedShow(true)");
        exeCommad("setPageTitle('"+escapeJsString(courseTitle)+"')");
        if (EmptyUtils.isNotEmpty(htmlContent)) {
            exeCommad("pasteHTML('" + escapeJsString(htmlContent) + "')");
        }
        // After a 500 ms delay opens the soft keyboard on the WebView and switches the empty view
        // away from its loading state.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(webView);
                emptyView.setState(2);
            }
        },500);
    }

    // Escapes a value so it can be placed inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        // A null value becomes the text null, which then appears inside the quotes.
        if (value == null) {
            return String.valueOf(value);
        }
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again. Example: it's becomes it\'s, and a line break becomes the two
        // characters \n.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    // The editor page reports its events through custom URL schemes
    private void initWebView() {
        // Settings come from the shared helper; the routing below decides which loads the page may
        // make itself.
        CommonUtils.initWebSettings(webView);
        // Both overloads try the same handlers in the same order: tel, edit-content, edit-state,
        // edit-selection, edit-ready. The first handler that returns true consumes the load, and
        // any other URL falls through to the default behaviour.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (handleTelUri(webView, Uri.parse(url))) {
                    return true;
                }
                if (handleContentUri(webView, Uri.parse(url))) {
                    return true;
                }
                if (handleStateUri(webView, Uri.parse(url))) {
                    return true;
                }
                if (handleSelectionUri(webView, Uri.parse(url))) {
                    return true;
                }
                if (handleReadyUri(webView, Uri.parse(url))) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, url);
            }

            @Override
            @RequiresApi(api = 21)
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                if (handleTelUri(webView, request.getUrl())) {
                    return true;
                }
                if (handleContentUri(webView, request.getUrl())) {
                    return true;
                }
                if (handleStateUri(webView, request.getUrl())) {
                    return true;
                }
                if (handleSelectionUri(webView, request.getUrl())) {
                    return true;
                }
                if (handleReadyUri(webView, request.getUrl())) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, request);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {

            }
        });
        // A long press on an image, plain or inside a link, opens the save dialog for its URL; any
        // other long press returns false so the WebView keeps its own handling.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult result = webView.getHitTestResult();
                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    String imageUrl = result.getExtra();
                    WebSaveDialog saveDialog = new WebSaveDialog(EditCoursePageActivity.this, imageUrl);
                    saveDialog.show();
                    return true;
                }
                return false;
            }
        });

        // Loads the editor page bundled in the app assets; it signals readiness through
        // edit-ready.
        webView.loadUrl("file:///android_asset/index.html");
    }

    /**
     * Takes the text after the edit-content scheme, URL-decodes it as UTF-8 and passes the JSON
     * on. A decoding failure returns false, so the URL reaches the default loader.
     */
    private boolean handleContentUri(WebView webView, Uri uri) {
        if (EmptyUtils.isEmpty(uri)) {
            return false;
        }
        if (uri.toString().startsWith("edit-content://")) {
            try {
                String result = uri.toString().substring("edit-content://".length());
                String contentJson = URLDecoder.decode(result, "UTF-8");
                onContentChanged(contentJson);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same scheme handling for edit-state; the decoded JSON goes to the keyboard view as the
     * current format state.
     */
    private boolean handleStateUri(WebView webView, Uri uri) {
        if (EmptyUtils.isEmpty(uri)) {
            return false;
        }
        if (uri.toString().startsWith("edit-state://")) {
            try {
                String result = uri.toString().substring("edit-state://".length());
                String stateJson = URLDecoder.decode(result, "UTF-8");
                onEditStateChanged(stateJson);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean handleSelectionUri(WebView webView, Uri uri) {
        if (EmptyUtils.isEmpty(uri)) {
            return false;
        }
        if (uri.toString().startsWith("edit-selection://")) {
            try {
                // Unlike content and state, the selection payload is passed on without URL
                // decoding.
                String result = uri.toString().substring("edit-selection://".length());
                onSelectionChanged(result);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The rest of the URL is ignored; the scheme alone means the editor has loaded.
     */
    private boolean handleReadyUri(WebView webView, Uri uri) {
        if (EmptyUtils.isEmpty(uri)) {
            return false;
        }
        if (uri.toString().startsWith("edit-ready://")) {
            try {
                editorReady();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The flag must be set before calling exeCommad, which drops every command while editorReady
     * is false.
     */
    private void editorReady() {
        editorReady = true;
        exeCommad("editorEnable(true)");
    }

    /**
     * The keyboard view switches its toolbar mode from the selection string sent by the page.
     */
    private void onSelectionChanged(String selectionState) {
        LogUtils.log("selectionChangeListener=" + selectionState);
        keyBoardView.setBarMode(selectionState);
    }

    private void onEditStateChanged(String stateJson) {
        LogUtils.log("editStateChangeListener=" + stateJson);
        keyBoardView.setFormatState(stateJson);
    }

    /**
     * Expects a JSON map with html, source and text keys, and updates the buttons and the draft
     * from it.
     */
    private void onContentChanged(String contentJson) {
        LogUtils.log("contentChangeListener=" + contentJson);
        Map<String, Object> contentMap = JsonUtils.fromJsonMap(contentJson);
        if (EmptyUtils.isNotEmpty(contentMap)) {
            String htmlCode = (String) contentMap.get("html");
            String eventSource = (String) contentMap.get("source");
            String textContent = (String) contentMap.get("text");
            // Counts as empty when there is no HTML, or when the text is blank and the HTML has no
            // img, audio or video tag. Then submit is disabled, save is hidden and shown as saved,
            // and the draft file is deleted.
            if (EmptyUtils.isEmpty(htmlCode) || (textContent.trim().length() == 0 && !htmlCode.contains("<img") && !htmlCode.contains("<audio") && !htmlCode.contains("<video"))) {
                submitView.setEnabled(false);
                saveView.setVisibility(View.GONE);
                updateSaveButton(false);
                deleteCacheFile();
            } else {
                // Only edits with source user mark the content unsaved, update htmlContent and
                // wake the auto-save thread; changes made by scripted calls such as pasteHTML do
                // not.
                if ("user".equalsIgnoreCase(eventSource)) {
                    keyBoardView.enableUndoRedo();
                    submitView.setEnabled(true);
                    saveView.setVisibility(View.VISIBLE);
                    updateSaveButton(true);
                    htmlContent = htmlCode;
                    notifySaver();
                }else if (contentFromLocal){
                    submitView.setEnabled(true);
                }
            }
        }
    }

    /**
     * Runs one JavaScript statement in the editor. Calls made before the ready signal are dropped,
     * not queued.
     */
    public void exeCommad(String callback) {
        if (!editorReady) {
            return;
        }
        // evaluateJavascript exists only from KITKAT on; older versions run the script by loading
        // a javascript: URL.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.loadUrl("javascript:" + callback);
        } else {
            webView.evaluateJavascript("javascript:" + callback, null);
        }
    }

    /**
     * A tel: link opens the dialer with the number instead of navigating the editor.
     */
    private boolean handleTelUri(WebView webView, Uri uri) {
        if (EmptyUtils.isEmpty(uri)) {
            return false;
        }
        if (uri.toString().startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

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

    /**
     * Handles codes posted from network callbacks, upload callbacks and the auto-save thread, so
     * all view updates run on the UI thread.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // Every upload finished: inserts the uploaded URLs as one image format command, in the
            // order they were uploaded, then resets the keyboard image panel and closes the
            // progress dialog.
            case 0:
                formatParams.clear();
                formatParams.put("formatName","image");
                Collection<String> value = uploadedUrls.values();
                formatParams.put("formatValue",value.toArray());
                exeCommad("formatText("+JsonUtils.toJson(formatParams)+")");
                keyBoardView.defaultImageEdit.performClick();
                EditUploadDialog.dismissDialog();
                break;
            // Posted by every failure path of the upload chain; closes the progress dialog and
            // shows a toast.
            case -1:
                EditUploadDialog.dismissDialog();
                T.showShort(this, "上传图片失败");
                break;
            // Shows the content once editorReady is set; until then it checks again every 300 ms.
            case 1:
                if (editorReady){
                    showContentInEditor();
                }else{
                    mHandler.sendEmptyMessageDelayed(1,300);
                }
                break;
            // arg1 is the number of images already uploaded, passed to the progress dialog.
            case 2:
                int progress = msg.arg1;
                if (EmptyUtils.isNotEmpty(uploadProgress)) {
                    uploadProgress.updateProgress(progress);
                }
                break;
            // 100 and 101 are posted by the auto-save thread before and after each draft write and
            // are only logged.
            case 100:
                LogUtils.log("自动保存中");
                break;
            case 101:
                LogUtils.log("自动保存完毕");
                break;
            // Submit succeeded: closes the keyboard, marks the content saved, broadcasts the
            // update and closes the page.
            case 102:
                KeyboardUtils.hideKeyboard(webView);
                updateSaveButton(false);
                commonPopUp.dismiss();
                sendUpdateBroadcast();
                finish();
                break;
            // Save succeeded: marks the content saved; when saveFromDialog is set it also
            // broadcasts and closes the page.
            case 103:
                updateSaveButton(false);
                commonPopUp.dismiss();
                T.showShort(this,"保存成功");
                if (saveFromDialog){
                    sendUpdateBroadcast();
                    finish();
                }
                break;
            // Save failed: clears saveFromDialog so the page stays open, and wakes the saver so
            // the current HTML is at least kept in the draft file.
            case -103:
                saveFromDialog = false;
                notifySaver();
                commonPopUp.dismiss();
                T.showShort(this,"保存失败");
                break;
        }
    }

    /**
     * Enabled means unsaved changes; onBackPressed reads the enabled state to decide whether to
     * ask before leaving.
     */
    private void updateSaveButton(boolean enabled) {
        if (enabled){
            saveView.setEnabled(enabled);
            saveView.setTextColor(Color.parseColor("#FFAF0A"));
            saveView.setText("保存内容");
        }else{
            saveView.setEnabled(enabled);
            saveView.setTextColor(Color.parseColor("#BBBBBB"));
            saveView.setText("已保存");
        }
    }

    /**
     * Wakes the auto-save thread; a single notify is enough because that thread is the only one
     * waiting on saveLock.
     */
    private void notifySaver() {
        synchronized (saveLock){
            saveLock.notify();
        }
    }

    // Writes the current content to the local cache file each time notifySaver() wakes it up
    private void startAutoSaveThread(){
        // Loops until destroyed is set, holding saveLock while it writes, so a notify sent during
        // a write is missed and the next edit wakes it again.
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();
                // True while a change arrived within 500 ms of the last write, which turns the
                // next wait into a 500 ms timed wait instead of an endless one.
                boolean pending = false;
                while (true){
                    synchronized (saveLock){
                        try {
                            // Sleeps until notifySaver or stopAutoSaveThread, or for 500 ms while a
                            // skipped change is pending. destroyed is checked before waiting and
                            // right after waking, so the shutdown notify ends the loop.
                            if (!destroyed){
                                saveLock.wait(pending ? 500 : 0);
                            }
                            if (destroyed){
                                break;
                            }
                            // Writes at most once per 500 ms. A change that arrives sooner is
                            // written after a timed wait. Example: with lastAutoSaveTime at
                            // 10000, a wake at 10300 is skipped and the next pass writes.
                            pending = DateUtils.getCorrectedTime() - lastAutoSaveTime <= 500;
                            if (!pending){
                                mHandler.sendEmptyMessage(100);
                                // Overwrites the course draft with the current htmlContent; this
                                // draft is what loadPageContent compares with the server copy on
                                // the next open.
                                CommonUtils.writeStringToFile(FileStorage.getUserEditFile(courseId, 0), htmlContent, false);
                                mHandler.sendEmptyMessage(101);
                                lastAutoSaveTime = DateUtils.getCorrectedTime();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Sets destroyed and wakes the thread under the lock, so the thread exits whether it is
     * waiting or about to wait.
     */
    private void stopAutoSaveThread() {
        synchronized (saveLock){
            destroyed = true;
            saveLock.notify();
        }
    }

    /**
     * Stops the auto-save thread before the activity is torn down, then closes any open dialogs
     * and destroys the WebView.
     */
    @Override
    protected void onDestroy() {
        stopAutoSaveThread();
        super.onDestroy();
        EditCloseDialog.dismissDialog();
        EditUploadDialog.dismissDialog();
        ClassworkTipDialog.dismiss();
        CommonUtils.destroyWebView(webView);
    }

    /**
     * Save shows a loading popup and sends the content without closing; submit sends the same
     * content and closes on success.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_hw_close:
                onBackPressed();
                break;
            case R.id.tv_save:
                commonPopUp.showLoadingText("保存中");
                saveOrSubmit(false);
                break;
            case R.id.tv_submit:
                saveOrSubmit(true);
                break;
        }
    }

    /**
     * Back first closes an open keyboard panel. With unsaved changes it shows the close dialog
     * instead of leaving; otherwise it broadcasts the update and leaves.
     */
    @Override
    public void onBackPressed() {
        if (keyBoardView.isFuncShown()){
            keyBoardView.resetKeyboard();
            return;
        }
        if (saveView.isEnabled()){
            EditCloseDialog closeDialog = new EditCloseDialog(this);
            closeDialog.show();
        }else{
            sendUpdateBroadcast();
            super.onBackPressed();
        }
    }

    /**
     * Refocuses the editor after a 300 ms delay when a function panel opens.
     */
    @Override
    public void OnFuncPop(int height) {
        focusEditor();
    }

    @Override
    public void OnFuncClose() {

    }

    /**
     * Starts a new pick by clearing earlier paths and URLs; the result comes back through
     * onActivityResult with request code 2001.
     */
    public void photoPick(){
        selectedPaths.clear();
        uploadedUrls.clear();
        PhotoPickerActivity.actionToStartPhotoPickerActivity(this,false,true,
                9,1,
                false, 2001,
                selectedPaths.size(),0,
                false);
    }

    /**
     * Clears earlier paths and URLs, then asks for the camera permission group; a grant leads to
     * startPick, and a permanent denial shows the settings dialog.
     */
    public void cameraPick(){
        selectedPaths.clear();
        uploadedUrls.clear();
        com.yanzhenjie.permission.AndPermission.with(this).runtime().permission(com.yanzhenjie.permission.runtime.Permission.Group.CAMERA).rationale(new PermissionRationale()).onGranted(new com.yanzhenjie.permission.Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                startPick();
            }
        }).onDenied(new com.yanzhenjie.permission.Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                if (com.yanzhenjie.permission.AndPermission.hasAlwaysDeniedPermission(EditCoursePageActivity.this, permissions)) {
                    showSettingDialog(permissions);
                }
            }
        }).start();
    }

    /**
     * Checks the permission again, because this is also reached from the settings flow, then asks
     * the camera app to write the photo to cameraFile; the result returns with request code 2.
     */
    public void startPick() {
        if (com.yanzhenjie.permission.AndPermission.hasPermissions(this, com.yanzhenjie.permission.runtime.Permission.Group.CAMERA)) {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri imageUri = com.yanzhenjie.permission.AndPermission.getFileUri(this, cameraFile);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            i.putExtra("return-data", true);
            startActivityForResult(i, 2);
        }
    }

    /**
     * After the user returns from the permission settings, tries the capture again; startPick does
     * nothing if the permission is still missing.
     */
    @Override
    public void permissionSettingAction() {
        super.permissionSettingAction();
        startPick();
    }

    /**
     * Request code 2001 brings picked paths, 2 a finished camera shot in cameraFile, and 1002 a
     * selection list that is inserted as a cloud format. Any other code, or a result that is not
     * OK, is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2001 && resultCode == RESULT_OK){
            if (data == null || data.getStringArrayListExtra("selects") == null){
                return;
            }
            ArrayList<String> stringArrayListExtra = data.getStringArrayListExtra("selects");
            selectedPaths.addAll(stringArrayListExtra);
            startUpload();
        }else if (requestCode == 2 && resultCode == RESULT_OK){
            selectedPaths.add(cameraFile.getAbsolutePath());
            startUpload();
        }else if (requestCode == 1002 && resultCode == RESULT_OK){
            ArrayList models = (ArrayList) data.getSerializableExtra("selects");
            if (EmptyUtils.isEmpty(models)){
                return;
            }
            formatParams.clear();
            formatParams.put("formatName","cloud");
            formatParams.put("formatValue",models);
            exeCommad("formatText("+JsonUtils.toJson(formatParams)+")");
            keyBoardView.defaultImageEdit.performClick();
        }
    }

    /**
     * Cancels any running upload, then opens a progress dialog sized to the number of paths and
     * starts the task on selectedPaths.
     */
    private void startUpload() {
        if (EmptyUtils.isEmpty(selectedPaths)) {
            return;
        }
        cancelUploadTask();
        uploadProgress = new EditUploadDialog(this, selectedPaths.size());
        uploadProgress.show();
        uploadTask = new UploadImageTask(selectedPaths);
        uploadTask.execute();
    }

    /**
     * cancel(true) stops the chain at its next uploadNext call; a compression or upload already
     * running still completes.
     */
    public void cancelUploadTask() {
        if (EmptyUtils.isEmpty(uploadTask) || uploadTask.isCancelled()) {
            return;
        }
        uploadTask.cancel(true);
        uploadTask = null;
    }

    /**
     * Uploads the images one after another: uploadNext takes the next path, compressAndUpload
     * shrinks it, and uploadFile sends it and calls uploadNext again from its completion callback.
     */
    private class UploadImageTask extends BackgroundTask {
        /**
         * Fetched once for the whole batch and indexed by uploadIndex, so the token list must have
         * one entry for each path position, skipped empty paths included.
         */
        private ArrayList<GetUploadTokenData.UploadTokenData.ListBean> uploadTokens;
        /**
         * Position of the next path; it only advances after a successful upload or when an empty
         * path is skipped.
         */
        private int uploadIndex = 0;
        private com.qiniu.android.storage.UploadManager qiniuUploadManager;
        private GetUploadTokenData uploadTokenRequest;
        private final ArrayList<String> imagePaths;

        /**
         * Asks for one IMAGE token for each path, so total equals the number of picked images.
         */
        public UploadImageTask(ArrayList<String> imagePaths) {
            this.imagePaths = imagePaths;
            if (qiniuUploadManager == null) {
                qiniuUploadManager = new com.qiniu.android.storage.UploadManager(com.welrovex.danke.global.UserSessionManager.uploadConfiguration());
            }
            if (uploadTokenRequest == null) {
                uploadTokenRequest = new GetUploadTokenData();
                uploadTokenRequest.type = "IMAGE";
                uploadTokenRequest.total = this.imagePaths.size();
            }
        }

        /**
         * Reports progress, ends the batch with message 0 once every path is done, skips empty
         * paths, and fetches tokens on first use before compressing.
         */
        private void uploadNext() {
            if (isCancelled()) {
                return;
            }
            // Posted before the end check, so the last report equals the path count. Example: with
            // 3 paths the dialog receives 0, 1, 2 and then 3.
            Message uploadProgress = Message.obtain();
            uploadProgress.what = 2;
            uploadProgress.arg1 = uploadIndex;
            mHandler.sendMessage(uploadProgress);
            if (uploadIndex >= imagePaths.size()) {
                mHandler.sendEmptyMessage(0);
                return;
            }
            final String imagePath = imagePaths.get(uploadIndex);
            if (EmptyUtils.isEmpty(imagePath)) {
                uploadIndex++;
                uploadNext();
                return;
            }
            if (EmptyUtils.isNotEmpty(uploadTokens)) {
                compressAndUpload(uploadTokens.get(uploadIndex), imagePath);
            } else {
                // A failed token request ends the batch with message -1; the images uploaded so
                // far are not inserted.
                RequestApi.getInstance().getResToken(uploadTokenRequest, new BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData>() {
                    @Override
                    public void onResponse(BaseRequestData requestData, int status, String msg, BaseResponse<GetUploadTokenData.UploadTokenData> response) {
                        if (status == 0) {
                            uploadTokens = response.data.list;
                            compressAndUpload(uploadTokens.get(uploadIndex), imagePath);
                        } else {
                            mHandler.sendEmptyMessage(-1);
                        }
                    }
                });
            }
        }

        /**
         * Compresses on another background task; compression success or failure both end in
         * uploadFile, while a missing file or an exception ends the batch with message -1.
         */
        private void compressAndUpload(final GetUploadTokenData.UploadTokenData.ListBean token, final String imagePath) {
            new BackgroundTask() {
                @Override
                protected Object doInBackground() {
                    return compressTask();
                }

                protected Void compressTask() {
                    try {
                        File file = new File(imagePath);
                        if (EmptyUtils.isNotEmpty(file) && file.exists()) {
                            // Files below the ignoreBy threshold of 100 are not compressed, and
                            // output goes to the shared compress directory.
                            top.zibin.luban.Luban.with(EditCoursePageActivity.this).load(imagePath).
                                    ignoreBy(100).
                                    setTargetDir(FileStorage.getCompressDir().getAbsolutePath()).
                                    setFocusAlpha(false).
                                    filter(new top.zibin.luban.CompressionPredicate() {
                                        @Override
                                        public boolean apply(String path) {
                                            // GIF files and empty paths are not compressed, which
                                            // keeps animated GIFs unchanged.
                                            return !(EmptyUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                                        }
                                    }).
                                    setRenameListener(new top.zibin.luban.OnRenameListener() {
                                        @Override
                                        public String rename(String filePath) {
                                            // The output name is the MD5 of the source path, so
                                            // the same image picked again gets the same output
                                            // name.
                                            String md5 = CommonUtils.md5(filePath);
                                            if (EmptyUtils.isEmpty(md5)){
                                                md5 = "";
                                            }
                                            return md5;
                                        }
                                    }).
                                    setCompressListener(new top.zibin.luban.OnCompressListener() {
                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onSuccess(File file) {
                                            uploadFile(file.getAbsolutePath(), token, imagePath);
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            // If compression fails, the original file is uploaded
                                            // instead.
                                            uploadFile(imagePath, token, imagePath);
                                        }
                                    }).launch();
                        } else {
                            mHandler.sendEmptyMessage(-1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(-1);
                    }
                    return null;
                }
            }.execute();
        }

        /**
         * Uploads one file with its token; compressedPath is what is sent, while path is the
         * original key used in uploadedUrls.
         */
        private void uploadFile(final String compressedPath, GetUploadTokenData.UploadTokenData.ListBean token, final String path) {
            final File uploadFile = new File(compressedPath);
            final UploadOptions uploadParams = new UploadOptions(null, null, false, new UpProgressHandler() {
                @Override
                public void progress(String s, double v) {

                }
            }, null);
            // Reads only the image bounds, without decoding pixels, so the URL can carry the width
            // and height.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(compressedPath,options);
            qiniuUploadManager.put(uploadFile, null, token.token, new UpCompletionHandler() {
                @Override
                public void complete(String key, com.qiniu.android.http.ResponseInfo info, JSONObject response) {
                    if (info.isOK()) {
                        try {
                            String imageUrl = "https://img.cdn.example/" + response.getString("key");
                            // Adds the dimensions as a query. Example: an 800 by 600 image gives a
                            // URL ending in ?800x600.
                            imageUrl = imageUrl + '?' + options.outWidth + 'x' + options.outHeight;
                            // Stores the URL under the original path, then moves to the next image
                            // from inside this callback.
                            uploadedUrls.put(path, imageUrl);
                            uploadIndex++;
                            uploadNext();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(-1);
                        }
                    } else {
                        mHandler.sendEmptyMessage(-1);
                    }
                }
            }, uploadParams);
        }

        /**
         * Starts the chain; later steps run from network and compression callbacks, so this
         * returns before the images are uploaded.
         */
        protected Void runUpload() {
            uploadNext();
            return null;
        }

        @Override
        protected Object doInBackground() {
            return runUpload();
        }
    }

    /**
     * Sends the current htmlContent for the course; showIntention true means submit, which
     * finishes the page, and false means save, which stays unless saveFromDialog is set.
     */
    public void saveOrSubmit(final boolean showIntention) {
        SaveEditCoursePageData editCoursePageData = new SaveEditCoursePageData();
        editCoursePageData.courseId = courseId;
        editCoursePageData.content = htmlContent;
        editCoursePageData.toParams();
        addJsonRequest(RequestApi.getInstance().saveEditCoursePage(editCoursePageData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int status, String msg, BaseResponse<BaseResponseData> response) {
                if (status == 0){
                    if(showIntention){
                        // After a successful submit the draft is deleted, so the next open does
                        // not find a local file to compare with the server copy.
                        deleteCacheFile();
                        mHandler.sendEmptyMessage(102);
                    }else{
                        mHandler.sendEmptyMessage(103);
                    }
                }else{
                    mHandler.sendEmptyMessage(-103);
                }
            }
        }));
    }

    /**
     * Broadcasts the course id so other screens can refresh this page.
     */
    private void sendUpdateBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.welrovex.danke.editcoursepageupdate");
        intent.putExtra("courseId",courseId);
        sendBroadcast(intent);
    }

    /**
     * Removes the local draft for this course, if there is one.
     */
    public void deleteCacheFile() {
        File file = FileStorage.getUserEditFile(courseId,0);
        if (file.exists()){
            file.delete();
        }
    }

    /**
     * Waits 300 ms before asking the editor to focus; the command is dropped if the editor has not
     * reported ready yet.
     */
    private void focusEditor() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exeCommad("editorFocus()");
            }
        }, 300);
    }
}
