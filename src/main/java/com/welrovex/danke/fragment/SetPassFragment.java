/*
 * Lets the user set a new password after a phone verification step, then signs them in with it and
 * closes the login screens. The phone number and verification code come in through the fragment
 * arguments. A validated password is sent with them in a reset request. A successful reset is
 * posted through the handler to handleMessage, which starts a phone/password login with the same
 * credentials. Login success stores the session, sends the user-change broadcast and finishes the
 * activity. Each network callback turns its outcome into a Message, so all UI work happens in
 * handleMessage.
 */
package com.welrovex.danke.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.FindPassActivity;
import com.welrovex.danke.activity.LoginActivity;
import com.welrovex.danke.activity.LoginFirstActivity;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.manager.UploadManager;
import com.welrovex.danke.manager.VideoDownloadManager;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.DoLoginData;
import com.welrovex.danke.net.data.DoResetPassData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.KeyboardUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONObject;

public class SetPassFragment extends BaseFragment implements TextWatcher, View.OnClickListener, MessageHandlerCallback {
    private View rootView;
    private EditText passwordEdit;
    private EditText repasswordEdit;
    private TextView nextButton;
    private TextView phoneNumberText;
    /**
     * Both come from the fragment arguments in onViewCreated and must be set before submitPassword
     * runs; resetPassword sends them with the new password.
     */
    private String phone;
    private String code;

    /**
     * Message "what" codes that the request listeners send and handleMessage dispatches on; every
     * value is distinct so each outcome gets its own branch.
     */
    private static final int FIND_PASS_COMPLETE = 4;
    private static final int FIND_PASS_COMPLETE_ERROR = 5;

    private static final int TOAST_CLOSE = 101;
    private static final int LOGIN_ERROR = 1002;
    private static final int LOGIN_SUCCESS = 1001;
    /**
     * Built with this fragment, which implements MessageHandlerCallback, so messages posted from
     * the request listeners end up in handleMessage below.
     */
    private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast means the fragment only works when hosted by FindPassActivity; any other host
        // fails here with a ClassCastException.
        rootView = View.inflate(activity, R.layout.fragment_set_pass, null);
        ((FindPassActivity) activity).setTitleText("设置密码");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        passwordEdit = (EditText) view.findViewById(R.id.password);
        passwordEdit.addTextChangedListener(this);
        repasswordEdit = (EditText) view.findViewById(R.id.repassword);
        repasswordEdit.addTextChangedListener(this);
        nextButton = (TextView) view.findViewById(R.id.next);
        phoneNumberText = (TextView) view.findViewById(R.id.fsp_tv_phone_number);
        nextButton.setOnClickListener(this);

        //友盟统计
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("page", "forget");
        MobclickAgent.onEvent(activity, "Register_page", map);

        // getArguments() must return a bundle here; without one this line throws a
        // NullPointerException. A missing key leaves phone or code null.
        phone = getArguments().getString("phone");
        code = getArguments().getString("code");
        phoneNumberText.setText(phone);

        // Opens the keyboard on the first password box so the user can type at once.
        KeyboardUtils.showKeyboard(passwordEdit);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                submitPassword();
            default:
                break;
        }
        // Click tracking runs after the switch, so it is recorded for every click, not only the
        // next button.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    private void submitPassword() {
        final String password = passwordEdit.getText().toString();
        // The minimum accepted length is six characters: "12345" stops here with a toast, while
        // "123456" goes on to the confirmation check.
        if (EmptyUtils.isEmpty(password) || password.length() < 6) {
            T.showShort(activity, "请输入密码大于6位");
            return;
        }
        // The second box must be non-empty and equal to the first; "abcdef" against "abcdeg" stops
        // here.
        if (EmptyUtils.isEmpty(repasswordEdit.getText().toString()) || !repasswordEdit.getText().toString().equals(password)) {
            T.showShort(activity, "两次输入的密码不一致");
            return;
        }
        resetPassword(code, password);
    }

    private void resetPassword(String code, final String password) {
        // The loading popup stays up through the reset and the follow-up login, and is dismissed
        // only in the error or login-success branches.
        commonPopUp.showLoadingText("正在修改密码...");
        DoResetPassData data = new DoResetPassData();
        data.code = code;
        data.password = password;
        data.phone = phone;
        // Called after all three fields are assigned, so the request is built from the final
        // phone, code and password.
        data.toParams();
        addJsonRequest(RequestApi.getInstance().resetPassword(data, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int ret, String message, BaseResponse<BaseResponseData> response) {
                // On success the phone and password travel in the message bundle, so handleMessage
                // can log in without reading the edit boxes again.
                Message msg = handler.obtainMessage();
                if (ret == 0) {
                    msg.what = FIND_PASS_COMPLETE;
                    Bundle bundle = new Bundle();
                    bundle.putString("phone", phone);
                    bundle.putString("pass", password);
                    msg.setData(bundle);
                } else {
                    msg.what = FIND_PASS_COMPLETE_ERROR;
                    msg.obj = message;
                }
                handler.sendMessage(msg);
            }
        }));
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case FIND_PASS_COMPLETE:
                Bundle bundle = msg.getData();
                final String phoneN = bundle.getString("phone");
                final String password = bundle.getString("pass");
                // The bundle values are only empty when phone or password was missing. In that
                // case there is no auto-login; the user sees a success toast and the screen closes
                // after TOAST_CLOSE.
                if (!TextUtils.isEmpty(phoneN) && !TextUtils.isEmpty(password)) {
                    commonPopUp.showLoadingText("正在登录...");
                    loginWithPhone(phoneN, password);
                } else {
                    T.showShort(activity, "设置成功");
                    SharedPrefsStore.getInstance().putString("last_login", "token", null);
                    // The 300 ms delay gives the toast time to appear before TOAST_CLOSE finishes
                    // the activity.
                    handler.sendEmptyMessageDelayed(TOAST_CLOSE, 300);

                }
                break;
            case FIND_PASS_COMPLETE_ERROR:
                commonPopUp.dismiss();
                String msgString = (String) msg.obj;
                T.showShort(activity, msgString);
                break;
            case TOAST_CLOSE:
                // Clears the stored token and sets uid to -1, so no earlier session survives once
                // this screen closes.
                SharedPrefsStore.getInstance().putString("last_login", "token", "");
                SharedPrefsStore.getInstance().putLong("last_login", "uid", -1L);
                activity.finish();
                break;
            case LOGIN_SUCCESS:
                MobclickAgent.onEvent(activity, "Register_login_success");
                // Runs after loginWithPhone has stored the session data, so identifyUser can read
                // the new uid.
                identifyUser();

                try {
                    JSONObject obj = new JSONObject();
                    obj.put("utm-source", CommonUtils.getDeviceId());
                    obj.put("platform", "JDXK");
                    SensorsDataAPI.sharedInstance().track("login", obj);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                // The user-change broadcast and the download and upload reset come before the
                // screens close, so listeners such as SettingsFragment refresh for the new
                // account.
                notifyUserChanged();
                commonPopUp.dismiss();
                activity.finish();
                // Finishes the other login screens as well, so the user lands past the whole login
                // flow.
                LoginActivity.checkToFinish();
                LoginFirstActivity.finishLoginFirstAct();
                break;
            case LOGIN_ERROR:
                commonPopUp.dismiss();
                String errormessage = (String) msg.obj;
                // When the device is offline, the network error string replaces any server
                // message, including the "登录失败" fallback.
                if (!CommonUtils.isNetworkAvailable(activity)) {
                    errormessage = getResources().getString(R.string.net_work_error);
                }
                if (EmptyUtils.isNotEmpty(errormessage))
                    T.showShort(activity, errormessage);
                break;
        }
    }

    private void identifyUser() {
        // Reads the uid stored under "last_login". The default of -1, or any value of zero or
        // less, skips the analytics login call.
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1l);
        if(uid>0) {
            SensorsDataAPI.sharedInstance().login(uid + "");
        }
    }

    private void notifyUserChanged() {
        Intent intent = new Intent();
        // SettingsFragment registers for this action and reloads its user info when it arrives.
        intent.setAction("com.welrovex.danke.changeuser");
        activity.sendBroadcast(intent);

        VideoDownloadManager.getInstance().clearAllDownloads();
        UploadManager.getInstance().reset();
    }

    private void loginWithPhone(final String phone, final String password) {
        //友盟统计
        MobclickAgent.onEvent(activity, "Register_login");

        DoLoginData data = new DoLoginData();
        data.phone = phone;
        data.password = password;
        data.toParams();
        addJsonRequest(RequestApi.getInstance().login(data, new BaseRequest.BaseResponseListener<DoLoginData.LoginData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int ret, String message, BaseResponse<DoLoginData.LoginData> response) {
                if (ret == 0) {
                    DoLoginData.LoginData ldata = response.data;
                    UserSessionManager.getInstance().saveLoginData(ldata);
                    handler.sendEmptyMessage(LOGIN_SUCCESS);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = LOGIN_ERROR;
                    // A null or empty server message becomes "登录失败", so LOGIN_ERROR always carries
                    // text unless handleMessage replaces it.
                    msg.obj = message == null || message.length() < 1 ? "登录失败" : message;
                    handler.sendMessage(msg);
                }
            }
        }));
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // The next button becomes clickable only when both boxes hold at least one character. Any
        // edit in either box re-runs this check, because both boxes register this watcher.
        if (passwordEdit.getText() != null && passwordEdit.getText().toString().length() >= 1) {
            if (repasswordEdit.getText() != null && repasswordEdit.getText().toString().length() >= 1) {
                nextButton.setClickable(true);
            } else {
                nextButton.setClickable(false);
            }
        } else {
            nextButton.setClickable(false);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
