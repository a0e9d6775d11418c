/*
 * Phone-and-password login screen. onClick checks that both fields are filled. doLogin then shows
 * a loading popup and sends the request. Its callback stores the last-login record and the
 * session, then posts LOGIN_SUCCESS or LOGIN_FAILED to handler so handleMessage finishes the flow.
 * WeChat login is handed to LoginFirstActivity.loginByWechat, and its outcome reaches this screen
 * through the static loginByWechat* methods. Those methods act on the static instance set in
 * onStart and cleared in onDestroy. A successful login runs the per-user reset and closes both
 * this screen and LoginFirstActivity.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder.WeakHandler;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.jsbridge.impmodule.ServiceModule;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.manager.UploadManager;
import com.welrovex.danke.manager.VideoDownloadManager;
import com.welrovex.danke.net.BaseJsonRequest;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.DoLoginData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, MessageHandlerCallback {
    private EditText phoneEdit;
    private EditText passwordEdit;
    private TextView loginButton;
    private TextView forgetPassButton;
    private View phoneLine;
    private View passwordLine;

    /**
     * Message codes for handler. LoginFirstActivity reuses both values in its own handleMessage,
     * so they must stay distinct and unchanged.
     */
    public static final int LOGIN_SUCCESS = 1001;
    public static final int LOGIN_FAILED = 1002;

    private BaseJsonRequest<BaseResponseData> loginRequest;

    /**
     * Most recently started screen, assigned in onStart and nulled in onDestroy. The static entry
     * points below do nothing once it is destroyed, and they still act on a stopped screen until
     * then.
     */
    private static LoginActivity instance;

    /**
     * The response callback and the static WeChat hooks post messages here instead of acting
     * directly, so the LOGIN_SUCCESS and LOGIN_FAILED handling lives in handleMessage.
     */
    private WeakHandler handler = new WeakHandler(this);
    private TextView wechatLoginButton;

    /**
     * Finishes the live screen if there is one, and does nothing when instance is null.
     */
    public static void checkToFinish() {
        if (instance != null) {
            instance.finish();
        }
    }

    /**
     * Sends a WeChat success through handler so it runs the same LOGIN_SUCCESS path as phone
     * login.
     */
    public static void loginByWechatSuccess() {
        if (instance != null) {
            instance.handler.sendEmptyMessage(LOGIN_SUCCESS);
        }
    }

    /**
     * Posts LOGIN_FAILED with no obj, so the failure carries no error text of its own and only the
     * offline replacement in handleMessage can supply one.
     */
    public static void loginByWechatFailed() {
        if (instance != null) {
            instance.handler.sendEmptyMessage(LOGIN_FAILED);
        }
    }

    /**
     * Cancelling only hides the loading popup: no message is posted and the screen stays open.
     */
    public static void loginByWechatCancel() {
        if (instance != null) {
            instance.commonPopUp.dismiss();
        }
    }

    public static void startLoginActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * Resets per-user state after a login. It reloads the audio cache, refreshes the bridge token,
     * broadcasts the user-change action, clears downloads and resets uploads. It is static so
     * LoginFirstActivity runs the same steps.
     */
    public static void sendBroadcast(Context context) {
        AudioServiceClient.loadCache();
        ServiceModule.updateTokenUid();
        Intent intent = new Intent();
        intent.setAction("com.welrovex.danke.changeuser");
        context.sendBroadcast(intent);
        VideoDownloadManager.getInstance().clearAllDownloads();
        UploadManager.getInstance().reset();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Records the page view with a page=login attribute.
        HashMap<String, String> map = new HashMap<>();
        map.put("page", "login");
        MobclickAgent.onEvent(this,"Register_page",map);
        // Views must be looked up before initListener attaches listeners to them; swapping
        // these two calls throws NullPointerException.
        initView();
        initListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set here rather than in onCreate, so instance is still unassigned while onCreate runs.
        instance = this;
    }

    private void initListener() {
        loginButton.setOnClickListener(this);
        forgetPassButton.setOnClickListener(this);
        wechatLoginButton.setOnClickListener(this);
        findViewById(R.id.title_left).setOnClickListener(this);
    }

    private void initView() {
         phoneLine = findViewById(R.id.phone_line);
         passwordLine = findViewById(R.id.password_line);

         phoneEdit = (EditText)findViewById(R.id.phone);
         passwordEdit = (EditText)findViewById(R.id.password);

        // The focus listeners are attached before the requestFocus calls below, so the first focus
        // change already recolours the underline.
        phoneEdit.setOnFocusChangeListener(this);
        passwordEdit.setOnFocusChangeListener(this);
        loginButton = (TextView) findViewById(R.id.login);
        forgetPassButton = (TextView) findViewById(R.id.forget_pass);
        wechatLoginButton = (TextView) findViewById(R.id.al_tv_wechatlogin);

        // The phone field takes focus by default. Focus moves to the password field when a saved
        // phone is restored.
        phoneEdit.requestFocus();

        // The empty default means no phone was saved. Otherwise the field is prefilled and the
        // cursor is placed at the end of the text.
        String phoneString = SharedPrefsStore.getInstance().getString("last_login", "phone", "");
        if (!phoneString.equals("")) {
            phoneEdit.setText(phoneString);
            phoneEdit.setSelection(phoneEdit.getText().length());
            passwordEdit.requestFocus();
        } }

    private void identifyUser() {
        // The default of -1 and the uid > 0 test skip identification when no positive uid is
        // stored. For example, a uid of 12345 is sent as "12345".
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);
        if (uid > 0) {
            SensorsDataAPI.sharedInstance().login(uid+"");
        }
    }

    @Override
    public void handleMessage(Message msg) {
        String errorMsg;
        switch (msg.what) {
            case LOGIN_SUCCESS:
                // Success order: analytics first, then the per-user reset in sendBroadcast, then
                // the popup is dismissed and this screen and LoginFirstActivity are closed.
                MobclickAgent.onEvent(LoginActivity.this, "Register_login_success");
                identifyUser();
                try {
                    JSONObject properties = new JSONObject();
                    SensorsDataAPI.sharedInstance().track("login", properties);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                sendBroadcast(this);
                commonPopUp.dismiss();
                finish();
                LoginFirstActivity.finishLoginFirstAct();
                break;
            case LOGIN_FAILED:
                commonPopUp.dismiss();
               // obj holds the server error or the fallback text from doLogin, or null when the
               // message comes from loginByWechatFailed. When the device is offline, the network
               // error text replaces it.
               errorMsg = (String) msg.obj;
                if (!CommonUtils.isNetworkAvailable(this)) {
                        errorMsg = getResources().getString(R.string.net_work_error);
                }
                if (EmptyUtils.isNotEmpty(errorMsg)) {
                    T.showShort(this, errorMsg);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;
            case R.id.forget_pass:
                Intent intent = new Intent(this, FindPassActivity.class);
                // The phone is passed on only when one was typed, so FindPassActivity gets no
                // extra for an empty field.
                if(!TextUtils.isEmpty(phoneEdit.getText())){
                    intent.putExtra("phone",phoneEdit.getText().toString());
                }
                startActivity(intent);
                break;
            case R.id.login:
                // Either empty field shows a toast and breaks out of the switch before doLogin is
                // reached.
                if (TextUtils.isEmpty(phoneEdit.getText())) {
                    T.showShort(this, getResources().getString(R.string.need_email));
                    break;
                }
                if (TextUtils.isEmpty(passwordEdit.getText())) {
                    T.showShort(this, getResources().getString(R.string.need_pass));
                    break;
                }
                doLogin(phoneEdit.getText().toString(), passwordEdit.getText().toString());
                break;
            case R.id.al_tv_wechatlogin:
                // Starts WeChat auth using this screen. The reply comes back through the static
                // loginByWechat* methods.
                LoginFirstActivity.loginByWechat(instance);
                break;
            default:
                break;
        }
    }

    /**
     * Runs only after onClick has checked that both fields are non-empty. The loading popup shown
     * here is dismissed by handleMessage on either outcome.
     */
    private void doLogin(String phone, String pass) {
        MobclickAgent.onEvent(LoginActivity.this, "Register_login");
        //登陆开始
        commonPopUp.showLoading();
        DoLoginData data = new DoLoginData();
        data.phone = phone;
        data.password = pass;
        data.toParams();
        loginRequest = RequestApi.getInstance().login(data, new BaseRequest.BaseResponseListener<DoLoginData.LoginData>() {
            @Override
            public void onResponse(BaseRequestData request, int resultCode, String error, BaseResponse<DoLoginData.LoginData> response) {
                // Only resultCode 0 counts as success. Every other code goes down the failure
                // branch.
                if (resultCode == 0 ) {
                    DoLoginData.LoginData loginData = response.data;
                    try{
                        // Saves the login type and nickname as JSON under
                        // last_login/login_last_status, for example
                        // {"loginType":1,"nickName":"nick"}. LoginFirstActivity.initView reads
                        // this record to show the last-login badge.
                        JSONObject jo = new JSONObject();
                        jo.put("loginType",LoginFirstActivity.LOGIN_BY_PHONE);
                        jo.put("nickName",loginData.nick);
                        SharedPrefsStore.getInstance().putString("last_login","login_last_status",jo.toString());
                    }catch (JSONException e){
                        ThrowableExtension.printStackTrace(e);
                    }
                    // The session is saved before LOGIN_SUCCESS is posted, so it is stored by the
                    // time handleMessage runs the per-user reset.
                    UserSessionManager.getInstance().saveLoginData(loginData);
                    handler.sendEmptyMessage(LOGIN_SUCCESS);
                } else {
                    Message message = handler.obtainMessage();
                    message.what = LOGIN_FAILED;
                    // A null or empty error is replaced by a fixed fallback text, so LOGIN_FAILED
                    // from this path always carries a message.
                    if (error == null || error.length() < 1) {
                        error = "登录失败";
                    }
                    message.obj = error;
                    handler.sendMessage(message);
                }
            }
        });
        addJsonRequest(loginRequest);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Each field's underline takes the highlight colour while the field is focused and the
        // other colour when it loses focus.
        switch (v.getId()) {
            case R.id.phone:
                if (hasFocus){
                    phoneLine.setBackgroundColor(Color.parseColor("#FFBF3B"));
                }else {
                    phoneLine.setBackgroundColor(Color.parseColor("#DDDDDD"));
                }
                break;
            case R.id.password:
                if (hasFocus){
                    passwordLine.setBackgroundColor(Color.parseColor("#FFBF3B"));
                }else {
                    passwordLine.setBackgroundColor(Color.parseColor("#DDDDDD"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing instance keeps the static hooks from touching a destroyed screen.
        instance = null;
    }
}
