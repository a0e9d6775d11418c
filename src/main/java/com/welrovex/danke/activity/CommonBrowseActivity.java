/*
 * Hosts a web page in a custom WebView under a title bar with a progress bar, a back button and a
 * reload or share button, and implements the order and share callbacks whose methods take JSON
 * strings from the page. onCreate reads the url, title and optional headers from the intent. It
 * then calls initWebView, which wires the clients, sets login cookies and loads the page. Finally
 * it registers a receiver so that user changes and purchases reload the page. Order requests
 * finish on a network callback, which stores orderResponse and posts a message to the weak
 * handler; handleMessage then records a free purchase or opens PayActivity. A page's share
 * callback is kept in jsCallback and runs when a share-success broadcast arrives.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.ShareContentObj;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.callback.OrderPageOpener;
import com.welrovex.danke.callback.ShareCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.ShareHelper;
import com.welrovex.danke.global.WebSaveDialog;
import com.welrovex.danke.jsbridge.JsBridge;
import com.welrovex.danke.jsbridge.module.JBCallback;
import com.welrovex.danke.manager.PayManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.OrdersUnionByOrderIdData;
import com.welrovex.danke.net.data.OrdersUnionData;
import com.welrovex.danke.receiver.SupportBroadcastReceiver;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.widget.CustomWebview;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.JSONHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可调出订单页和分享的公共页面
 */
public class CommonBrowseActivity extends BaseActivity implements View.OnClickListener, MessageHandlerCallback, OrderPageOpener, ShareCallback, SupportBroadcastReceiver.ReceiverCallback {

    /**
     * Assigned on every onStart and cleared in onDestroy, so it points at the most recently
     * started instance and is null once that one is destroyed.
     */
    public static CommonBrowseActivity instance;
    private CustomWebview webView;
    private TextView titleView;
    private ImageView titleLeftButton, titleRightIvButton;
    private ImageView titleRightButton;
    private ProgressBar progressBar;
    private String url;
    /**
     * Sent with the first load only; null when the activity was started through the three-argument
     * starter, and then the page loads without extra headers.
     */
    private HashMap<String, String> headerMap;
    private JsBridge jsBridge;
    private SupportBroadcastReceiver shareReceiver;
    /**
     * Replaced by every share method before it parses the message. It runs only on a share-success
     * broadcast and only when ShareHelper.shareType is 9.
     */
    private JBCallback jsCallback;
    /**
     * Set by injectShareContent; a non-empty value switches the title bar from the reload button
     * to the share icon, and the share icon's click reads it.
     */
    private ShareContentObj shareContent;

    /**
     * Message codes the network callbacks post to the handler, so that the dialog and activity
     * work in handleMessage happens through the handler instead of inside the callback.
     */
    private final static int ACTION_ORDER_UNION_SUCCEED = 103;
    private final static int ACTION_ORDER_UNION_FAILED = 104;
    /**
     * Built with this activity, which implements MessageHandlerCallback and so provides the
     * handleMessage that acts on the posted order results.
     */
    private final HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);
    /**
     * Written by a network callback just before the success message is sent, and read by
     * handleMessage for that message.
     */
    private OrdersUnionData.OrdersUnionResponse orderResponse;
    /**
     * Both read as -1 when absent from the page's JSON; openOrderPage uses orderId first whenever
     * it is positive.
     */
    private long itemId, orderId;
    private String itemType;
    /**
     * Comes from the page's order JSON, adds "groupon": 0 to the item request when true, and is
     * forwarded to PayActivity.
     */
    private boolean groupon = false;

    /**
     * Puts no headerMap extra, so onCreate reads headerMap as null and the page is loaded without
     * headers.
     */
    public static void startCommonBrowseActivity(Context context, String url, String title) {
        Intent intent = new Intent(context, CommonBrowseActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * The HashMap travels as a Serializable extra and onCreate casts it back to HashMap<String,
     * String>.
     */
    public static void startCommonBrowseActivity(Context context, String url, String title, HashMap<String, String> headerMap) {
        Intent intent = new Intent(context, CommonBrowseActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("headerMap", headerMap);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_browser);
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        // Unchecked cast of the Serializable extra; null when the activity was started without
        // headers.
        headerMap = (HashMap<String, String>) intent.getSerializableExtra("headerMap");
        String pageTitle = intent.getStringExtra("title");
        webView = (CustomWebview) findViewById(R.id.browserview);
        titleView = (TextView) findViewById(R.id.browser_title);
        // Only the intent's title is ever shown; onReceivedTitle does not write the page title
        // here.
        titleView.setText(pageTitle);
        titleLeftButton = (ImageView) findViewById(R.id.title_left);
        titleLeftButton.setOnClickListener(this);
        titleRightButton = (ImageView) findViewById(R.id.title_right);
        titleRightButton.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.ab_progressbar);
        titleRightIvButton = (ImageView) findViewById(R.id.title_right_iv);
        // Must run after the views are found, since the clients use progressBar and the load uses
        // url and headerMap.
        initWebView();
        registerShareReceiver();
    }

    /**
     * Installs the chrome client, the navigation client and the long-press handler, then sets
     * login cookies and loads the page. The cookies must be set before loadUrl so the first
     * request carries them.
     */
    private void initWebView() {
        jsBridge = JsBridge.loadModule();
        CommonUtils.initWebSettings(webView);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Injects the bridge script each time a page reports its title, so every page
                // loaded in this view, not only the first, can reach the native side.
                jsBridge.injectJs(view);
            }

            @Override
            public void onProgressChanged(WebView view, int prog) {
                super.onProgressChanged(view, prog);
                // A value of 100 or more hides the bar; for example 40 makes the bar visible if
                // hidden and sets it to 40.
                if (prog >= 100) {
                    progressBar.setVisibility(View.GONE);
                    return;
                } else {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(prog);
                }
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                LogUtils.log("onJsPrompt===" + message + "====" + EmptyUtils.isEmpty(result));
                // Page script reaches native code through prompt(). When callJsPrompt consumes the
                // message, returning true stops the default prompt dialog; other prompts get
                // default handling.
                if (jsBridge.callJsPrompt(message, result)) {
                    return true;
                }
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both overloads route to handleUrl. Returning true stops the WebView from loading
                // the link, while false leaves loading to the default client behaviour.
                if (handleUrl(view, Uri.parse(url))) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            @RequiresApi(api = 21)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (handleUrl(view, request.getUrl())) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only image hits are handled and consume the long press by returning true; every
                // other hit type returns false and keeps the default long-press behaviour.
                WebView.HitTestResult hr = webView.getHitTestResult();
                if (hr.getType() == WebView.HitTestResult.IMAGE_TYPE || hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    String link = hr.getExtra();
                    // For a data URI the part after the first comma is the payload:
                    // "data:image/png;base64,AAAA" gives "AAAA", and the dialog gets a null link.
                    if (link.contains("base64")) {
                        WebSaveDialog dialog = new WebSaveDialog(CommonBrowseActivity.this, null);
                        dialog.setBase64Data(link.split(",")[1]);
                        dialog.show();
                    } else {
                        new WebSaveDialog(CommonBrowseActivity.this, link).show();
                    }
                    return true;
                }
                return false;
            }
        });

        // The token and uid saved under "last_login" are sent as cookies for the page's url, with
        // "" and -1 as defaults when no login was stored.
        CookieManager.getInstance().setCookie(url, "accesstoken=" + SharedPrefsStore.getInstance().getString("last_login", "token", ""));
        CookieManager.getInstance().setCookie(url, "accessuid=" + SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L));
        // Each load is mirrored by the matching analytics call, with the headers when there are
        // any.
        if (EmptyUtils.isEmpty(headerMap)) {
            webView.loadUrl(url);
            SensorsDataAutoTrackHelper.loadUrl2(webView, url);
        } else {
            webView.loadUrl(url, headerMap);
            SensorsDataAutoTrackHelper.loadUrl2(webView, url, headerMap);
        }
    }

    /**
     * Returns true only when the link was handed to another app. A null or empty uri returns
     * false. A "tel:123" link opens the dialer with the number filled in, without placing a call.
     * Any other scheme not starting with "http" is sent as a browsable VIEW intent, but only if
     * some app resolves it; otherwise false lets the WebView try. Both http and https links always
     * return false and stay in the view.
     */
    private boolean handleUrl(WebView view, Uri uri) {
        if (EmptyUtils.isEmpty(uri)) {
            return false;
        }
        if (uri.toString().startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            // NEW_TASK lets the dialer start as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } else {
            if (!uri.toString().startsWith("http")) {
                Intent viewIntent = new Intent();
                viewIntent.setAction("android.intent.action.VIEW");
                viewIntent.setData(uri);
                viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                if (CommonUtils.isIntentResolvable(viewIntent)) {
                    startActivity(viewIntent);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Done in onStart, not onCreate, so an instance brought back to the foreground reclaims
        // the static reference.
        instance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the activity lifecycle to the web view so its pages are paused and resumed with
        // the activity.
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
    public void onBackPressed() {
        // Back steps through the page history first and leaves the activity only when the web view
        // has nowhere to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order: unregister the receiver, close any save dialog, clean then release the
        // bridge, destroy the web view, then clear the static instance.
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unregisterShareReceiver();
        WebSaveDialog.dismiss();
        if (EmptyUtils.isNotEmpty(jsBridge)) {
            jsBridge.clean();
            jsBridge.release();
        }
        CommonUtils.destroyWebView(webView);
        instance = null;
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View view) {
        // Left button closes the activity, the right button reloads, and the share icon opens the
        // share popup from the content the page injected. The click is reported to analytics after
        // each case.
        switch (view.getId()) {
            case R.id.title_left:
                finish();
                break;
            case R.id.title_right:
                reloadPage();
                break;
            case R.id.title_right_iv:
                if(EmptyUtils.isNotEmpty(shareContent)){
                    ShareHelper shareHelper;
                    // With a shareImg the helper gets type 8 and that image. Otherwise it gets
                    // type 9 with imgUrl, plus the content link as base URL. The four share
                    // methods below choose the type the same way.
                    if(EmptyUtils.isNotEmpty(shareContent.shareImg))
                        shareHelper = new ShareHelper(this,8,shareContent.shareImg,shareContent.title, -1L,shareContent.desc,"","");
                    else{
                        shareHelper = new ShareHelper(this,9, shareContent.imgUrl, shareContent.title, -1L, shareContent.desc,"", "");
                        shareHelper.setBaseUrl(shareContent.link);
                    }
                    shareHelper.showSharePopup();
                }
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    /**
     * Reuses an existing receiver and routes all three actions to onReceive through this activity
     * as callback.
     */
    private void registerShareReceiver() {
        if (shareReceiver == null) {
            shareReceiver = new SupportBroadcastReceiver();
        }
        shareReceiver.setCallback(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welrovex.danke.changeuser");
        intentFilter.addAction("com.welrovex.danke.sharesuccess");
        intentFilter.addAction("com.welrovex.danke.refreshbought");
        registerReceiver(shareReceiver, intentFilter);
    }

    private void unregisterShareReceiver() {
        if (shareReceiver != null) {
            unregisterReceiver(shareReceiver);
        }
    }

    private void reloadPage(){
        // isCreated comes from BaseActivity; a reload is skipped until creation has finished or
        // when the web view is missing.
        if (isCreated && EmptyUtils.isNotEmpty(webView)) {
            webView.reload();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before creation has finished, or a null intent, are ignored.
        // Actions are compared without regard to case.
        if (EmptyUtils.isEmpty(intent) || !isCreated) {
            return;
        }
        String action = intent.getAction();
        if ("com.welrovex.danke.changeuser".equalsIgnoreCase(action)) {
            reloadPage();
        } else if ("com.welrovex.danke.sharesuccess".equalsIgnoreCase(action)) {
            // The page's callback runs only when ShareHelper.shareType equals 9, the type this
            // class passes for shares without shareImg.
            if (EmptyUtils.isNotEmpty(jsCallback) && ShareHelper.shareType == 9) {
                jsCallback.apply();
            }
        } else if ("com.welrovex.danke.refreshbought".equalsIgnoreCase(action)) {
            reloadPage();
        }
    }

    @Override
    public void shareWXToFriend(String message, JBCallback callback) {
        this.jsCallback = callback;
        ShareContentObj contentObj = JSONHelper.parseObject(message, ShareContentObj.class);
        if(EmptyUtils.isNotEmpty(contentObj)) {
            ShareHelper shareHelper;
            if(EmptyUtils.isNotEmpty(contentObj.shareImg))
                shareHelper = new ShareHelper(this,8,contentObj.shareImg,contentObj.title, -1L,contentObj.desc,"","");
            else{
                shareHelper = new ShareHelper(this,9, contentObj.imgUrl, contentObj.title, -1L, contentObj.desc,"", "");
                shareHelper.setBaseUrl(contentObj.link);
            }
            shareHelper.shareToChannel(0);
        }
    }

    @Override
    public void shareWXToTimeLine(String message, JBCallback callback) {
        this.jsCallback = callback;
        ShareContentObj contentObj = JSONHelper.parseObject(message, ShareContentObj.class);
        if(EmptyUtils.isNotEmpty(contentObj)) {
            ShareHelper shareHelper;
            if(EmptyUtils.isNotEmpty(contentObj.shareImg))
                shareHelper = new ShareHelper(this,8,contentObj.shareImg,contentObj.title, -1L,contentObj.desc,"","");
            else{
                shareHelper = new ShareHelper(this,9, contentObj.imgUrl, contentObj.title, -1L, contentObj.desc,"", "");
                shareHelper.setBaseUrl(contentObj.link);
            }
            shareHelper.shareToChannel(1);
        }
    }

    @Override
    public void shareToPlatform(String platform, String message, JBCallback callback) {
        this.jsCallback = callback;
        ShareContentObj contentObj = JSONHelper.parseObject(message, ShareContentObj.class);
        if(EmptyUtils.isNotEmpty(contentObj)) {
            ShareHelper shareHelper;
            if(EmptyUtils.isNotEmpty(contentObj.shareImg))
                shareHelper = new ShareHelper(this,8,contentObj.shareImg,contentObj.title, -1L,contentObj.desc,"","");
            else{
                shareHelper = new ShareHelper(this,9, contentObj.imgUrl, contentObj.title, -1L, contentObj.desc,"", "");
                shareHelper.setBaseUrl(contentObj.link);
            }
            if ("QQ".equalsIgnoreCase(platform)) {
                shareHelper.shareToChannel(10001);
            } else if ("WEIBO".equalsIgnoreCase(platform)) {
                shareHelper.shareToChannel(10002);
            }
        }
    }

    @Override
    public void openSharePage(String message, JBCallback callback) {
        this.jsCallback = callback;
        ShareContentObj contentObj = JSONHelper.parseObject(message, ShareContentObj.class);
        if(EmptyUtils.isNotEmpty(contentObj)) {
            ShareHelper shareHelper;
            if(EmptyUtils.isNotEmpty(contentObj.shareImg))
                shareHelper = new ShareHelper(this,8,contentObj.shareImg,contentObj.title, -1L,contentObj.desc,"","");
            else{
                shareHelper = new ShareHelper(this,9, contentObj.imgUrl, contentObj.title, -1L, contentObj.desc,"", "");
                shareHelper.setBaseUrl(contentObj.link);
            }
            shareHelper.showSharePopup();
        }
    }

    @Override
    public void injectShareContent(String message) {
        shareContent = JSONHelper.parseObject(message,ShareContentObj.class);
        if(EmptyUtils.isNotEmpty(shareContent)){
            titleRightIvButton.setVisibility(View.VISIBLE);
            titleRightButton.setVisibility(View.GONE);
            titleRightIvButton.setOnClickListener(this);
        }else{
            titleRightIvButton.setVisibility(View.GONE);
            titleRightButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void injectShareInvite(String title, String content, String window, String url, String banner) {

    }

    @Override
    public void openOrderPage(String orderStr) {
        try {
            JSONObject jsonObject = new JSONObject(orderStr);
            itemType = jsonObject.optString("itemType");
            itemId = jsonObject.optLong("itemId", -1L);
            orderId = jsonObject.optLong("orderId", -1L);
            groupon = jsonObject.optBoolean("groupon", false);
            if (orderId > 0) {
                fetchOrderById();
                return;
            }
            if (itemId > 0) {
                fetchOrderByItem();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void fetchOrderById() {
        // Shows a cancelable loading popup; handleMessage dismisses it for both success and
        // failure.
        commonPopUp.showLoadingCancelable(true);
        OrdersUnionByOrderIdData data = new OrdersUnionByOrderIdData();
        data.orderId = orderId;
        addRequest(RequestApi.getInstance().getOrdersUnionById(data, new BaseRequest.BaseResponseListener<OrdersUnionData.OrdersUnionResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int responseCode, String responseMessage, BaseResponse<OrdersUnionData.OrdersUnionResponse> baseResponse) {
                // A non-zero code or missing data posts FAILED with the server message. Otherwise
                // the response is stored before SUCCEED is sent, so handleMessage can read it.
                if (responseCode != 0 || baseResponse.data == null) {
                    Message msg = handler.obtainMessage();
                    msg.obj = responseMessage;
                    msg.what = ACTION_ORDER_UNION_FAILED;
                    handler.sendMessage(msg);
                    return;
                }
                orderResponse = baseResponse.data;
                handler.sendEmptyMessage(ACTION_ORDER_UNION_SUCCEED);
            }
        }));
    }

    private void fetchOrderByItem() {
        commonPopUp.showLoadingCancelable(true);
        OrdersUnionData data = new OrdersUnionData();
        try {
            // The body carries itemId and itemType, and "groupon": 0 only when groupon is true;
            // otherwise that key is left out.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("itemId", itemId);
            jsonObject.put("itemType", itemType);
            if (groupon) {
                jsonObject.put("groupon", 0);
            }
            data.jsonObject = jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        addJsonRequest(RequestApi.getInstance().unionOrder(data, new BaseRequest.BaseResponseListener<OrdersUnionData.OrdersUnionResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int responseCode, String responseMessage, BaseResponse<OrdersUnionData.OrdersUnionResponse> baseResponse) {
                // Same result handling as fetchOrderById: FAILED with the message on error or
                // missing data, otherwise store the response and post SUCCEED.
                if (responseCode != 0 || baseResponse.data == null) {
                    Message msg = handler.obtainMessage();
                    msg.obj = responseMessage;
                    msg.what = ACTION_ORDER_UNION_FAILED;
                    handler.sendMessage(msg);
                    return;
                }
                orderResponse = baseResponse.data;
                handler.sendEmptyMessage(ACTION_ORDER_UNION_SUCCEED);
            }
        }));
    }

    @Override
    public int[] getMinMargins() {
        int payDialogMarginBottom = CommonUtils.dpToPx(60.0F);
        return new int[]{0, payDialogMarginBottom};
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case ACTION_ORDER_UNION_SUCCEED:
                // A free order is completed here without payment. The trade number is itemType,
                // "_" and itemId, so type A with id 42 gives "A_42". PayManager is then told of
                // the purchase and it is tracked.
                if (orderResponse.isFree) {
                    PayManager.getInstance().setOutTradeNo(orderResponse.itemType + "_" + orderResponse.itemId);
                    PayManager.getInstance().notifyBought();
                    CommonUtils.trackPurchase(orderResponse.itemType, orderResponse.title);
                } else {
                    // A paid order opens PayActivity with the whole response plus its type,
                    // amount, id and title, an empty teacher name and the groupon flag.
                    Intent intent = new Intent(this, PayActivity.class);
                    intent.putExtra("order", orderResponse);
                    intent.putExtra("itemType", orderResponse.itemType);
                    intent.putExtra("itemPrice", orderResponse.amount);
                    intent.putExtra("itemId", orderResponse.itemId);
                    intent.putExtra("title", orderResponse.title);
                    intent.putExtra("teacherName", "");
                    intent.putExtra("groupon", groupon);
                    startActivity(intent);
                }
                commonPopUp.dismiss();
                break;
            case ACTION_ORDER_UNION_FAILED:
                commonPopUp.dismiss();
                break;
            default:
                break;
        }
    }

}
