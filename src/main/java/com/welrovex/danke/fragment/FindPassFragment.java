/*
 * Runs the first step of password recovery: the user enters a phone number, requests an SMS code
 * and then moves on with phone and code to SetPassFragment. The click handler starts the request,
 * the network callback posts message 2 (success) or 3 (error text) to uiHandler, and handleMessage
 * then starts a countdown or shows the error. SendCodeTimer and onTextChanged share the running
 * flag so the send button stays unclickable while a countdown is active. The timer is cancelled in
 * onDestroyView.
 */
package com.welrovex.danke.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.FindPassActivity;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.DoSendSMSData;
import com.welrovex.danke.util.KeyboardUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class FindPassFragment extends BaseFragment implements TextWatcher,View.OnClickListener, MessageHandlerCallback {

    /**
     * Network callbacks reach the UI only through this handler: what 2 starts a countdown and what
     * 3 carries an error string in obj.
     */
    private HandlerHolder.WeakHandler uiHandler = new HandlerHolder.WeakHandler(this);
    private EditText phoneInput;
    private EditText codeInput;
    private TextView sendButton;
    private TextView nextButton;
    private String phone;
    private SendCodeTimer sendTimer;
    /**
     * Created once per view creation and reused each time the user proceeds, receiving fresh
     * arguments before every replace.
     */
    private SetPassFragment setPassFragment;
    private View rootView;

    @Override
    public void handleMessage(Message msg) {
        // Success path: block resends at once, then replace any earlier countdown so two timers
        // never write the button text together.
        if(msg.what == 2) {
            sendButton.setClickable(false);
            if (sendTimer != null) {
                sendTimer.cancel();
            }
            sendTimer = new SendCodeTimer();
            sendTimer.start();
        }else if(msg.what == 3){
            String errMsg = (String) msg.obj;
            T.showShort(activity, errMsg);
        }
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = View.inflate(activity, R.layout.fragment_find_pass, null);
        ((FindPassActivity) activity).setTitleText("找回密码");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        phoneInput = (EditText) view.findViewById(R.id.phone);
        phoneInput.addTextChangedListener(this);
        codeInput = (EditText) view.findViewById(R.id.code);
        codeInput.addTextChangedListener(this);
        sendButton = (TextView) view.findViewById(R.id.send_msg);
        sendButton.setOnClickListener(this);
        nextButton = (TextView) view.findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("page", "forget");
        MobclickAgent.onEvent(activity, "Register_page", map);
        setPassFragment = new SetPassFragment();
        // getArguments() must be non-null. A preset phone is filled in with the cursor at its end,
        // and focus jumps to the code field.
        phone = getArguments().getString("phone");
        if(phone != null && phone.length() > 0){
            phoneInput.setText(phone);
            phoneInput.setSelection(phoneInput.getText().length());
            KeyboardUtils.showKeyboard(codeInput);
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.send_msg:
                sendVerifyCode();
                break;
            case R.id.next:
                goToSetPassword();
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    private void goToSetPassword(){
        // Only emptiness is checked here. The number's format and the code's correctness are left
        // to the next screen or the server.
        if(phoneInput.getText() == null || phoneInput.getText().toString().length() <= 0){

            T.showShort(activity, "请输入手机号获取验证码");
            return;
        }else if(codeInput.getText() == null || codeInput.getText().toString().length() <=0) {
            T.showShort(activity, "请输入验证码");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("phone", phoneInput.getText().toString());
        bundle.putString("code", codeInput.getText().toString());
        setPassFragment.setArguments(bundle);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.right_in,R.anim.right_out);
        transaction.replace(R.id.afp_fl_container,setPassFragment);
        // Commits synchronously and still goes through if the activity's state has already been
        // saved.
        transaction.commitNowAllowingStateLoss();
    }

    private void sendVerifyCode() {
        if(phoneInput.getText() == null || phoneInput.getText().toString().length() <=0){

            T.showShort(activity, "请输入手机号获取验证码");
            return;
        }
        String mobile = phoneInput.getText().toString();

        MobclickAgent.onEvent(activity, "Register_code");
        DoSendSMSData sendSMSData = new DoSendSMSData();
        sendSMSData.phone = mobile;
        // The SMS type tells the server this code is for resetting a password; toParams() must run
        // after the fields are set so they reach the request.
        sendSMSData.type = "RESET_PASSWORD";
        sendSMSData.toParams();
        addJsonRequest(RequestApi.getInstance().sendSms(sendSMSData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int error, String errorMessage, BaseResponse<BaseResponseData> response) {
                // Error 0 means the code was sent. Any other value passes the server's message on
                // to be shown as a toast.
                if (error == 0) {
                    uiHandler.sendEmptyMessage(2);
                } else {
                    Message msg = uiHandler.obtainMessage();
                    msg.what = 3;
                    msg.obj = errorMessage;
                    uiHandler.sendMessage(msg);
                }
            }
        }));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both inputs share this listener, but only the phone field decides: an empty phone
        // disables sending. A non-empty one enables it only if no countdown is running, so typing
        // during the 60 seconds does not unlock a resend.
        boolean enableClick = phoneInput.getText() != null && phoneInput.getText().toString().length() >= 1;
        if(!enableClick){
            sendButton.setClickable(false);
        }else{
            if(sendTimer == null || !sendTimer.running){
                sendButton.setClickable(true);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    class SendCodeTimer extends CountDownTimer {
        /**
         * Set in the constructor rather than in start(), so it reads true from creation until
         * onFinish.
         */
        public boolean running = false;
        public SendCodeTimer(){
            // Counts down 60000 ms, ticking every 500 ms so the shown seconds never lag by much.
            super(1 * 60 * 1000, 500);
            running = true;
        }
        @Override
        public void onFinish() {
            running = false;
            sendButton.setText("重新发送");
            sendButton.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The cast binds before the division: at 59500 ms left it computes 59500 / 1000 = 59
            // in int arithmetic, so the label shows (59).
            sendButton.setText(getResources().getString(R.string.recend) + "(" + (int) millisUntilFinished / 1000 + ")");
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the countdown so its callbacks no longer touch the button of a destroyed view.
        if(sendTimer!=null){
            sendTimer.cancel();
        }
    }
}
