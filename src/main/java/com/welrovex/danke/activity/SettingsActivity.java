/*
 * Shows the account settings screen: phone and WeChat binding rows, change password, version,
 * cache wipe, agreement links and logout. onCreate inflates the layout, initViews wires the rows
 * and fills the version and cache text, and updateLoginState then shows or hides the account rows
 * from the session and the last_login preferences. Taps go through onClick, which starts other
 * screens, sends the WeChat auth request or opens one of two lazily built confirm dialogs. The
 * static setBindWechat methods report a WeChat result back through the instance field and close
 * the loading popup that requestWechatAuth opened.
 */
package com.welrovex.danke.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout phoneLayout;
    private TextView phoneText;
    private ImageView phoneImage;

    private RelativeLayout wechatLayout;
    private TextView wechatText;
    private ImageView wechatImage;

    private RelativeLayout changePassLayout;


    private RelativeLayout versionLayout;

    private TextView newVersionText;
    private TextView currentVersionText;
    private TextView logoutText;
    private RelativeLayout wipeCacheLayout;
    private TextView cacheSizeText;

    /**
     * Each dialog is built on its first tap by showLogoutDialog or showClearCacheDialog, then
     * reused with show() on later taps, so its button listeners are wired only once.
     */
    private AlertDialog logoutDialog;
    private AlertDialog wipeCacheDialog;
    /**
     * Both dialogs share this field; whichever builder ran last points it at its own message view.
     */
    private TextView messageText;

    private IWXAPI wxApi;

    /**
     * Set in onStart and cleared in onDestroy, so the static bind callbacks reach the live screen.
     * They do nothing before the first onStart or after the screen is destroyed.
     */
    private static SettingsActivity instance;

    /**
     * Sets the same bound state that updateWechatState shows, without reading preferences
     * again. This keeps the row unclickable so a second bind is not started.
     */
    public static void setBindWechatSuccess(){
        if(instance!=null){
            instance.commonPopUp.dismiss();
            instance.wechatText.setText("已绑定");
            instance.wechatImage.setVisibility(View.GONE);
            instance.wechatLayout.setClickable(false);
        }
    }

    /**
     * Failure and cancel leave the row as it was and only call commonPopUp.dismiss(), as success does.
     */
    public static void setBindWechatFailed(){
        if(instance!=null){
            instance.commonPopUp.dismiss();
        }
    }

    public static void setBindWechatCancel(){
        if(instance!=null){
            instance.commonPopUp.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before updateLoginState. The second reads the view
        // fields the first assigns, and would hit null fields if the order were swapped.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initViews();
        updateLoginState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    private void initViews() {
        // The title back button and onBackPressed both set RESULT_OK before finishing, so the
        // caller gets the same result either way.
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText("设置");
        phoneLayout = (RelativeLayout) findViewById(R.id.layout_phone);
        phoneLayout.setOnClickListener(this);
        phoneText = (TextView) findViewById(R.id.text_phone);
        phoneImage = (ImageView) findViewById(R.id.image_phone);

        wechatLayout = (RelativeLayout) findViewById(R.id.layout_wechat);
        wechatLayout.setOnClickListener(this);
        wechatText = (TextView) findViewById(R.id.text_wechat);
        wechatImage = (ImageView) findViewById(R.id.image_wechat);

        changePassLayout = (RelativeLayout) findViewById(R.id.layout_changepass);
        changePassLayout.setOnClickListener(this);

        versionLayout = (RelativeLayout) findViewById(R.id.layout_version);

        newVersionText = (TextView) findViewById(R.id.text_newversion);
        currentVersionText = (TextView) findViewById(R.id.text_currentversion);
        logoutText = (TextView) findViewById(R.id.logout);
        logoutText.setOnClickListener(this);

        wipeCacheLayout = (RelativeLayout) findViewById(R.id.layout_wipecache);
        wipeCacheLayout.setOnClickListener(this);
        cacheSizeText = (TextView) findViewById(R.id.cache_size);
        // The cache size is read once here and refreshed again only after a wipe in
        // showClearCacheDialog.
        cacheSizeText.setText(FileStorage.getCacheSizeText());

        // These three rows each open CommonBrowseActivity on a fixed page. Only the license row
        // passes a non-empty third argument.
        findViewById(R.id.text_user_protocol).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                CommonBrowseActivity.startCommonBrowseActivity(SettingsActivity.this,"https://touch.app.example/egg/agreement/user","");
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        findViewById(R.id.text_private_protocol).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                CommonBrowseActivity.startCommonBrowseActivity(SettingsActivity.this,"https://touch.app.example/egg/agreement/privacy","");
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        findViewById(R.id.layout_license).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                CommonBrowseActivity.startCommonBrowseActivity(SettingsActivity.this,"https://touch.app.example/egg/license","证照中心");
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // Created once here and reused by requestWechatAuth, which registers the app again before
        // each request.
        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID", true);

        // 1.5 stays as the shown version only if the package lookup throws; otherwise the
        // installed versionName replaces it.
        String version = "1.5";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
        }
        currentVersionText.setText(version);

        // Must follow the lookups of newVersionText and versionLayout above, since it uses both.
        updateVersionEntry();


    }

    /**
     * A non-empty wxUnionId under last_login counts as bound, and the row is then made
     * unclickable. A null or empty value shows the unbound text and arrow and leaves the row
     * clickable, so onClick can start requestWechatAuth.
     */
    private void updateWechatState() {//设置微信栏两种状态的显示

        String wxUnionId = SharedPrefsStore.getInstance().getString("last_login", "wxUnionId", "");
        if (wxUnionId != null && wxUnionId.length() >= 1) {
            wechatText.setText("已绑定");
            wechatImage.setVisibility(View.GONE);
            wechatLayout.setClickable(false);
        } else {
            wechatText.setText("未绑定");
            wechatImage.setVisibility(View.VISIBLE);
            wechatLayout.setClickable(true);
        }

    }

    /**
     * Any non-empty stored phone counts as bound. Change password is offered only then, so this
     * call can hide the row updateLoginState just made visible.
     */
    private void updatePhoneState() {
        String phone = SharedPrefsStore.getInstance().getString("last_login", "phone", "");//设置手机栏两种状态的显示
        if (phone != null && phone.length() > 0) {
            phoneText.setText("" + phone);
            phoneImage.setVisibility(View.GONE);
            phoneLayout.setClickable(false);
            changePassLayout.setVisibility(View.VISIBLE);
        } else {
            phoneText.setText("未绑定");
            phoneImage.setVisibility(View.VISIBLE);
            phoneLayout.setClickable(true);
            changePassLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Logged out hides all four account rows and skips both preference reads. Logged in first
     * shows them, then lets updatePhoneState and updateWechatState set the text, arrows and
     * clickability.
     */
    private void updateLoginState() {

        if (UserSessionManager.getInstance().isLoggedIn()) {//如果登录的话，显示在登录态的布局
            phoneLayout.setVisibility(View.VISIBLE);
            changePassLayout.setVisibility(View.VISIBLE);
            wechatLayout.setVisibility(View.VISIBLE);
            logoutText.setVisibility(View.VISIBLE);
            updatePhoneState();
            updateWechatState();
        } else {
            phoneLayout.setVisibility(View.GONE);
            changePassLayout.setVisibility(View.GONE);
            wechatLayout.setVisibility(View.GONE);
            logoutText.setVisibility(View.GONE);
        }
    }


    /**
     * Rows are routed by view id. The version case fires only while updateVersionEntry has set
     * this listener. The phone and WeChat cases fire only while the update methods leave those
     * rows clickable.
     */
    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.logout:
                MobclickAgent.onEvent(SettingsActivity.this,"MyInfo_logout");
                if (logoutDialog == null) {
                    showLogoutDialog();
                } else {
                    logoutDialog.show();
                }
                break;
            case R.id.layout_version:
                UserSessionManager.getInstance().openNewVersionUrl(this);
                break;
            case R.id.layout_changepass:
                MobclickAgent.onEvent(SettingsActivity.this,"MyInfo_password");
                startActivity(new Intent(this, ChangePassActivity.class));
                break;
            case R.id.layout_phone:
                HashMap<String, String> map = new HashMap<>();
                map.put("type", "mobile");
                MobclickAgent.onEvent(SettingsActivity.this,"MyInfo_bind",map);
                // PhoneBindActivity gets mode 1 and request code 0. onActivityResult does not
                // check the request code; it refreshes the phone row whenever the returned intent
                // has bindPhone set to true.
                Intent intent = new Intent(this, PhoneBindActivity.class);
                intent.putExtra("mode", 1);
                startActivityForResult(intent, 0);
                break;
            case R.id.layout_wechat:
                HashMap<String, String> map1 = new HashMap<>();
                map1.put("type", "weixin");
                MobclickAgent.onEvent(SettingsActivity.this,"MyInfo_bind",map1);
                requestWechatAuth();
                break;
            case R.id.layout_wipecache:
                if (wipeCacheDialog == null) {
                    showClearCacheDialog();
                } else {
                    wipeCacheDialog.show();
                }
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Without the WeChat app only a toast appears and no loading popup opens. Otherwise the popup
     * opens before the request is sent and stays up until a setBindWechat callback dismisses it.
     */
    private void requestWechatAuth() {//发送请求code给微信服务器
        if (!wxApi.isWXAppInstalled()) {
            T.showShort(SettingsActivity.this, "请先安装微信应用");
        } else {
            showLoading();
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // WeChat returns state unchanged in its auth response. Here it is bind_ followed by
            // the session id, e.g. session id 42 gives bind_42.
            req.state = "bind_" + UserSessionManager.getInstance().getSessionId();
            wxApi.sendReq(req);
        }

    }

    /**
     * The dialog is shown first, then setContentView swaps in the inflated layout in place of the
     * default AlertDialog content. The window is then sized to the dialog_width dimension.
     */
    private void showLogoutDialog() {
        View promtpView = LayoutInflater.from(this).inflate(R.layout.exercise_promt_dialog, null);
        messageText = (TextView) promtpView.findViewById(R.id.message);
        logoutDialog = new AlertDialog.Builder(this).create();
        logoutDialog.show();

        promtpView.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                logoutDialog.dismiss();
                // Passes the static instance, which is this activity from onStart until onDestroy.
                CommonUtils.logout(instance);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        promtpView.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                logoutDialog.dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        logoutDialog.setContentView(promtpView);
        messageText.setText("确认退出?");
        Window dialogWindow = logoutDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) getResources().getDimension(R.dimen.dialog_width);
        dialogWindow.setAttributes(lp);
        // A color of 0x000000 has zero alpha, so the window background is transparent and only the
        // inflated layout is drawn.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0x000000));
    }

    /**
     * Built the same way as showLogoutDialog, but its confirm button wipes the cache.
     */
    private void showClearCacheDialog() {
        View promtpView = LayoutInflater.from(this).inflate(R.layout.exercise_promt_dialog, null);
        messageText = (TextView) promtpView.findViewById(R.id.message);
        wipeCacheDialog = new AlertDialog.Builder(this).create();
        wipeCacheDialog.show();

        promtpView.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                wipeCacheDialog.dismiss();
                FileStorage.clearCache();
                T.showShort(instance, "清除成功");
                // The size is read again after clearCache so the row shows the new value.
                cacheSizeText.setText(FileStorage.getCacheSizeText());
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        promtpView.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                wipeCacheDialog.dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        wipeCacheDialog.setContentView(promtpView);
        messageText.setText("是否清除手机内的缓存?");
        Window dialogWindow = wipeCacheDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) getResources().getDimension(R.dimen.dialog_width);
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0x000000));
    }

    /**
     * Compares the installed version name with new_version_name stored under last_login. When
     * compareVersion returns a negative number, the row shows that stored name and becomes
     * clickable with this listener. Otherwise the listener is removed, so the layout_version case
     * in onClick cannot fire.
     */
    private void updateVersionEntry() {
        String versionString = CommonUtils.getVersionName();
        String newVersion = SharedPrefsStore.getInstance().getString("last_login", "new_version_name", "");
        if (CommonUtils.compareVersion(versionString, newVersion) < 0) {
            newVersionText.setVisibility(View.VISIBLE);
            newVersionText.setText("新版本" + SharedPrefsStore.getInstance().getString("last_login", "new_version_name", ""));
            versionLayout.setOnClickListener(this);
            versionLayout.setClickable(true);
        } else {
            newVersionText.setVisibility(View.GONE);
            versionLayout.setOnClickListener(null);
            versionLayout.setClickable(false);
        }

    }

    /**
     * commonPopUp comes from BaseActivity. Every setBindWechat callback closes the popup opened
     * here.
     */
    public void showLoading() {
        commonPopUp.showLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent leaves the phone row unchanged, as happens when the bind screen finishes
        // without setting a result.
        if (data != null && data.getBooleanExtra("bindPhone", false)) {
            updatePhoneState();
        }
    }

    /**
     * Matches the title back button: RESULT_OK is set before finishing.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }
}
