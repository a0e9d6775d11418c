/*
 * Shows one home tab as a web page and links that page to native actions. The tab's list bean
 * comes from the fragment arguments. onViewCreated builds the WebView, sets login cookies, loads
 * the tab URL and registers a broadcast receiver, and it does nothing when the bean or its URL is
 * empty. The page reaches native code in two ways: through JsBridge prompts, and through
 * MainActivity's bridge listener, which forwards share and order calls here. Order calls run a
 * network request whose listener stores orderResponse and posts message 103 or 104; handleMessage
 * then either records a free purchase or opens PayActivity. Broadcasts about a changed user, a
 * successful share or a purchase either reload the page or answer the saved JS callback.
 */
package com.welrovex.danke.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.MainActivity;
import com.welrovex.danke.activity.PayActivity;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.base.BaseLoadListFragment;
import com.welrovex.danke.bean.ShareContentObj;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.global.ShareHelper;
import com.welrovex.danke.global.WebSaveDialog;
import com.welrovex.danke.jsbridge.JsBridge;
import com.welrovex.danke.jsbridge.module.JBCallback;
import com.welrovex.danke.manager.PayManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetIndexTabV3;
import com.welrovex.danke.net.data.OrdersUnionByOrderIdData;
import com.welrovex.danke.net.data.OrdersUnionData;
import com.welrovex.danke.receiver.SupportBroadcastReceiver;
import com.welrovex.danke.widget.CustomWebview;
import com.welrovex.danke.widget.refreshHeader.JdxkRefreshHeader;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.JSONHelper;
import com.scwang.smartrefresh.layout.impl.ScrollBoundaryDeciderAdapter;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeWebFragment extends BaseLoadListFragment implements MainActivity.MainBridgeListener, SupportBroadcastReceiver.ReceiverCallback {
    /**
     * Tab read from the "listBean" argument. It stays null when there are no arguments, and
     * onViewCreated then skips every setup step.
     */
    private GetIndexTabV3.IndexTabV3Data.ListBean tabItem;
    private CustomWebview webView;
    private ProgressBar progressBar;
    private JsBridge jsBridge;
    private SupportBroadcastReceiver receiver;
    /**
     * Callback from the most recent share request. Each share method overwrites it, so a
     * share-success broadcast answers only the latest caller.
     */
    private JBCallback jsCallback;
    private ShareContentObj shareContent;
    /**
     * Result of the last order lookup. The network listener writes it before posting 103, and
     * handleMessage reads it for that message.
     */
    private OrdersUnionData.OrdersUnionResponse orderResponse;
    private String itemType;
    /**
     * Order parameters parsed in openOrder. itemId and orderId default to -1, so a missing key
     * fails the > 0 checks there.
     */
    private long itemId, orderId;
    private boolean groupon = false;

    /**
     * True between trackPageStart and trackPageEnd. consumeBackPress walks the web history only
     * while this is set.
     */
    private boolean resumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The tab is read only when arguments exist and hold at least one entry. Otherwise tabItem
        // stays null and onViewCreated returns early.
        if (EmptyUtils.isNotEmpty(bundle) && !bundle.isEmpty()) {
            tabItem = (GetIndexTabV3.IndexTabV3Data.ListBean) bundle.getSerializable("listBean");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // rootView is inherited from the base class. No parent is passed, so the layout root's
        // params are not resolved against the container.
        rootView = View.inflate(activity, R.layout.fragment_homeweb, null);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a tab URL the fragment stays an empty shell. The WebView is not set up, and
        // neither the receiver nor the bridge listener is registered.
        if (EmptyUtils.isEmpty(tabItem) || EmptyUtils.isEmpty(tabItem.url)) {
            return;
        }
        webView = (CustomWebview) view.findViewById(R.id.browserview);
        progressBar = (ProgressBar) view.findViewById(R.id.ab_progressbar);
        // initWebView needs both tabItem.url and the webView view found above. initListView comes
        // from the base class.
        initWebView();
        registerReceivers();
        initListView();

        // Pull-to-refresh is allowed only when CustomWebview's tracked scroll offset is at the
        // top. A downward drag inside a scrolled page therefore scrolls the content instead of
        // refreshing.
        refreshLayout.setScrollBoundaryDecider(new ScrollBoundaryDeciderAdapter() {
            @Override
            public boolean canRefresh(View content) {
                return webView.getmCurrentScrollY() <= 0;
            }
        });
        ((MainActivity) activity).addMainBrigeListener(this);
    }


    /**
     * Installs the chrome and view clients and the long-press handler, then sets the login cookies
     * for the tab URL. loadUrl runs last, so the first request already carries accesstoken and
     * accessuid.
     */
    private void initWebView() {
        jsBridge = JsBridge.loadModule();
        CommonUtils.initWebSettings(webView);
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                // The bridge script is injected again on every received title. Pages reached by
                // in-page navigation therefore also get the bridge.
                jsBridge.injectJs(webView);
            }

            @Override
            public void onProgressChanged(WebView webView, int progress) {
                super.onProgressChanged(webView, progress);
                // At 100 the bar hides. Below that it is made visible if it was hidden and set to
                // the value, e.g. progress 40 shows the bar at 40.
                if (progress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(progress);
                }
            }

            @Override
            public boolean onJsPrompt(WebView webView, String s, String s1, String s2, final JsPromptResult result) {
                LogUtils.log("onJsPrompt===" + s1 + "====" + EmptyUtils.isEmpty(result));
                // JsBridge consumes prompts that carry a bridge call and answers them through
                // result; returning true suppresses the default prompt dialog. Any other prompt
                // falls through to normal handling.
                if (jsBridge.callJsPrompt(s1,result)) {
                    return true;
                }
                return super.onJsPrompt(webView, s, s1, s2, result);
            }
        });
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Both overloads delegate to handleUrl, so the old and the API 21+ callbacks treat
                // tel: and custom schemes alike. Returning true keeps the WebView from loading a
                // URL that handleUrl already gave to another app.
                if (handleUrl(webView, Uri.parse(url))) {
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(webView, url);
                }
            }

            @RequiresApi(api = 21)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (handleUrl(view, request.getUrl())) {
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }



            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView,s,bitmap);
                // The refresh ends when the reloaded page starts, not when it finishes, so the
                // spinner stops as soon as loading begins.
                if (EmptyUtils.isNotEmpty(refreshLayout)) {
                    // For JdxkRefreshHeader the delay is whatever remains of one second since the
                    // inherited lastRefreshTime. A page starting 300 ms after the pull waits 700
                    // ms. One starting after 1200 ms gets max(-200, 0) = 0 and finishes at once.
                    if (refreshLayout.getRefreshHeader() instanceof JdxkRefreshHeader) {
                        //保证刷新头最少显示1s
                        refreshLayout.finishRefresh((int) Math.max(1000 - (System.currentTimeMillis() - lastRefreshTime), 0));
                    } else {
                        refreshLayout.finishRefresh();
                    }
                }
            }

            @Override
            public void onPageFinished(WebView webView, String s) {

            }

        });
        this.webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only image hits are handled. Returning false for any other hit type leaves the
                // long press to the default handling.
                WebView.HitTestResult result = webView.getHitTestResult();
                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    String url = result.getExtra();
                    // A data URI image is saved from its inline payload. For
                    // data:image/png;base64,AAAA the part after the comma goes to the dialog,
                    // which gets no URL. Any other image URL is passed to the dialog as its
                    // source.
                    if (url.contains("base64")) {
                        WebSaveDialog dialog = new WebSaveDialog((BaseActivity) activity, null);
                        String base64Data = url.split(",")[1];
                        dialog.setBase64Data(base64Data);
                        dialog.show();
                    } else {
                        WebSaveDialog dialog = new WebSaveDialog((BaseActivity) activity, url);
                        dialog.show();
                    }
                    return true;
                }
                return false;
            }
        });
        //设置cookies
        CookieManager.getInstance().setCookie(tabItem.url, "accesstoken=" + SharedPrefsStore.getInstance().getString("last_login", "token", ""));
        CookieManager.getInstance().setCookie(tabItem.url, "accessuid=" + SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L));
        webView.loadUrl(tabItem.url);
        SensorsDataAutoTrackHelper.loadUrl2(webView, tabItem.url);
    }

    /**
     * Returns true when the URL has been handed to another app, so the WebView must not load it.
     * tel: links open the dialer with ACTION_DIAL, which leaves the call to the user. Any other
     * non-http scheme opens with ACTION_VIEW only if some activity resolves the intent; otherwise
     * false lets the WebView try the URL. https also starts with http, so both web schemes stay in
     * the WebView.
     */
    private boolean handleUrl(WebView webView, Uri uri) {
        if (EmptyUtils.isEmpty(uri)) {
            return false;
        }
        if (uri.toString().startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        //处理自定义scheme
        if (!uri.toString().startsWith("http")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            if (CommonUtils.isIntentResolvable(intent)) {
                startActivity(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Paired with trackPageEnd: resumed and the WebView's pause state follow these two calls.
     * webView is null when the tab had no URL, hence the check.
     */
    @Override
    public void trackPageStart() {
        super.trackPageStart();
        resumed = true;
        if (EmptyUtils.isNotEmpty(webView)) {
            webView.onResume();
        }
    }

    @Override
    public void trackPageEnd() {
        super.trackPageEnd();
        resumed = false;
        if (EmptyUtils.isNotEmpty(webView)) {
            webView.onPause();
        }
    }

    /**
     * The receiver is created once and reused, and this same instance is what unregisterReceivers
     * removes in onDestroy. onReceive dispatches on the three actions.
     */
    private void registerReceivers() {
        if (receiver == null)
            receiver = new SupportBroadcastReceiver();
        receiver.setCallback(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrovex.danke.changeuser");
        filter.addAction("com.welrovex.danke.sharesuccess");
        filter.addAction("com.welrovex.danke.refreshbought");
        activity.registerReceiver(receiver, filter);
    }

    /**
     * receiver is still null if onViewCreated returned early, and then nothing is unregistered.
     */
    private void unregisterReceivers() {
        if (receiver != null)
            activity.unregisterReceiver(receiver);
    }

    /**
     * A reload is skipped until the inherited isReady flag is set, and also when no WebView was
     * created.
     */
    private void reloadPage() {
        if (isReady && EmptyUtils.isNotEmpty(webView)) {
            webView.reload();
        }
    }

    /**
     * A pull-to-refresh reloads the page, and onPageStarted then ends the refresh animation.
     */
    @Override
    protected void refreshData() {
        super.refreshData();
        reloadPage();
    }

    /**
     * Teardown order: stop bridge calls from MainActivity, clear the keep-screen-on flag,
     * unregister the receiver, close any open save dialog, and clean and release the JS bridge.
     * The WebView is destroyed last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity) activity).removeMainBrigeListener(this);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unregisterReceivers();
        WebSaveDialog.dismiss();
        if (EmptyUtils.isNotEmpty(jsBridge)) {
            jsBridge.clean();
            //取消注册js bridge方法协议
            jsBridge.release();
        }
        CommonUtils.destroyWebView(webView);
    }

    @Override
    public boolean consumeBackPress() {
        // Back first walks the web history, but only while the page is showing and has history.
        // Returning false lets the activity handle back itself.
        if (webView.canGoBack() && resumed) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * The page calls this through MainActivity's bridge. The content is parsed as ShareContentObj.
     * With a shareImg the helper gets type 8 and that image; otherwise it gets type 9, imgUrl, and
     * the link as base URL. This method shares to channel 0 and the timeline variant to channel 1.
     * The callback is saved even when parsing yields nothing.
     */
    @Override
    public void shareWXToFriend2(String content, JBCallback callback) {
        jsCallback = callback;
        ShareContentObj shareContentObj = JSONHelper.parseObject(content, ShareContentObj.class);
        if (EmptyUtils.isNotEmpty(shareContentObj)) {
            ShareHelper shareHelper = null;
            if (EmptyUtils.isNotEmpty(shareContentObj.shareImg)) {
                shareHelper = new ShareHelper((BaseActivity) activity, 8, shareContentObj.shareImg, shareContentObj.title, -1L, shareContentObj.desc, "", "");
            } else {
                shareHelper = new ShareHelper((BaseActivity) activity, 9, shareContentObj.imgUrl, shareContentObj.title, -1L, shareContentObj.desc, "", "");
                shareHelper.setBaseUrl(shareContentObj.link);
            }

            shareHelper.shareToChannel(0);
        }
    }

    @Override
    public void shareWXToTimeLine2(String content, JBCallback callback) {
        jsCallback = callback;
        ShareContentObj shareContentObj = JSONHelper.parseObject(content, ShareContentObj.class);
        if (EmptyUtils.isNotEmpty(shareContentObj)) {
            ShareHelper shareHelper = null;
            if (EmptyUtils.isNotEmpty(shareContentObj.shareImg)) {
                shareHelper = new ShareHelper((BaseActivity) activity, 8, shareContentObj.shareImg, shareContentObj.title, -1L, shareContentObj.desc, "", "");
            } else {
                shareHelper = new ShareHelper((BaseActivity) activity, 9, shareContentObj.imgUrl, shareContentObj.title, -1L, shareContentObj.desc, "", "");
                shareHelper.setBaseUrl(shareContentObj.link);
            }

            shareHelper.shareToChannel(1);
        }
    }

    @Override
    public void shareToPlatform2(String channel, String content, JBCallback callback) {
        jsCallback = callback;
        ShareContentObj shareContentObj = JSONHelper.parseObject(content, ShareContentObj.class);
        if (EmptyUtils.isNotEmpty(shareContentObj)) {
            ShareHelper shareHelper = null;
            if (EmptyUtils.isNotEmpty(shareContentObj.shareImg)) {
                shareHelper = new ShareHelper((BaseActivity) activity, 8, shareContentObj.shareImg, shareContentObj.title, -1L, shareContentObj.desc, "", "");
            } else {
                shareHelper = new ShareHelper((BaseActivity) activity, 9, shareContentObj.imgUrl, shareContentObj.title, -1L, shareContentObj.desc, "", "");
                shareHelper.setBaseUrl(shareContentObj.link);
            }
            // Channels match case-insensitively. Any channel other than QQ or WEIBO builds the
            // helper but shares nothing.
            if ("QQ".equalsIgnoreCase(channel)) {
                shareHelper.shareToChannel(10001);
            } else if ("WEIBO".equalsIgnoreCase(channel)) {
                shareHelper.shareToChannel(10002);
            }
        }
    }

    @Override
    public void openShare(String content, JBCallback callback) {
        jsCallback = callback;
        ShareContentObj shareContentObj = JSONHelper.parseObject(content, ShareContentObj.class);
        if (EmptyUtils.isNotEmpty(shareContentObj)) {
            ShareHelper shareHelper = null;
            if (EmptyUtils.isNotEmpty(shareContentObj.shareImg)) {
                shareHelper = new ShareHelper((BaseActivity) activity, 8, shareContentObj.shareImg, shareContentObj.title, -1L, shareContentObj.desc, "", "");
            } else {
                shareHelper = new ShareHelper((BaseActivity) activity, 9, shareContentObj.imgUrl, shareContentObj.title, -1L, shareContentObj.desc, "", "");
                shareHelper.setBaseUrl(shareContentObj.link);
            }

            shareHelper.showSharePopup();
        }
    }

    @Override
    public void injectShareInvite2(String desc, String invitationCode, String title, String shortUrl, String longUrl) {

    }

    @Override
    public void injectShareContent2(String content) {
        // Each call overwrites the stored content with the new parse result.
        shareContent = JSONHelper.parseObject(content, ShareContentObj.class);
    }

    @Override
    public void openOrder(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            itemType = jsonObject.optString("itemType");
            itemId = jsonObject.optLong("itemId", -1L);
            orderId = jsonObject.optLong("orderId", -1L);
            groupon = jsonObject.optBoolean("groupon", false);
            if (orderId > 0) {
                fetchOrderById();
            } else if (itemId > 0) {
                fetchOrderByItem();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a cancelable loading popup and requests the order by orderId. On success the listener
     * stores orderResponse and posts 103; otherwise it posts 104 with errorDesc as obj.
     * handleMessage dismisses the popup in both cases.
     */
    private void fetchOrderById() {
        commonPopUp.showLoadingCancelable(true);
        OrdersUnionByOrderIdData unionByOrderIdData = new OrdersUnionByOrderIdData();
        unionByOrderIdData.orderId = orderId;
        addRequest(RequestApi.getInstance().getOrdersUnionById(unionByOrderIdData, new BaseRequest.BaseResponseListener<OrdersUnionData.OrdersUnionResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, final int errorCode, String errorDesc, BaseResponse<OrdersUnionData.OrdersUnionResponse> response) {
                // The listener only stores the result and posts to handler, leaving the popup and
                // activity work to handleMessage.
                if (errorCode == 0 && response.data != null) {
                    orderResponse = response.data;
                    handler.sendEmptyMessage(103);
                } else {
                    Message message = handler.obtainMessage();
                    message.obj = errorDesc;
                    message.what = 104;
                    handler.sendMessage(message);
                }
            }
        }));
    }

    /**
     * Sends a JSON body of itemId and itemType, plus a groupon key set to 0 when groupon is true,
     * through addJsonRequest. The result is reported with the same 103 and 104 messages as
     * fetchOrderById.
     */
    private void fetchOrderByItem() {
        commonPopUp.showLoadingCancelable(true);
        OrdersUnionData data = new OrdersUnionData();
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("itemId", itemId);
            object.put("itemType", itemType);
            if (groupon) {
                object.put("groupon", 0);
            }
            data.jsonObject = object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        addJsonRequest(RequestApi.getInstance().unionOrder(data, new BaseRequest.BaseResponseListener<OrdersUnionData.OrdersUnionResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, final int errorCode, String errorDesc, BaseResponse<OrdersUnionData.OrdersUnionResponse> response) {
                if (errorCode == 0 && response.data != null) {
                    orderResponse = response.data;
                    handler.sendEmptyMessage(103);
                } else {
                    Message message = handler.obtainMessage();
                    message.obj = errorDesc;
                    message.what = 104;
                    handler.sendMessage(message);
                }
            }
        }));
    }

    /**
     * Message 103 means orderResponse has just been set. For a free order, PayManager gets the out
     * trade number itemType_itemId (e.g. course_42 for type course and id 42) and is told the item
     * was bought, and the purchase is tracked. A paid order opens PayActivity with the order and
     * its fields. Message 104 only closes the loading popup.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 103:
                if (orderResponse.isFree) {
                    PayManager.getInstance().setOutTradeNo(orderResponse.itemType + "_" + orderResponse.itemId);
                    PayManager.getInstance().notifyBought();
                    CommonUtils.trackPurchase(orderResponse.itemType, orderResponse.title);

                } else {
                    Intent intent = new Intent(activity, PayActivity.class);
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
            case 104:
                commonPopUp.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts are ignored until isReady is set. Actions are compared case-insensitively.
        if (EmptyUtils.isEmpty(intent) || !isReady) {
            return;
        }
        String action = intent.getAction();
        if ("com.welrovex.danke.changeuser".equalsIgnoreCase(action)) {
            reloadPage();
        } else if ("com.welrovex.danke.sharesuccess".equalsIgnoreCase(action)) {
            // The saved JS callback is applied only when the static ShareHelper.shareType is 9,
            // the type the share methods pass when there is no shareImg.
            if (EmptyUtils.isNotEmpty(jsCallback) && ShareHelper.shareType == 9) {
                jsCallback.apply();
            }
        } else if ("com.welrovex.danke.refreshbought".equalsIgnoreCase(action)) {
            reloadPage();
        }
    }
}
