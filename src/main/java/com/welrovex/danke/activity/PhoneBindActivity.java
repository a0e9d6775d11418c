/*
 * Binds a phone number to the account in two network steps: a verification SMS is requested for
 * the typed number, then the number, code and password are sent together. Both request callbacks
 * do not touch views themselves; they post numbered messages to the handler, and handleMessage
 * applies the result on the activity. A successful SMS request starts a 60-second countdown that
 * keeps the send button unclickable until it ends. A successful bind stores the phone as the last
 * login value, sets a result carrying a bindPhone flag and closes the screen.
 */
package com.welrovex.danke.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.BindPhoneData;
import com.welrovex.danke.net.data.DoLoginData;
import com.welrovex.danke.net.data.DoSendSMSData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.umeng.analytics.MobclickAgent;

/**
 * 手机号绑定页面
 */
public class PhoneBindActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, MessageHandlerCallback {

    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText passwordEdit;

    private TextView sendMsgView;
    private TextView bindPhoneView;

    /**
     * Underline views under the three inputs; onFocusChange gives each one a different color when
     * its field gains or loses focus.
     */
    private View phoneLine;
    private View codeLine;
    private View passwordLine;
    /**
     * At most one countdown is live at a time: handleMessage cancels the old one before starting a
     * new one, and onDestroy cancels it so ticks stop writing to the label.
     */
    private SmsCountDownTimer countDownTimer;
    /**
     * The handler is built with this activity as its callback, so messages sent from the request
     * listeners arrive in handleMessage.
     */
    private Handler handler = new HandlerHolder.WeakHandler(this);


    @Override
    public void handleMessage(Message msg) {
        // Message codes: 2 means the SMS was sent, 3 carries the SMS error text, 4 means the bind
        // succeeded, and 5 carries the bind error text.
        if (msg.what == 2) {
            // The send button stays unclickable until the countdown's onFinish makes it clickable
            // again.
            sendMsgView.setClickable(false);
            // Cancelling first means a second successful SMS request restarts the count instead of
            // leaving two timers writing the same label.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = new SmsCountDownTimer();
            countDownTimer.start();
        } else if (msg.what == 3) {
            String message = (String) msg.obj;
            T.showShort(this, message);
        } else if (msg.what == 4) {
            T.showShort(this, "绑定成功");
            Intent intent = new Intent();
            intent.putExtra("bindPhone", true);
            // Result code 0 is the value of Activity.RESULT_CANCELED, so a caller tells success by
            // the bindPhone extra rather than by the result code.
            setResult(0, intent);
            finish();
        } else if (msg.what == 5) {
            String message = (String) msg.obj;
            T.showShort(this, message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_bind);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        phoneEdit = (EditText) findViewById(R.id.phone);
        codeEdit = (EditText) findViewById(R.id.code);
        passwordEdit = (EditText) findViewById(R.id.password);
        phoneEdit.setOnFocusChangeListener(this);
        codeEdit.setOnFocusChangeListener(this);
        passwordEdit.setOnFocusChangeListener(this);

        sendMsgView = (TextView) findViewById(R.id.send_msg);
        bindPhoneView = (TextView) findViewById(R.id.bind_phone);

        phoneLine = findViewById(R.id.phone_line);
        codeLine = findViewById(R.id.code_line);
        passwordLine = findViewById(R.id.password_line);

        // Focusing the phone field first lets onFocusChange color its underline as the active one.
        phoneEdit.requestFocus();

        sendMsgView.setOnClickListener(this);
        bindPhoneView.setOnClickListener(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Only the send and bind buttons are routed here; the back button has its own listener set
        // in onCreate.
        switch (v.getId()) {
            case R.id.send_msg:
                sendVerifyCode();
                break;

            case R.id.bind_phone:
                bindPhone();
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * 绑定手机号
     */
    private void bindPhone() {
        // Checks run in order and stop at the first failure: empty phone, then empty code, then a
        // password under six characters.
        final String phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phoneEdit.getText())) {
            T.showShort(this, "请输入手机号获取验证码");
            return;
        }

        final String code = codeEdit.getText().toString();
        if (TextUtils.isEmpty(codeEdit.getText())) {
            T.showShort(this, "请输入验证码");
            return;
        }
        String password = passwordEdit.getText().toString();
        // A password of 12345 (length 5) is rejected here, while 123456 (length 6) passes.
        if (EmptyUtils.isEmpty(password) || password.length() < 6) {
            T.showShort(this, "请输入密码大于6位");
            return;
        }
        requestBindPhone(phone, code, password);
    }

    /**
     * 请求绑定手机号
     */
    private void requestBindPhone(final String phone, String code, String password) {
        BindPhoneData bindPhoneData = new BindPhoneData();
        bindPhoneData.phone = phone;
        bindPhoneData.password = password;
        bindPhoneData.code = code;
        bindPhoneData.toParams();
        // The bind request goes through addJsonRequest from the base class, while the SMS request
        // in sendVerifyCode is started directly on RequestApi.
        addJsonRequest(RequestApi.getInstance().bindPhone(bindPhoneData
                , new BaseRequest.BaseResponseListener<DoLoginData.LoginData>() {
            @Override
            public void onResponse(BaseRequestData baseRequestData, int errorNo, String error, BaseResponse<DoLoginData.LoginData> response) {
                if (errorNo == 0) {
                    //绑定成功
                    SharedPrefsStore.getInstance().putString("last_login", "phone", phone);
                    handler.sendEmptyMessage(4);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 5;
                    // When the device has no network, the local network-error string is shown
                    // instead of the server's error text.
                    if (!CommonUtils.isNetworkAvailable(PhoneBindActivity.this)) {
                        msg.obj = getResources().getString(R.string.net_work_error);
                    } else {
                        msg.obj = error;
                    }
                    handler.sendMessage(msg);
                }
            }
        }));
    }

    /**
     * 发送验证码
     */
    private void sendVerifyCode() {
        // Only emptiness is checked; no phone format is validated before the SMS request.
        if (phoneEdit.getText() != null && phoneEdit.getText().toString().length() > 0) {
            String phone = phoneEdit.getText().toString();
            MobclickAgent.onEvent(this, "Register_code");
            DoSendSMSData doSendSMSData = new DoSendSMSData();
            doSendSMSData.phone = phone;
            // The SMS is requested with type SIGN_UP.
            doSendSMSData.type = "SIGN_UP";
            doSendSMSData.toParams();
            RequestApi.getInstance().sendSms(doSendSMSData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
                @Override
                public void onResponse(BaseRequestData baseRequestData, int errorNo, String error, BaseResponse<BaseResponseData> response) {
                    if (errorNo == 0) {
                        //获取成功
                        handler.sendEmptyMessage(2);
                    } else {
                        Message message = handler.obtainMessage();
                        message.what = 3;
                        message.obj = error;
                        handler.sendMessage(message);
                    }
                }
            });

        } else {
            T.showShort(this, "请输入手机号获取验证码");
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.phone:
                if (hasFocus) {
                    phoneLine.setBackgroundColor(Color.parseColor("#FFBF3B"));
                } else {
                    phoneLine.setBackgroundColor(Color.parseColor("#DDDDDD"));
                }
                break;

            case R.id.code:
                if (hasFocus) {
                    codeLine.setBackgroundColor(Color.parseColor("#FFBF3B"));
                } else {
                    codeLine.setBackgroundColor(Color.parseColor("#DDDDDD"));
                }
                break;

            case R.id.password:
                if (hasFocus) {
                    passwordLine.setBackgroundColor(Color.parseColor("#FFBF3B"));
                } else {
                    passwordLine.setBackgroundColor(Color.parseColor("#DDDDDD"));
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    class SmsCountDownTimer extends CountDownTimer {
        /**
         * Set true in the constructor and false in onFinish.
         */
        public boolean running = false;

        public SmsCountDownTimer() {
            // Counts down for 60000 ms with a tick every 500 ms, so each whole second is usually
            // shown on two ticks.
            super(60000, 500);
            running = true;
        }

        @Override
        public void onFinish() {
            running = false;
            sendMsgView.setText("重新发送");
            sendMsgView.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The cast applies to millisUntilFinished before the division, so 59500 ms left shows
            // (59) after the resend text and 800 ms left shows (0).
            sendMsgView.setText(getResources().getString(R.string.recend) + "(" + (int) millisUntilFinished / 1000 + ")");
        }
    }

    /**
     * 控制播放器是否显示
     *
     * @return true:显示；false:隐藏
     */
    @Override
    public boolean playerNeedShow() {
        return false;
    }

}
