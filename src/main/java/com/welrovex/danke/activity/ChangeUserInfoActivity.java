/*
 * Edits one profile field, chosen by the "mode" extra: 0 is the nickname, 1 is sex, 2 is interests
 * and 3 is the name. initViews finds every layout, initListeners wires the clicks and the nickname
 * watcher, and initData shows only the layout for the current mode, prefilled from the
 * "last_login" SharedPrefsStore entries. Save builds a PostStudentProfile and posts it. The
 * response listener sends 1001 or 1002 to handler, and handleMessage dismisses the loading popup.
 * On success it writes the new value back to the local store and finishes after 300 ms.
 */
package com.welrovex.danke.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.DoLoginData;
import com.welrovex.danke.net.data.PostStudentProfile;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.jdxkcompoents.utils.T;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeUserInfoActivity extends BaseActivity implements View.OnClickListener, MessageHandlerCallback {
	private LinearLayout	changeNicknameLayout;
	private EditText		nicknameEdit;
	/**
	 * Read once in initData from the Intent. It decides which layout is shown, what saveUserInfo
	 * sends and which stored key handleMessage updates.
	 */
	private int				mode;
	private ImageView		clearTextIcon;
	private LinearLayout	changeSexLayout;
	private RelativeLayout	layoutMan;
	private RelativeLayout	layoutWomen;
	private ImageView		selectMan;
	private ImageView		selectWomen;
	private LinearLayout	changeInterestLayout;
	private RelativeLayout	layoutJunior;
	private RelativeLayout	layoutSenior;
	private RelativeLayout	layoutUniversity;
	private RelativeLayout	layoutIncumbent;
	private ImageView		selectJunior;
	private ImageView		selectSenior;
	private ImageView		selectUniversity;
	private ImageView		selectIncumbent;
	private TextView		saveButton;
	/**
	 * Set by saveUserInfo just before the request, and read by handleMessage after a success to
	 * update the stored profile.
	 */
	private String			nickname;

	private Handler			handler	= new HandlerHolder.WeakHandler(this);
	/**
	 * saveUserInfo sets 1 when the man mark is visible and 2 for the woman mark. The mode-1 branch
	 * of handleMessage stores this value.
	 */
	private int				sex;

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 1001:
				// Closes the loading popup opened by showLoading in setUserInfo. Both branches do
				// this, so it is closed after every response.
				commonPopUp.dismiss();
				T.showShort(this, "修改成功");
				if (mode == 0) {
					SharedPrefsStore.getInstance().putString("last_login", "name", nickname);
					// The cached login JSON keeps its own "nickName" copy, so it is updated to
					// match. If it fails to parse, only the stack trace is printed, and the "name"
					// key written above stays.
					String lastStatus = SharedPrefsStore.getInstance().getString("last_login", "login_last_status", "");
					if (!TextUtils.isEmpty(lastStatus)) {
						try {
							JSONObject object = new JSONObject(lastStatus);
							object.put("nickName", nickname);
							SharedPrefsStore.getInstance().putString("last_login", "login_last_status", object.toString());
						} catch (JSONException e) {
							ThrowableExtension.printStackTrace(e);
						}
					}
				} else if (mode == 1) {
					SharedPrefsStore.getInstance().putInt("last_login", "sex", sex);
				} else if (mode == 3) {
					SharedPrefsStore.getInstance().putString("last_login", "comment_name", nickname);
				}
				// The screen closes 300 ms after the success toast, and the post goes through the
				// same handler.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						finish();
					}
				}, 300);
				break;
			case 1002:
				commonPopUp.dismiss();
				// obj is always a String here, because setUserInfo replaces an empty server
				// message with a default text.
				T.showShort(this, (String) msg.obj);
				break;
		}
	}

	/**
	 * Only the mode is put in the Intent, and it is started with startActivity. initData defaults
	 * to mode 0 when the extra is absent.
	 */
	public static void actionToChangeUserInfoActivity(Activity activity, int mode, int resultCode) {
		Intent intent = new Intent(activity, ChangeUserInfoActivity.class);
		intent.putExtra("mode", mode);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_user_info);
		// Views must be found before listeners are set on them. initListeners runs before
		// initData, so the setText in initData already triggers the nickname watcher.
		initViews();
		initListeners();
		initData();
	}

	/**
	 * 获取控件
	 */
	private void initViews() {
		/**
		 * 昵称对应的布局
		 */
		changeNicknameLayout = (LinearLayout) findViewById(R.id.change_nickname);
		nicknameEdit = (EditText) findViewById(R.id.edit_nickname);
		clearTextIcon = (ImageView) findViewById(R.id.clear_text);
		/**
		 * 性别对应的布局
		 */
		changeSexLayout = (LinearLayout) findViewById(R.id.change_sex);
		layoutMan = (RelativeLayout) findViewById(R.id.layout_man);
		layoutWomen = (RelativeLayout) findViewById(R.id.layout_women);
		selectMan = (ImageView) findViewById(R.id.select_man);
		selectWomen = (ImageView) findViewById(R.id.select_women);
		/**
		 * 兴趣范围对应的布局
		 */
		changeInterestLayout = (LinearLayout) findViewById(R.id.change_interest);
		layoutJunior = (RelativeLayout) findViewById(R.id.layout_junior);
		layoutSenior = (RelativeLayout) findViewById(R.id.layout_senior);
		layoutUniversity = (RelativeLayout) findViewById(R.id.layout_university);
		layoutIncumbent = (RelativeLayout) findViewById(R.id.layout_incumbeny);
		selectJunior = (ImageView) findViewById(R.id.select_junior);
		selectSenior = (ImageView) findViewById(R.id.select_senior);
		selectUniversity = (ImageView) findViewById(R.id.select_university);
		selectIncumbent = (ImageView) findViewById(R.id.select_incumbeny);
		saveButton = (TextView) findViewById(R.id.save);
	}

	/**
	 * 设置监听器
	 */
	private void initListeners() {
		clearTextIcon.setOnClickListener(this);
		layoutMan.setOnClickListener(this);
		layoutWomen.setOnClickListener(this);
		layoutJunior.setOnClickListener(this);
		layoutSenior.setOnClickListener(this);
		layoutUniversity.setOnClickListener(this);
		layoutIncumbent.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		// Keeps the clear icon and the save button in step with whether the field is empty. An
		// empty field hides the icon, greys the button and makes it not clickable.
		nicknameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (nicknameEdit.getText() != null && nicknameEdit.getText().toString().length() > 0) {
					clearTextIcon.setVisibility(View.VISIBLE);
					saveButton.setBackgroundColor(getResources().getColor(R.color.selected));
					saveButton.setClickable(true);
				} else {
					clearTextIcon.setVisibility(View.GONE);
					saveButton.setBackgroundColor(getResources().getColor(R.color.disclickable));
					saveButton.setClickable(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * 按模式显示对应布局并填入已保存的信息
	 */
	private void initData() {
		findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {

			@Override
			@SensorsDataInstrumented
			public void onClick(View v) {
				finish();
				SensorsDataAutoTrackHelper.trackViewOnClick(v);
			}
		});
		mode = getIntent().getIntExtra("mode", 0);

		if (mode == 0) {
			TextView title = (TextView) findViewById(R.id.title_text);
			title.setText("昵称");
			changeNicknameLayout.setVisibility(View.VISIBLE);
			changeSexLayout.setVisibility(View.GONE);
			changeInterestLayout.setVisibility(View.GONE);
			String name = SharedPrefsStore.getInstance().getString("last_login", "name", "");
			nicknameEdit.setText(name);
			if (nicknameEdit.getText() != null) {
				// The cursor is moved to the end of the prefilled name. The save button starts
				// clickable, even if the stored name is empty, until the watcher runs again.
				nicknameEdit.setSelection(nicknameEdit.getText().length());
				saveButton.setBackgroundColor(getResources().getColor(R.color.selected));
				saveButton.setClickable(true);
			} else {
				saveButton.setBackgroundColor(getResources().getColor(R.color.disclickable));
				saveButton.setClickable(false);
			}
		} else if (mode == 1) {
			TextView title = (TextView) findViewById(R.id.title_text);
			title.setText("性别");
			changeNicknameLayout.setVisibility(View.GONE);
			changeSexLayout.setVisibility(View.VISIBLE);
			changeInterestLayout.setVisibility(View.GONE);
			// An unset value defaults to 1, so the man mark is shown. Values other than 1 or 2
			// leave both marks as the layout inflated them.
			int sex = SharedPrefsStore.getInstance().getInt("last_login", "sex", 1);
			if (sex == 1) {
				selectMan.setVisibility(View.VISIBLE);
				selectWomen.setVisibility(View.INVISIBLE);
			} else if (sex == 2) {
				selectMan.setVisibility(View.INVISIBLE);
				selectWomen.setVisibility(View.VISIBLE);
			}
		} else if (mode == 2) {
			TextView title = (TextView) findViewById(R.id.title_text);
			title.setText("兴趣范围");
			changeNicknameLayout.setVisibility(View.GONE);
			changeSexLayout.setVisibility(View.GONE);
			changeInterestLayout.setVisibility(View.VISIBLE);
			String interest = SharedPrefsStore.getInstance().getString("last_login", "interesting", "");
			// Interests are stored as a JSON array string. An empty or malformed string throws,
			// and the catch leaves every mark as laid out. Each element that equals one of the
			// four labels shows its mark, and any other value is ignored.
			try {
				JSONArray array = new JSONArray(interest);
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						if ("初中".equals(array.getString(i))) {
							selectJunior.setVisibility(View.VISIBLE);
						} else if ("高中".equals(array.getString(i))) {
							selectSenior.setVisibility(View.VISIBLE);
						} else if ("大学".equals(array.getString(i))) {
							selectUniversity.setVisibility(View.VISIBLE);
						} else if ("在职".equals(array.getString(i))) {
							selectIncumbent.setVisibility(View.VISIBLE);
						}
					}
				}
			} catch (Exception e) {

			}
		} else if (mode == 3) {
            TextView title = (TextView) findViewById(R.id.title_text);
            title.setText("姓名");
            changeNicknameLayout.setVisibility(View.VISIBLE);
            changeSexLayout.setVisibility(View.GONE);
            changeInterestLayout.setVisibility(View.GONE);
            String name = SharedPrefsStore.getInstance().getString("last_login", "comment_name", "");
            nicknameEdit.setText(name);
            if (nicknameEdit.getText() != null) {
                nicknameEdit.setSelection(nicknameEdit.getText().length());
                saveButton.setBackgroundColor(getResources().getColor(R.color.selected));
                saveButton.setClickable(true);
            } else {
                saveButton.setBackgroundColor(getResources().getColor(R.color.disclickable));
                saveButton.setClickable(false);
            }
        }
	}

	@Override
	@SensorsDataInstrumented
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.clear_text:
				nicknameEdit.setText("");
				break;
			// The sex choice acts like a radio pair, with one mark visible and the other GONE.
			// saveUserInfo checks only for VISIBLE, so INVISIBLE from initData counts as not
			// selected.
			case R.id.layout_man:
				selectMan.setVisibility(View.VISIBLE);
				selectWomen.setVisibility(View.GONE);
				break;
			case R.id.layout_women:
				selectMan.setVisibility(View.GONE);
				selectWomen.setVisibility(View.VISIBLE);
				break;
			// Each interest row toggles its own mark independently, so any combination of the four
			// can be selected.
			case R.id.layout_junior:
				if (selectJunior.getVisibility() == View.VISIBLE) {
					selectJunior.setVisibility(View.GONE);
				} else {
					selectJunior.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.layout_senior:
				if (selectSenior.getVisibility() == View.VISIBLE) {
					selectSenior.setVisibility(View.GONE);
				} else {
					selectSenior.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.layout_incumbeny:
				if (selectIncumbent.getVisibility() == View.VISIBLE) {
					selectIncumbent.setVisibility(View.GONE);
				} else {
					selectIncumbent.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.layout_university:
				if (selectUniversity.getVisibility() == View.VISIBLE) {
					selectUniversity.setVisibility(View.GONE);
				} else {
					selectUniversity.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.save:
				saveUserInfo();
				break;

		}
		// Runs for every click, including ids that match no case.
		SensorsDataAutoTrackHelper.trackViewOnClick(v);
	}

	private void saveUserInfo() {
		PostStudentProfile profile = new PostStudentProfile();
		if (mode == 0) {
			// Mode 0 refuses an empty nickname with a toast and sends nothing. Otherwise the
			// nickname field is set before the request so that handleMessage can store it.
			if (nicknameEdit.getText() != null && nicknameEdit.getText().toString().length() > 0) {
				nickname = nicknameEdit.getText().toString();
			} else {
				T.showShort(this, "请输入昵称");
				return;
			}
			profile.nick = nickname;
			profile.toParams();
			setUserInfo(profile);
		} else if (mode == 1) {
			// The man mark is checked first, so if both marks were visible MALE would be sent. If
			// neither is visible, a toast is shown and nothing is sent.
			if (selectMan.getVisibility() == View.VISIBLE) {
				profile.gender = "MALE";
				sex = 1;
			} else if (selectWomen.getVisibility() == View.VISIBLE) {
				profile.gender = "FEMALE";
				sex = 2;
			} else {
				T.showShort(this, "请选择性别");
				return;
			}
			profile.toParams();
			setUserInfo(profile);
		}

	}

	public void setUserInfo(PostStudentProfile profile) {
		// The loading popup is opened before the request is queued, and handleMessage closes it on
		// either outcome.
		showLoading();
		addJsonRequest(RequestApi.getInstance().postProfile(profile, new BaseRequest.BaseResponseListener<DoLoginData.LoginData>() {

			@Override
			public void onResponse(BaseRequestData request, int code, String message, BaseResponse<DoLoginData.LoginData> response) {
				if (code == 0) {
					handler.sendEmptyMessage(1001);
				} else {
					Message msg = handler.obtainMessage();
					msg.what = 1002;
					// An empty or null server message falls back to a fixed failure text, so the
					// 1002 toast always has content.
					msg.obj = (message == null || message.length() <= 0) ? "修改用户信息失败" : message;
					handler.sendMessage(msg);
				}
			}
		}));
	}

	public void showLoading() {
		commonPopUp.showLoading();
	}
}
