/*
 * Hosts a rich-text editor for one album's detail, run as an HTML page in a WebView and driven
 * from native code. On create it requests the server copy of the detail, compares its edit time
 * with a local draft file, and pastes the newer one once the page reports that it is ready. The
 * page reports content, format-state and selection changes by navigating to custom URL schemes,
 * which the WebViewClient intercepts. User edits wake a background thread that writes the draft
 * file, picked images are compressed and uploaded one at a time before being inserted, and save or
 * submit posts the HTML to the server. Network callbacks, the upload task and the auto-save thread
 * report back through handler message codes that handleMessage dispatches.
 */
package com.welrovex.danke.activity;

import android.app.Activity;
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
import com.welrovex.danke.global.EditCloseDialog;
import com.welrovex.danke.global.EditUploadDialog;
import com.welrovex.danke.global.WebSaveDialog;
import com.welrovex.danke.global.ClassworkTipDialog;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetEditAlbumDetailData;
import com.welrovex.danke.net.data.GetUploadTokenData;
import com.welrovex.danke.net.data.SaveEditAlbumDetailData;
import com.welrovex.danke.other.PermissionRationale;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.keyboard.EditKeyBoardView;
import com.welrovex.danke.widget.keyboard.FuncLayout;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.common.async.task.BackgroundTask;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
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

import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;
import top.zibin.luban.OnRenameListener;

/**
 * Implements the click listener for the three toolbar buttons, and the function-panel listener so
 * that opening the keyboard's panel refocuses the editor.
 */
public class EditAlbumDetailContentActivity extends BaseLoadListActivity implements View.OnClickListener,FuncLayout.FuncLayoutListener{

    //编辑区域操作指令
    private EditKeyBoardView keyBoardView;
    /**
     * Holds the HTML editor loaded from the app's assets; every command reaches it through
     * exeCommad.
     */
    private WebView webView;
    /**
     * Monitor shared with the auto-save thread: wakeSaveThread and releaseAutoSave notify it, and
     * the thread waits on it, so each wake leads to at most one draft write.
     */
    private final Object lock = new Object();

    private ImageView closeView;
    private TextView saveView;
    private TextView submitView;

    /**
     * Set only when the page sends its edit-ready URL; until then exeCommad drops every command
     * and the paste message keeps rescheduling itself.
     */
    private boolean editorReady;//编辑器是否已经初始化完毕，等待处理脚本事件
    /**
     * Written under the lock by releaseAutoSave and read by the auto-save thread after each wake,
     * which makes the thread leave its loop.
     */
    private boolean destroyed;

    /**
     * Time of the last draft write, used to skip writes that come within 500 ms of the previous
     * one.
     */
    private long lastSaveTime;
    /**
     * Album being edited; it selects the local draft file and is sent with save requests and the
     * update broadcast.
     */
    private long albumId;

    /**
     * Uses startActivityForResult, so the caller receives RESULT_OK after a successful save or
     * submit.
     */
    public static void startEditAlbumDetailContentActivity(Activity activity,long albumId,int requestCode) {
        Intent intent = new Intent(activity,EditAlbumDetailContentActivity.class);
        intent.putExtra("albumId",albumId);
        activity.startActivityForResult(intent,requestCode);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_album_detail_content);

        // Falls back to -1 when the intent carries no album id.
        albumId = getIntent().getLongExtra("albumId",-1);

        submitView = findViewById(R.id.tv_submit);

        // Both submit backgrounds are rounded rectangles with a 14 dp corner radius, converted to
        // pixels for the screen density.
        GradientDrawable unEnabledDrawable = new GradientDrawable();
        unEnabledDrawable.setShape(GradientDrawable.RECTANGLE);
        unEnabledDrawable.setCornerRadius(CommonUtils.dpToPx(14.0F));
        unEnabledDrawable.setColor(Color.parseColor("#5E999999"));

        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setShape(GradientDrawable.RECTANGLE);
        normalDrawable.setCornerRadius(CommonUtils.dpToPx(14.0F));
        normalDrawable.setColor(Color.parseColor("#FFAF0A"));

        // A StateListDrawable uses the first entry that matches, so the enabled entry must come
        // first; the empty state set then matches every other case, giving a disabled button the
        // translucent background.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, normalDrawable);
        stateListDrawable.addState(new int[]{}, unEnabledDrawable);
        submitView.setBackgroundDrawable(stateListDrawable);

        submitView.setOnClickListener(this);
        saveView = findViewById(R.id.tv_save);
        saveView.setOnClickListener(this);
        closeView = findViewById(R.id.iv_hw_close);
        closeView.setOnClickListener(this);
        webView = findViewById(R.id.wb_edit);
        keyBoardView = findViewById(R.id.ed_keyboard);
        keyBoardView.setFuncStateListener(this);
        // Keyboard toolbar actions: format commands go straight to the editor script, and the two
        // image sources clear the previous selection before picking.
        keyBoardView.setKeyBoardListener(new EditKeyBoardView.KeyBoardListener() {
            @Override
            public void onCommand(String command) {
                exeCommad(command);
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
                CloudPanActivity.startCloudPanSelectMode(EditAlbumDetailContentActivity.this,"ALL",0);
            }
        });
        // The page load and the auto-save thread start before the detail request, so the page can
        // report ready while the request is in flight; the paste waits on editorReady either way.
        initWebView();
        startAutoSaveThread();
        // The empty view covers the whole content area, and its refresh control retries the detail
        // request after a failure.
        emptyView = new EmptyView(this);
        emptyView.wrapView(findViewById(android.R.id.content));
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View view) {
                if(view.getId() == R.id.empty_ll_refresh_layout){
                    loadAlbumDetail();
                }
            }
        });
        // The request object is kept in a field so that retries reuse the same album id.
        detailRequestData = new GetEditAlbumDetailData();
        detailRequestData.id = albumId;
        loadAlbumDetail();
    }

    @Override
    public void onLoadFailed(Message msg){
        super.onLoadFailed(msg);
        emptyView.setState(4);
    }

    /**
     * Handler code for upload progress; arg1 carries the index of the image about to be uploaded.
     */
    private final static int UPLOAD_PROGRESS = 2;
    private GetEditAlbumDetailData detailRequestData;
    private EmptyView emptyView;
    /**
     * Fetches the server copy of the detail and chooses which HTML to paste. The server copy wins
     * only when it is non-empty and its editTime is greater than the draft file's modification
     * time: with a draft stamped 1000, an editTime of 2000 loads the server HTML while 500 loads
     * the draft. With no draft the local time is -1, so any non-empty server copy wins.
     */
    private void loadAlbumDetail(){
        emptyView.setState(3);
        addRequest(RequestApi.getInstance().getEditAlbumDetail(detailRequestData, new BaseRequest.BaseResponseListener<GetEditAlbumDetailData.EditAlbumDetailData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int code, String msg, BaseResponse<GetEditAlbumDetailData.EditAlbumDetailData> response) {
                if(code == 0){
                    GetEditAlbumDetailData.EditAlbumDetailData data = response.data;
                    File userEditFile = FileStorage.getUserEditFile(albumId,0);
                    long localTime = -1;
                    if(userEditFile.exists()){
                        localTime = userEditFile.lastModified();
                    }
                    if(EmptyUtils.isNotEmpty(data.detail) && data.editTime > localTime){//服务器数据较新，或者本地数据不存在
                        loadedFromCache = false;
                        EditAlbumDetailContentActivity.this.contentHtml = data.detail;
                        schedulePasteContent();
                    }else{//使用旧的数据
                        // loadedFromCache lets onContentChanged enable submit when the page
                        // reports the pasted draft as a change not made by the user.
                        loadedFromCache = true;
                        // If the draft is missing or unreadable, contentHtml keeps its previous
                        // value (initially empty) and the paste still runs, so the loading state
                        // is cleared either way.
                        if(!userEditFile.exists()){
                            userEditFile = null;
                        }
                        if(EmptyUtils.isNotEmpty(userEditFile)){
                            byte[] source = CommonUtils.readFileBytes(userEditFile);
                            if(EmptyUtils.isNotEmpty(source)){
                                contentHtml = new String(source);
                            }
                            schedulePasteContent();
                        }else{
                            schedulePasteContent();
                        }
                    }
                }else{
                    // A non-zero code is handed on as message 1002, for which this class's
                    // handleMessage has no case of its own.
                    mHandler.sendEmptyMessage(1002);
                }
            }
        }));
    }

    /**
     * Posts message 1, which pastes the content once the editor is ready and otherwise re-posts
     * itself every 300 ms.
     */
    private void schedulePasteContent(){
        mHandler.sendEmptyMessage(1);
    }

    /**
     * JSONObject.quote turns the HTML into a quoted script string with quotes and backslashes
     * escaped, so markup such as <p class="a"> reaches pasteHTML intact. The 500 ms delay lets the
     * page render before the keyboard opens and the loading cover is lifted; this step also runs
     * when there is nothing to paste.
     */
    private void pasteContent(){
        if(EmptyUtils.isNotEmpty(contentHtml)){
            exeCommad("pasteHTML(" + JSONObject.quote(contentHtml) + ")");
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(webView);
                emptyView.setState(2);
            }
        },500);
    }

    private void initWebView(){
        CommonUtils.initWebSettings(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if(handleTelUrl(view,uri)){
                    return true;
                }
                if(handleContentUrl(view,uri)){
                    return true;
                }
                if(handleStateUrl(view,uri)){
                    return true;
                }
                if(handleSelectionUrl(view,uri)){
                    return true;
                }
                if(handleReadyUrl(view,uri)){
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if(handleTelUrl(view,request.getUrl())){
                    return true;
                }
                if(handleContentUrl(view,request.getUrl())){
                    return true;
                }
                if(handleStateUrl(view,request.getUrl())){
                    return true;
                }
                if(handleSelectionUrl(view,request.getUrl())){
                    return true;
                }
                if(handleReadyUrl(view,request.getUrl())){
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });
        // A long press on an image opens a dialog built from the image URL given by the hit test;
        // other long presses keep the default behaviour.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult mHitTestResult = webView.getHitTestResult();
                if (mHitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                        mHitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    String imgUrl = mHitTestResult.getExtra();
                    new WebSaveDialog(EditAlbumDetailContentActivity.this,imgUrl).show();
                    return true;
                }
                return false;
            }
        });
        // The second call passes the same asset URL to the analytics auto-track helper.
        WebView webViewTrack = webView;
        webViewTrack.loadUrl("file:///android_asset/index.html");
        SensorsDataAutoTrackHelper.loadUrl2(webViewTrack, "file:///android_asset/index.html");
    }

    /**
     * The part after the prefix is URL-encoded JSON, so %7B decodes to { before parsing; a
     * decoding error is logged and the URL is left to the next handler.
     */
    private boolean handleContentUrl(WebView view, Uri uri){
        if(EmptyUtils.isEmpty(uri)){
            return false;
        }
        String url = uri.toString();
        if(url.startsWith("edit-content://")){
            try {
                url = URLDecoder.decode(url.substring("edit-content://".length()),"UTF-8");
                onContentChanged(url);
                return true;
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                return false;
            }
        }
        return false;
    }

    private boolean handleStateUrl(WebView view, Uri uri){
        if(EmptyUtils.isEmpty(uri)){
            return false;
        }
        String url = uri.toString();
        if(url.startsWith("edit-state://")){
            try {
                url = URLDecoder.decode(url.substring("edit-state://".length()),"UTF-8");
                onEditStateChanged(url);
                return true;
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                return false;
            }
        }
        return false;
    }

    /**
     * Unlike the content and state handlers, this one passes the selection payload on without
     * URL-decoding it.
     */
    private boolean handleSelectionUrl(WebView view, Uri uri){
        if(EmptyUtils.isEmpty(uri)){
            return false;
        }
        String url = uri.toString();
        if(url.startsWith("edit-selection://")){
            try {
                url = url.substring("edit-selection://".length());
                onSelectionChanged(url);
                return true;
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                return false;
            }
        }
        return false;
    }

    private boolean handleReadyUrl(WebView view, Uri uri){
        if(EmptyUtils.isEmpty(uri)){
            return false;
        }
        String url = uri.toString();
        if(url.startsWith("edit-ready://")){
            try {
                enableEditor();
                return true;
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                return false;
            }
        }
        return false;
    }

    /**
     * The flag is set before the command is sent because exeCommad drops commands while
     * editorReady is false.
     */
    private void enableEditor(){
        editorReady = true;
        exeCommad("editorEnable(true)");
    }

    private void onSelectionChanged(String json){
        LogUtils.log("selectionChangeListener=" + json);
        keyBoardView.setBarMode(json);
    }

    private void onEditStateChanged(String json){
        LogUtils.log("editStateChangeListener=" + json);
        keyBoardView.setFormatState(json);
    }

    private boolean loadedFromCache;
    private String contentHtml = "";
    /**
     * Parses the page's content report, which carries the keys html, source and text. Content
     * counts as present when html is non-empty and the text has non-blank characters or the html
     * contains an img, audio or video tag, so a post holding only a picture still enables submit.
     */
    private void onContentChanged(String json){
        LogUtils.log("contentChangeListener=" + json);
        Map<String,Object> map = JsonUtils.fromJsonMap(json);
        if(EmptyUtils.isNotEmpty(map)){
            String html = (String) map.get("html");
            String source = (String) map.get("source");
            String text = (String) map.get("text");
            if(EmptyUtils.isNotEmpty(html) && (text.trim().length() != 0 || html.contains("<img") || html.contains("<audio") || html.contains("<video"))){
                // A user-sourced change enables undo/redo and saving, stores the html and wakes
                // the auto-saver; any other source only enables submit, and only when the content
                // came from the draft.
                if("user".equalsIgnoreCase(source)){
                    keyBoardView.enableUndoRedo();
                    submitView.setEnabled(true);
                    saveView.setVisibility(View.VISIBLE);
                    setSaveButtonState(true);
                    contentHtml = html;
                    wakeSaveThread();
                }else{
                    if(loadedFromCache){//仅仅在加载缓存文件的时候
                        submitView.setEnabled(true);
                    }
                }
            }else{
                // With no content, both buttons are disabled and the draft is deleted, so an
                // emptied editor leaves no draft behind.
                submitView.setEnabled(false);
                saveView.setVisibility(View.GONE);
                setSaveButtonState(false);
                deleteCacheFile();
            }
        }
    }

    /**
     * Runs one script command in the editor and silently drops it until the page is ready. API 19
     * and above use evaluateJavascript; older versions load a javascript: URL, which also goes to
     * the analytics helper.
     */
    public void exeCommad(String command){
        if(!editorReady){
            return;
        }
        if(Build.VERSION.SDK_INT >= 19){
            webView.evaluateJavascript("javascript:" + command,null);
        }else{
            webView.loadUrl("javascript:" + command);
            SensorsDataAutoTrackHelper.loadUrl2(webView, "javascript:" + command);
        }
    }

    // 拨打电话处理
    private boolean handleTelUrl(WebView view, Uri uri){
        if(EmptyUtils.isEmpty(uri)){
            return false;
        }
        if(uri.toString().startsWith("tel:")){
            // 启动拨打电话的Activity
            Intent intent = new Intent(Intent.ACTION_DIAL,uri);
            // ACTION_DIAL only fills the number into the dialer, and FLAG_ACTIVITY_NEW_TASK lets
            // the dialer open in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        // Passes the activity lifecycle on to the WebView, so it pauses and resumes its processing
        // along with the screen.
        super.onResume();
        if(EmptyUtils.isNotEmpty(webView)){
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(EmptyUtils.isNotEmpty(webView)){
            webView.onPause();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Dispatches messages from network callbacks, the upload task and the auto-save thread.
        // Negative codes are failures, 102 and 103 are submit and save successes, 0 and 2 belong
        // to image upload, 100 and 101 only log auto-save, and 1 is the paste retry loop.
        super.handleMessage(msg);
        int what = msg.what;
        switch (what) {
            case -103://保存失败
                // After a failed save, saveFromDialog is cleared so that a later save does not
                // close the screen, and the auto-saver is woken so the unsaved HTML is written to
                // the draft.
                saveFromDialog = false;
                wakeSaveThread();
                commonPopUp.dismiss();
                T.showShort(this,"保存失败");
                break;
            case -1://上传图片失败
                EditUploadDialog.dismissDialog();
                T.showShort(this,"上传图片失败");
                break;
            case 102://保存成功
                // Follows a successful submit, whose callback has already deleted the draft; the
                // screen announces the update and closes.
                KeyboardUtils.hideKeyboard(webView);
                setSaveButtonState(false);
                commonPopUp.dismiss();
                sendEditUpdateBroadcast();
                finish();
                break;
            case 103://保存成功
                setSaveButtonState(false);
                commonPopUp.dismiss();
                T.showShort(this,"保存成功");
                // When saveFromDialog is true, a successful save also broadcasts the update and
                // closes the screen; otherwise the editor stays open.
                if(saveFromDialog){
                    sendEditUpdateBroadcast();
                    finish();
                }
                break;
            case 0://上传图片完成
                //在编辑框中调用格式化图片方法
                formatParams.clear();
                formatParams.put("formatName","image");
                Collection<String> values = uploadedUrls.values();
                formatParams.put("formatValue",values.toArray());
                exeCommad("formatText(" + JsonUtils.toJson(formatParams) + ")");
                keyBoardView.defaultImageEdit.performClick();
                EditUploadDialog.dismissDialog();
                break;
            case UPLOAD_PROGRESS://上传图片中...
                // Progress equals the upload index; with 3 images the dialog receives 0, 1 and 2
                // before each upload, then 3 just before message 0.
                int progress = msg.arg1;
                if(EmptyUtils.isNotEmpty(uploadDialog)){
                    uploadDialog.updateProgress(progress);
                }
                break;
            case 100:
                LogUtils.log("自动保存中");
                break;
            case 101:
                LogUtils.log("自动保存完毕");
                break;
            case 1://动画状态控制需要依靠JS发送的脚本准备信息来决定
                // Polls every 300 ms until the page's ready URL sets editorReady, so content
                // fetched before the page is ready is held back rather than lost.
                if(editorReady){
                    pasteContent();
                }else{
                    mHandler.sendEmptyMessageDelayed(1,300);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The enabled state means there are unsaved edits; onBackPressed reads it to decide whether to
     * ask before leaving.
     */
    private void setSaveButtonState(boolean enable){
        if(enable){
            saveView.setEnabled(enable);
            saveView.setTextColor(Color.parseColor("#FFAF0A"));
            saveView.setText("保存内容");
        }else{
            saveView.setEnabled(enable);
            saveView.setTextColor(Color.parseColor("#BBBBBB"));
            saveView.setText("已保存");
        }
    }

    /**
     * The auto-save thread holds the lock except while waiting, so this call blocks its caller
     * until the thread is waiting again, including while a file is being written.
     */
    private void wakeSaveThread(){
        synchronized (lock){
            lock.notify();
        }
    }

    /**
     * On each wake the thread writes contentHtml to the draft file unless the last write was
     * within 500 ms. It leaves the loop once destroyed is set, and exceptions are caught inside
     * the loop, so a failed write does not end the thread.
     */
    private void startAutoSaveThread(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                while(true){
                    synchronized (lock){
                        try {
                            lock.wait();
                            if(destroyed){
                                break;
                            }
                            long nowTime = DateUtils.getCorrectedTime();
                            // After a write at 1000, a wake at 1300 is skipped (300 is not over
                            // 500) and a wake at 1600 writes; a skipped change is written only on
                            // a later wake.
                            if(nowTime - lastSaveTime > 500){
                                mHandler.sendEmptyMessage(100);
                                File file = FileStorage.getUserEditFile(albumId, 0);
                                CommonUtils.writeStringToFile(file, contentHtml, false);
                                mHandler.sendEmptyMessage(101);
                                lastSaveTime = DateUtils.getCorrectedTime();
                            }
                        }catch (Exception e){
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * The flag is set and the thread notified under the same lock, so the thread sees destroyed on
     * its next wake and exits.
     */
    private void releaseAutoSave(){
        synchronized (lock){
            destroyed = true;
            lock.notify();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the auto-save thread first, then dismisses the dialogs managed through static
        // methods and tears down the WebView.
        releaseAutoSave();
        super.onDestroy();
        EditCloseDialog.dismissDialog();
        EditUploadDialog.dismissDialog();
        ClassworkTipDialog.dismiss();
        CommonUtils.destroyWebView(webView);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Submit sends at once; save first shows a loading text, which the 103 or -103 handler
        // dismisses.
        int i = v.getId();
        if (i == R.id.tv_submit) {
            saveOrSubmit(true);

        } else if (i == R.id.iv_hw_close) {
            onBackPressed();

        } else if (i == R.id.tv_save) {
            commonPopUp.showLoadingText("保存中");
            saveOrSubmit(false);

        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public void onBackPressed() {
        if(keyBoardView.isFuncShown()){
            keyBoardView.resetKeyboard();
        }else{
            if(saveView.isEnabled()){
                new EditCloseDialog(this).show();
            }else{
                sendEditUpdateBroadcast();
                super.onBackPressed();
            }
        }
    }

    private EditUploadDialog uploadDialog;
    private UploadImageTask uploadTask;
    /**
     * Local paths of the images in the current pick; cleared at the start of each pick and passed
     * to the upload task as the same list.
     */
    private final ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * Maps each local path to its uploaded URL in insertion order.
     */
    private final LinkedHashMap<String,String> uploadedUrls = new LinkedHashMap<>();//上传成功的url
    private final HashMap<String,Object> formatParams = new HashMap<>();
    /**
     * Fixed output file for the camera, so each capture overwrites the previous one.
     */
    private final File cameraFile = new File(FileStorage.getExternalCachePath(),"editcamera.png");
    /**
     * Clears the previous selection and upload results, then opens the photo picker with request
     * code 2001, which onActivityResult handles.
     */
    public void photoPick(){
        selectedPaths.clear();
        uploadedUrls.clear();
        PhotoPickerActivity.actionToStartPhotoPickerActivity(this, false, true, 9, 1, false, 2001, selectedPaths.size(),0,false);
    }

    /**
     * Requests the camera permission group first: a grant leads to startPick, and a permanent
     * denial shows the settings dialog, whose settings action calls startPick again through
     * permissionSettingAction.
     */
    public void cameraPick(){
        selectedPaths.clear();
        uploadedUrls.clear();
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.CAMERA)
                .rationale(new PermissionRationale())
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        startPick();
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        if (AndPermission.hasAlwaysDeniedPermission(EditAlbumDetailContentActivity.this, permissions)) {
                            showSettingDialog(permissions);
                        }
                    }
                })
                .start();
    }

    public void startPick(){//启动相机
        // Rechecks the permission because this is also reached from the settings action; the
        // camera writes its image to cameraFile through a file URI and returns under request code
        // 2.
        if(AndPermission.hasPermissions(this,Permission.Group.CAMERA)){
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri = AndPermission.getFileUri(this,cameraFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra("return-data", true);
            startActivityForResult(intent,2);
        }
    }

    @Override
    public void permissionSettingAction() {
        super.permissionSettingAction();
        startPick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 2001 && resultCode == Activity.RESULT_OK){
            if(data == null){
                return;
            }
            if(data.getStringArrayListExtra("selects") == null){
                return;
            }
            ArrayList<String> addList = data.getStringArrayListExtra("selects");
            selectedPaths.addAll(addList);
            startUpload();
        }else if(requestCode == 2 && resultCode == Activity.RESULT_OK){
            selectedPaths.add(cameraFile.getAbsolutePath());
            startUpload();
        }else if(requestCode == 1002 && resultCode == Activity.RESULT_OK){//来自云盘的返回数据
            ArrayList cloudItems = (ArrayList) data.getSerializableExtra("selects");
            if(EmptyUtils.isEmpty(cloudItems)){
                return;
            }
            formatParams.clear();
            formatParams.put("formatName","cloud");
            formatParams.put("formatValue",cloudItems);
            exeCommad("formatText(" + JsonUtils.toJson(formatParams) + ")");
            keyBoardView.defaultImageEdit.performClick();
        }
    }

    /**
     * Uploads the given paths one after another: each successful upload advances uploadIndex and
     * calls uploadNext from the completion callback, so at most one upload is in flight. Tokens
     * for all images come from one request made at the first non-empty path, and token i serves
     * path i. Each failure path posts -1 and stops the chain.
     */
    private class UploadImageTask extends BackgroundTask{

        /**
         * Index of the next path, also reported as upload progress.
         */
        private int uploadIndex = 0;
        private GetUploadTokenData tokenRequest;
        private ArrayList<GetUploadTokenData.UploadTokenData.ListBean> uploadTokens;
        private UploadManager uploader;
        private final ArrayList<String> paths;
        public UploadImageTask(ArrayList<String> paths) {
            this.paths = paths;
            // In a new task these fields are always null, so each task builds its own uploader and
            // token request; total asks for one token per path, counting empty paths too.
            if(uploader == null){
                uploader = new UploadManager(com.welrovex.danke.global.UserSessionManager.uploadConfiguration());
            }
            if(tokenRequest == null){
                tokenRequest = new GetUploadTokenData();
                tokenRequest.type = "IMAGE";
                tokenRequest.total = this.paths.size();
            }
        }

        /**
         * Progress is reported before the bounds check, so the last call reports the full count
         * and then posts message 0 to insert the images. Empty paths are skipped through recursion
         * without using a token, but the index still advances, which keeps path and token indexes
         * aligned.
         */
        private void uploadNext(){
            if(isCancelled()){
                return;
            }
            Message message = Message.obtain();
            message.what = UPLOAD_PROGRESS;
            message.arg1 = uploadIndex;
            mHandler.sendMessage(message);
            if(uploadIndex >= paths.size()){
                mHandler.sendEmptyMessage(0);
                return;
            }
            final String path = paths.get(uploadIndex);
            if(EmptyUtils.isEmpty(path)){
                uploadIndex++;
                uploadNext();
            }else{
                // Once the tokens are loaded, every later image reuses the list; only the first
                // image waits for the token request.
                if(EmptyUtils.isNotEmpty(uploadTokens)){
                    compressAndUpload(uploadTokens.get(uploadIndex),path);
                }else{
                    RequestApi.getInstance().getResToken(tokenRequest, new BaseRequest.BaseResponseListener<GetUploadTokenData.UploadTokenData>() {
                        @Override
                        public void onResponse(BaseRequestData requestData, int code, String msg, BaseResponse<GetUploadTokenData.UploadTokenData> response) {
                            if(code == 0){
                                uploadTokens = response.data.list;
                                compressAndUpload(uploadTokens.get(uploadIndex),path);
                            }else{
                                mHandler.sendEmptyMessage(-1);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Compresses on a background task with Luban, with the ignoreBy(100) size threshold and a
         * filter that excludes .gif paths, and names the output by the MD5 of the source path. The
         * compressed file on success and the original file on a compression error both go to
         * uploadFile, so a failed compression does not stop the upload.
         */
        private void compressAndUpload(final GetUploadTokenData.UploadTokenData.ListBean tokenData, final String path){
            new BackgroundTask(){
                @Override
                protected Object doInBackground() {
                    try{
                        //图片压缩
                        File orgFile = new File(path);
                        if(EmptyUtils.isNotEmpty(orgFile) && orgFile.exists()){
                            Luban.with(EditAlbumDetailContentActivity.this).load(path).ignoreBy(100).setTargetDir(FileStorage.getCompressDir().getAbsolutePath()).setFocusAlpha(false).filter(new CompressionPredicate() {
                                @Override
                                public boolean apply(String path) {
                                    if(EmptyUtils.isEmpty(path)){
                                        return false;
                                    }
                                    //跳过gif格式的图片不压缩
                                    return !path.toLowerCase().endsWith(".gif");
                                }
                            }).setRenameListener(new OnRenameListener() {
                                @Override
                                public String rename(String filePath) {

                                    // An empty name is used when the MD5 helper returns nothing.
                                    String s = CommonUtils.md5(filePath);
                                    if(EmptyUtils.isEmpty(s)){
                                        s = "";
                                    }
                                    return s;
                                }
                            }).setCompressListener(new OnCompressListener(){
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onSuccess(File file) {
                                    uploadFile(file.getAbsolutePath(),tokenData,path);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    uploadFile(path,tokenData,path);//失败之后上传原来的图片文件
                                }
                            }).launch();
                        }else{
                            mHandler.sendEmptyMessage(-1);
                        }
                    }catch (Exception e){
                        ThrowableExtension.printStackTrace(e);
                        mHandler.sendEmptyMessage(-1);
                    }
                    return null;
                }
            }.execute();
        }

        /**
         * Decodes only the image bounds (inJustDecodeBounds), so width and height are known
         * without loading the pixels. With a null key the upload service names the object, and the
         * returned key is joined to the image host with the size as a query: a 1080x720 image
         * stored as abc ends in abc?1080x720. The URL is recorded under the original path, not the
         * compressed one.
         */
        private void uploadFile(String filePath,GetUploadTokenData.UploadTokenData.ListBean tokenData, final String originalPath){
            File file = new File(filePath);
            String key = null;
            // The progress callback is empty; visible progress comes only from the per-image
            // UPLOAD_PROGRESS messages.
            UploadOptions uploadOptions = new UploadOptions(null, null, false, new UpProgressHandler() {
                @Override
                public void progress(String key, double percent) {

                }
            }, null);
            final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, bitmapOptions);
            uploader.put(file, key ,tokenData.token, new UpCompletionHandler() {
                @Override
                public void complete(String s, ResponseInfo info, JSONObject jsonObject) {
                    if(info.isOK()){
                        try {
                            String relative = jsonObject.getString("key");
                            String url = "https://img3.upload.example/" + relative;
                            url = url + "?" + bitmapOptions.outWidth + "x" + bitmapOptions.outHeight;
                            uploadedUrls.put(originalPath,url);
                            uploadIndex++;
                            uploadNext();
                        } catch (JSONException e) {
                            ThrowableExtension.printStackTrace(e);
                            mHandler.sendEmptyMessage(-1);
                        }
                    }else{
                        mHandler.sendEmptyMessage(-1);
                    }
                }
            },uploadOptions);
        }

        @Override
        protected Object doInBackground() {
            return runUpload();
        }

        protected Void runUpload() {
            uploadNext();
            return null;
        }
    }
    /**
     * Does nothing when no paths are selected; otherwise cancels any running task, opens a
     * progress dialog sized to the selection and starts a new task on selectedPaths.
     */
    private void startUpload(){
        if(EmptyUtils.isEmpty(selectedPaths)){
            return;
        }
        cancelUploadTask();
        uploadDialog = new EditUploadDialog(this,selectedPaths.size());
        uploadDialog.show();
        uploadTask = new UploadImageTask(selectedPaths);
        uploadTask.execute();
    }

    /**
     * Cancelling only stops uploadNext, which checks isCancelled before each image; an upload
     * already in flight still finishes.
     */
    public void cancelUploadTask() {
        if (!EmptyUtils.isEmpty(uploadTask)) {
            if (uploadTask.isCancelled()) {
                return;
            }
            uploadTask.cancel(true);
            uploadTask = null;
        }
    }

    /**
     * Sends the current contentHtml for the album. On success a submit deletes the draft and posts
     * 102 while a save posts 103, and both broadcast the cover-change action and set RESULT_OK;
     * any non-zero code posts -103.
     */
    public void saveOrSubmit(final boolean submit){
        SaveEditAlbumDetailData data = new SaveEditAlbumDetailData();
        data.id = albumId;
        data.detail = contentHtml;
        data.toParams();
        addJsonRequest(RequestApi.getInstance().saveEditAlbumDetail(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {

            @Override
            public void onResponse(BaseRequestData requestData, int code, String msg, BaseResponse<BaseResponseData> response) {
                if(code == 0){
                    if(submit){
                        deleteCacheFile();
                        mHandler.sendEmptyMessage(102);
                    }else{
                        mHandler.sendEmptyMessage(103);
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.welrovex.danke.changealbumtopcoveraction");
                    sendBroadcast(intent);
                    setResult(RESULT_OK);
                }else{
                    mHandler.sendEmptyMessage(-103);
                }
            }
        }));
    }

    /**
     * When true, a successful save closes the screen in the 103 handler; the -103 handler resets
     * it.
     */
    public boolean saveFromDialog;

    /**
     * Tells listeners which album's detail changed; sent on close after a submit, after a save
     * with saveFromDialog set, and on a back press with nothing unsaved.
     */
    private void sendEditUpdateBroadcast(){
        Intent intent = new Intent();
        intent.setAction("com.welrovex.danke.editalbumdetailupdate");
        intent.putExtra("albumId",albumId);
        sendBroadcast(intent);
    }

    /**
     * Removing the draft makes the next open use the server copy, since a missing file gives a
     * local time of -1.
     */
    public void deleteCacheFile() {
        File userEditDetail = FileStorage.getUserEditFile(albumId, 0);
        if (userEditDetail.exists()) {
            userEditDetail.delete();
        }
    }

    private void focusEditor(){
        // The 300 ms delay lets the function panel finish opening before the editor takes focus.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exeCommad("editorFocus()");
            }
        },300);
    }

    @Override
    public void OnFuncPop(int height) {
        focusEditor();
    }

    @Override
    public void OnFuncClose() {

    }
}
