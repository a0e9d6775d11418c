/*
 * Receives WeChat SDK callbacks for auth and share results and turns them into bind, login or
 * cash-out authorization flows. onCreate and onNewIntent pass the intent to the SDK, which calls
 * onReq or onResp. onResp picks a flow by matching the auth state against a prefix plus the
 * session id, then sends a network request. Each request's callback posts a numbered message to a
 * weak handler. handleMessage then notifies the waiting screens through static methods and
 * finishes the activity, sometimes after a delay.
 */
package com.welrovex.danke.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.welrovex.danke.activity.CashOutActivity;
import com.welrovex.danke.activity.CourseDetailActivity;
import com.welrovex.danke.activity.LoginActivity;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.activity.SettingsActivity;
import com.welrovex.danke.activity.VideoIntroduceActivity;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.ShareHelper;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.BindOauth2Data;
import com.welrovex.danke.net.data.DoLoginData;
import com.welrovex.danke.net.data.GetWechatReceiveAuth;
import com.welrovex.danke.util.LogUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements MessageHandlerCallback, IWXAPIEventHandler {

    private IWXAPI wxApi;
    /**
     * Weak handler so pending messages and delayed runnables do not keep a finished activity
     * alive.
     */
    private Handler handler = new HandlerHolder.WeakHandler(this);

    /**
     * Message codes: 0 bind success, 1 bind or auth failure with text, 2 login success, 3 login
     * failure with text, 4 auth data for cash-out.
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            MobclickAgent.onEvent(WXEntryActivity.this, "Register_register_success");

            SettingsActivity.setBindWechatSuccess();
            CourseDetailActivity.setBindWechatSuccess();
            VideoIntroduceActivity.setBindWechatSuccess();
            finish();
        } else if (msg.what == 1) {
            String text = (String) msg.obj;
            T.showShort(WXEntryActivity.this, text);

            SettingsActivity.setBindWechatFailed();
            CourseDetailActivity.setBindWechatFailed();
            VideoIntroduceActivity.setBindWechatFailed();
            // Finishes after 500 ms instead of at once.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 500l);
        } else if (msg.what == 2) {
            // Finishes first; 50 ms later it records the login event, identifies the user and
            // notifies both login screens.
            finish();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MobclickAgent.onEvent(WXEntryActivity.this, "Register_login_success");
                    identifyUser();
                    try {
                        JSONObject eventJson = new JSONObject();
                        SensorsDataAPI.sharedInstance().track("login", eventJson);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }

                    LoginFirstActivity.loginByWechatSuccess();
                    LoginActivity.loginByWechatSuccess();
                }
            }, 50l);
        } else if (msg.what == 3) {
            // A login failure toasts the text, tells the login screens and finishes after 500 ms.
            String text = (String) msg.obj;
            T.showShort(WXEntryActivity.this, text);
            LoginFirstActivity.loginByWechatFailed();
            LoginActivity.loginByWechatFailed();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 500l);
        } else if (msg.what == 4) {
            // The auth data is passed to the cash-out screen before the delayed finish.
            GetWechatReceiveAuth.WechatReceiveAuthData receiveAuthData = (GetWechatReceiveAuth.WechatReceiveAuthData) msg.obj;
            CashOutActivity.wechatAuthSuccess(receiveAuthData);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 500l);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creates the SDK API and registers the app before the intent is handled.
        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID", false);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        // 处理微信的事件
        wxApi.handleIntent(getIntent(), this);
    }

    // 微信发送的请求将回调到onReq方法
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.log("onNewIntent==");
        // setIntent makes getIntent return this newest intent.
        setIntent(intent);
        wxApi.handleIntent(intent, WXEntryActivity.this);
    }

    // 将已保存的uid登录到神策统计
    private void identifyUser() {
        // -1 is the default when no uid was stored, so only a positive saved uid is sent to
        // analytics.
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1L);
        if (uid > 0) {
            SensorsDataAPI.sharedInstance().login(uid + "");
        }
    }

    @Override
    public void onReq(BaseReq req) {
        LogUtils.log("wxonreq==" + req.toString());
        // Incoming requests are only logged, then the activity closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        LogUtils.log("wxonresp==" + resp.errCode);
        // Only a successful auth response goes on to a flow.
        if (resp instanceof SendAuth.Resp && resp.errCode == 0) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            // The state must equal a prefix plus the current session id; with session abc, only
            // bind_abc starts the bind flow.
            if (("bind_" + UserSessionManager.getInstance().getSessionId()).equals(authResp.state)) {
                // 绑定微信登录
                bindWechat(authResp.code);
            } else if (("login_" + UserSessionManager.getInstance().getSessionId()).equals(authResp.state)) {
                // 使用微信登录
                loginWithWechat(authResp.code);
            } else if (("auth_" + UserSessionManager.getInstance().getSessionId()).equals(authResp.state)) {
                // 微信授权
                requestAuthToken(authResp.code);
            }
        } else if (resp instanceof SendMessageToWX.Resp) {
            // 回调的处理
            switch (resp.errCode) {
                // Only denied and OK codes show a toast; any other share result just closes the
                // activity.
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    T.showShort(this, "分享失败");
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    ShareHelper.sendShareSuccessBroadcast();
                    T.showShort(this, "分享成功");
                    break;
            }
            finish();
        } else {
            // A failed auth response, or any response that is neither auth nor share, is treated
            // as a cancel and reported to all waiting screens.
            LoginFirstActivity.loginByWechatCancel();
            LoginActivity.loginByWechatCancel();
            SettingsActivity.setBindWechatCancel();
            CourseDetailActivity.setBindWechatCancel();
            VideoIntroduceActivity.setBindWechatCancel();
            finish();
        }
    }

    private void requestAuthToken(String code) {
        GetWechatReceiveAuth auth = new GetWechatReceiveAuth();
        auth.code = code;
        RequestApi.getInstance().getWechatReceiveAuth(auth, new BaseRequest.BaseResponseListener<GetWechatReceiveAuth.WechatReceiveAuthData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int error, String message, BaseResponse<GetWechatReceiveAuth.WechatReceiveAuthData> dataBaseResponse) {
                if (error == 0) {
                    Message msg = handler.obtainMessage();
                    msg.what = 4;
                    msg.obj = dataBaseResponse.data;
                    handler.sendMessage(msg);
                } else {
                    String msgText = "";
                    // An empty or null server message is replaced with a fixed fallback text.
                    if (message == null || message.length() < 1) {
                        msgText = "微信授权失败";
                    } else {
                        msgText = message;
                    }
                    Message msg = handler.obtainMessage();
                    // Auth failures reuse code 1, so the bind screens are also told of a failure.
                    msg.what = 1;
                    msg.obj = msgText;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    private void bindWechat(final String code) {
        BindOauth2Data bindData = new BindOauth2Data();
        bindData.code = code;
        bindData.toParams();
        addJsonRequest(RequestApi.getInstance().bindWechatOauth2(bindData, new BaseRequest.BaseResponseListener<DoLoginData.LoginData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int error, String message, BaseResponse<DoLoginData.LoginData> response) {
                if (error == 0) {
                    // Saves the auth code, or an empty string when it is empty, under the
                    // last-login prefs.
                    SharedPrefsStore.getInstance().putString("last_login", "wxUnionId", EmptyUtils.isEmpty(code) ? "" : code);
                    handler.sendEmptyMessage(0);
                } else {
                    String msgText = "";
                    if (message == null || message.length() < 1) {
                        msgText = "绑定微信失败";
                    } else {
                        msgText = message;
                    }
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.obj = msgText;
                    handler.sendMessage(msg);
                }
            }
        }));
    }

    private void loginWithWechat(final String code) {
        BindOauth2Data bindData = new BindOauth2Data();
        bindData.code = code;
        bindData.toParams();
        addJsonRequest(RequestApi.getInstance().loginWithWechatOauth2(bindData, new BaseRequest.BaseResponseListener<DoLoginData.LoginData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int error, String message, BaseResponse<DoLoginData.LoginData> response) {
                if (error == 0) {
                    try {
                        // Stores the login type and nickname as JSON for the last-login status.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("loginType", LoginFirstActivity.LOGIN_BY_WX);
                        jsonObject.put("nickName", response.data.nick);
                        SharedPrefsStore.getInstance().putString("last_login", "login_last_status", jsonObject.toString());
                    } catch (JSONException e) {
                        ErrorLogger.log(e);
                    }
                    // The session is saved before code 2 is sent, so the notified screens see the
                    // logged-in user.
                    UserSessionManager.getInstance().saveLoginData(response.data);
                    handler.sendEmptyMessage(2);
                } else {
                    String msgText = "";
                    if (message == null || message.length() < 1) {
                        msgText = "微信登录失败";
                    } else {
                        // The server's own message is shown when present.
                        msgText = message;
                    }
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    msg.obj = msgText;
                    handler.sendMessage(msg);
                }
            }
        }));
    }
}
