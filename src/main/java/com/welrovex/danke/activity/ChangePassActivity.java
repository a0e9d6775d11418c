/*
 * Changes the signed-in user's password from three fields: the old password, the new password and
 * its confirmation. commitChangePass checks the input on the UI thread and then sends a
 * PostChangePass through RequestApi. The response listener only posts a Message to handler, and
 * handleMessage shows the result. A success closes the screen, and a failure shows the server's
 * text or a default text.
 */
package com.welrovex.danke.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.welrovex.danke.net.data.PostChangePass;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * 修改密码
 * 
 */
public class ChangePassActivity extends BaseActivity implements TextWatcher, MessageHandlerCallback {

	private EditText		oldPassEdit;
	private EditText		newPassEdit;
	private EditText		rePassEdit;
	private TextView		commitButton;
	/**
	 * Replies reach handleMessage through this handler, because the activity is passed in as its
	 * MessageHandlerCallback.
	 */
	private Handler			handler	= new HandlerHolder.WeakHandler(this);

	@Override
	public void handleMessage(Message msg) {
		// What 0 is sent only for server code 0. Every other what carries a non-empty String in
		// obj, because the failure branch below fills in a default.
		if (msg.what == 0) {
			T.showShort(this, "修改密码成功");
			finish();
		} else {
			String message = (String) msg.obj;
			if (message != null) {
				T.showShort(this, message);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pass);
		findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {

			@Override

			@SensorsDataInstrumented
			public void onClick(View v) {
				finish();
				SensorsDataAutoTrackHelper.trackViewOnClick(v);
			}
		});
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText("修改密码");
		this.oldPassEdit = (EditText) findViewById(R.id.current_pass);
		this.newPassEdit = (EditText) findViewById(R.id.new_pass);
		this.rePassEdit = (EditText) findViewById(R.id.re_pass);
		this.oldPassEdit.addTextChangedListener(this);
		this.newPassEdit.addTextChangedListener(this);
		this.rePassEdit.addTextChangedListener(this);
		commitButton = (TextView) findViewById(R.id.commit);
		commitButton.setOnClickListener(new View.OnClickListener() {

			@Override

			@SensorsDataInstrumented
			public void onClick(View v) {
				commitChangePass();
				SensorsDataAutoTrackHelper.trackViewOnClick(v);
			}
		});
	}

	/**
	 * 请求数据，修改密码
	 */
	private void commitChangePass() {
		String oldPass = null;
		String newPass = null;
		// The checks run in order: the old password must be non-empty, the new one must be at
		// least 6 characters, and the confirmation must match. The first failure shows a toast and
		// returns before any request is sent. For example, "abc12" (5 characters) is rejected.
		if (oldPassEdit.getText() == null || oldPassEdit.getText().toString().length() < 1) {
			T.showShort(this, "请输入原密码");
			return;
		}
		oldPass = oldPassEdit.getText().toString();
		if (newPassEdit.getText() == null || newPassEdit.getText().toString().length() < 6) {
			T.showShort(this, "密码至少6位，请重新输入");
			return;
		}
		newPass = newPassEdit.getText().toString();
		// The comparison is an exact, case-sensitive equals against the new password. Whitespace
		// is not trimmed.
		if (rePassEdit.getText() == null || !rePassEdit.getText().toString().equals(newPass)) {
			T.showShort(this, "两次输入密码不一致,请重新输入");
			return;
		}
		PostChangePass postChangePass = new PostChangePass();
		postChangePass.oldPassword = oldPass;
		postChangePass.newPassword = newPass;
		postChangePass.toParams();
		addJsonRequest(RequestApi.getInstance().modifyPassword(postChangePass, new BaseRequest.BaseResponseListener<BaseResponseData>() {

			@Override
			public void onResponse(BaseRequestData request, int code, String message, BaseResponse<BaseResponseData> response) {
				if (code == 0) {
					handler.sendEmptyMessage(code);
				} else {
					// A null or empty server message is replaced so that the toast in
					// handleMessage always has text.
					if (message == null || message.length() < 1) {
						message = "修改密码失败";
					}
					Message msg = handler.obtainMessage();
					// The server's non-zero code is used as what, which sends handleMessage to its
					// error branch.
					msg.what = code;
					msg.obj = message;
					handler.sendMessage(msg);
				}
			}
		}));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

}
