/*
 * Shows a full-screen payment information dialog: a price row, a commit button and an embedded web
 * page loaded from UserSessionManager.cachedRegion plus a page id. The page talks to native code
 * through a JsBridge that reads JavaScript prompt() calls. Pay data and the commit state arrive
 * later through the static refresh(), which forwards to the most recently built instance. Tapping
 * commit hands that data to the PayCallback. Every way of closing the dialog runs release(), which
 * drops the instance, callback and activity and destroys the bridge and web view.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.jsbridge.JsBridge;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.widget.CustomWebview;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONObject;

public class PayInfoDialog {
    /**
     * Set by the constructor, so it always points at the last dialog built; release() clears it
     * only if it still points at the releasing dialog.
     */
    public static PayInfoDialog instance;

    private static AlertDialog dialog;

    private Activity activity;
    private final int pageId;
    private final int price;
    private ImageView backButton;
    private ProgressBar progressBar;
    private CustomWebview webView;
    private TextView priceText;
    private TextView unitText;
    private TextView commitButton;

    private JsBridge jsBridge;
    private PayCallback callback;
    private JSONObject payData;

    /**
     * Starts false, so the commit button does nothing until setPayData() enables it.
     */
    private boolean canCommit=false;

    public PayInfoDialog(Activity activity, int pageId, int price, PayCallback callback) {
        this.activity = activity;
        this.pageId=pageId;
        this.price=price;
        this.callback =callback;

        instance =this;
    }

    /**
     * A call with no live dialog is silently dropped, so data that arrives after release() is
     * lost, not queued.
     */
    public static void refresh(JSONObject payData, boolean canCommit){
        if(instance!=null){
            instance.setPayData(payData, canCommit);
        }
    }

    /**
     * Must run after show(), because commitButton is only bound there. The stored payData is what
     * onConfirm later receives. A false flag greys the button and makes it unclickable.
     */
    public void setPayData(JSONObject payData, boolean canCommit) {
        this.payData = payData;
        this.canCommit=canCommit;

        if(canCommit){
            commitButton.setBackgroundResource(R.drawable.common_blue_selector);
            commitButton.setClickable(true);
        }
        else {
            commitButton.setBackgroundResource(R.drawable.common_dark_gray_selector);
            commitButton.setClickable(false);
        }
    }

    public void show(){
        dismissDialog();

        View view  = LayoutInflater.from(activity).inflate(R.layout.dialog_pay_information,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.full_screen_dialog);

        dialog = builder.create();

        // Runs for every dismissal, whether from the back button, dismissDialog() or the commit
        // path, so resources are freed on each route.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                release();
            }
        });

        dialog.show();

        webView=(CustomWebview)view.findViewById(R.id.browserview);
        backButton=(ImageView)view.findViewById(R.id.title_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        progressBar=(ProgressBar)view.findViewById(R.id.ab_progressbar);
        priceText=(TextView) view.findViewById(R.id.api_tv_price);
        unitText=(TextView) view.findViewById(R.id.api_tv_unit);
        commitButton=(TextView)view.findViewById(R.id.api_tv_commit);

        // A zero or negative price shows a fixed label in place of an amount and hides the unit
        // text. A positive price is formatted by CommonUtils.formatCentsToYuan.
        if(price<=0){
            priceText.setText("免费");
            unitText.setVisibility(View.INVISIBLE);
        }else{
            priceText.setText(CommonUtils.formatCentsToYuan(price));
            unitText.setVisibility(View.VISIBLE);
        }

        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Checks canCommit again, so a click that slips through while disabled does
                // nothing. The callback runs before dismissDialog() because the dismissal triggers
                // release(), which nulls the callback.
                if(callback!=null && canCommit){
                    callback.onConfirm(payData);
                    dismissDialog();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // Set after show() because AlertDialog builds its own layout on first show, which would
        // replace an earlier view.
        dialog.setContentView(view);

        setupWebView();

        Window window=dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0,0,0,0);
        // Clearing these flags lets the window take focus and raise the soft keyboard for inputs
        // inside the web page. With ADJUST_RESIZE below, the dialog shrinks so those inputs stay
        // visible.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        window.setWindowAnimations(R.style.dialogAlpha);
        final WindowManager.LayoutParams attr = window.getAttributes();
        attr.width =WindowManager.LayoutParams.MATCH_PARENT;
        attr.height =WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(attr);
        window.setBackgroundDrawable(new ColorDrawable(0));

    }

    private void setupWebView(){
        // A fresh bridge module per dialog; release() frees it when the dialog closes.
        jsBridge=JsBridge.loadModule();
        CommonUtils.initWebSettings(webView);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Injected on every received title, so each page the web view loads gets the
                // bridge script again.
                jsBridge.injectJs(view);
            }

            @Override
            public void onProgressChanged(WebView webView, int i) {
                super.onProgressChanged(webView, i);
                // Progress runs 0 to 100: at 100 the bar is hidden, and below that it is shown
                // again if needed and updated.
                if (i >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if(progressBar.getVisibility()!=View.VISIBLE){
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(i);
                }
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                LogUtils.log("onJsPrompt===" + message+"===="+ EmptyUtils.isEmpty(result));
                // The bridge claims prompts it recognises and returning true consumes them; any
                // other prompt falls through to the default handling.
                if(jsBridge.callJsPrompt(message,result)){
                    return true;
                }
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

        });

        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return super.shouldOverrideUrlLoading(v, url);
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(v, request);
            }

            @Override
            public void onPageStarted(WebView v, String url, Bitmap icon) {
                super.onPageStarted(v, url, icon);
            }

            @Override
            public void onPageFinished(WebView v, String url) {

            }
        });
        // Plain string concatenation: the page id is appended directly to the cached region
        // string, for example page id 42 adds "42" to its end.
        String loadUrl=UserSessionManager.cachedRegion+pageId;
        webView.loadUrl(loadUrl);
        // Reports the same URL to the Sensors analytics helper so the load is tracked.
        SensorsDataAutoTrackHelper.loadUrl2(webView, loadUrl);
    }



    public void dismissDialog(){
        if(EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()){
            dialog.dismiss();
        }
        // The dialog field is static even though this method is an instance method, so it clears
        // whichever payment dialog is current.
        dialog =null ;
    }

    /**
     * Called from the dismiss listener; each step checks for null, so it still runs when show()
     * never set up the bridge or web view.
     */
    public void release(){
        activity=null;
        if(instance==this){
            instance=null;
        }
        callback =null;
        if(jsBridge!=null){
            jsBridge.release();
        }

        if(webView!=null){
            webView.destroy();
        }
    }

    public interface PayCallback{
        void onConfirm(JSONObject payData);
    }
}
