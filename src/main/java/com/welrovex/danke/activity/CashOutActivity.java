/*
 * Runs the withdrawal screen. It shows the withdrawable balance passed in by
 * actionToCashOutActivity, asks the server for a fee preview of the chosen amount, and sends the
 * withdrawal once a WeChat account is authorised. The chosen amount is kept as yuan text in
 * balanceText: updateBalance writes it, and requestCashOutPreview and submitCashOut parse it back
 * into cents. The WeChat authorisation result arrives through the static wechatAuthSuccess, which
 * reaches the screen via activeInstance. Submit is enabled only while both wechatAuthData and
 * previewData are set.
 */
package com.welrovex.danke.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.CashoutAmountDialog;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetCashOutOverviewData;
import com.welrovex.danke.net.data.GetCashOutPreviewData;
import com.welrovex.danke.net.data.GetWechatReceiveAuth;
import com.welrovex.danke.net.data.PostCashOutData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class CashOutActivity extends BaseActivity implements MessageHandlerCallback{

	private TextView balanceText;
	private TextView nameText;
	private TextView wechatText;
	private TextView balanceNotifyText;
	private TextView modifyText;
	private TextView taxText;
	private TextView totalText;
	private TextView totalTaxText;
	private TextView receiveText;
	private TextView submitText;
	private TextView finishText;

	private LinearLayout wechatLayout;
	private LinearLayout successLayout;
	private ImageView modifyIcon;

	// 可提现金额提示
	private SpannableStringBuilder balanceSpannable;
	// 微信授权信息
	private GetWechatReceiveAuth.WechatReceiveAuthData wechatAuthData;
	// 提现信息
	private GetCashOutOverviewData.CashOutOverviewData overviewData;
	/**
	 * Holds the last successful preview, stored by requestCashOutPreview's callback and checked by
	 * updateSubmitEnabled.
	 */
	private GetCashOutPreviewData.CashOutPreviewData previewData;
	// 实名
	private String realName;
	/**
	 * Network callbacks post their view updates through this handler instead of touching views
	 * directly.
	 */
	private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);
	/**
	 * Set in onStart and cleared in onDestroy, so wechatAuthSuccess has no screen to reach before
	 * start or after destruction.
	 */
	private static CashOutActivity activeInstance;

	@Override
	public void handleMessage(android.os.Message message) {

	}
	/**
	 * The extra keys "data" and "realName" must match what initData reads back.
	 */
	public static void actionToCashOutActivity(Activity activity, GetCashOutOverviewData.CashOutOverviewData data, String realName){
		Intent intent = new Intent(activity, CashOutActivity.class);
		intent.putExtra("data", data);
		intent.putExtra("realName", realName);
		activity.startActivity(intent);
	}


	public CashOutActivity(){
		// One builder is made per activity and reused: updateBalance clears and refills it, and
		// the same object is handed to CashoutAmountDialog.
		balanceSpannable = new SpannableStringBuilder();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash_out);
		// Binds the views that initData writes to, so it must run first.
		initView();
		initData();
		// Only requestWechatAuth uses api, and it runs from a click, so creating it after the
		// listeners are attached is enough.
		api = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		activeInstance = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activeInstance = null;
	}

	private void initData(){
		overviewData = (GetCashOutOverviewData.CashOutOverviewData)getIntent().getSerializableExtra("data");
		realName = getIntent().getStringExtra("realName");
		nameText.setText(realName);
		// 500000 cents is ¥5000, the single-withdrawal limit stated in the notice; updateBalance
		// lowers it to the available amount when that is smaller.
		updateBalance(500000);
	}

	// 金额以分为单位
	private void updateBalance(int afterAmount){
		// The shared builder must be emptied first, or each call would append a second notice.
		balanceSpannable.clear();
		balanceSpannable.append("截止上月可提现");
		// start and end bracket only the "¥" and available amount, so only that part gets the
		// orange colour.
		int start = balanceSpannable.length();
		balanceSpannable.append("¥" + CommonUtils.formatCentsToYuan(overviewData.available));
		int end = balanceSpannable.length();
		balanceSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#ffaf0a")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		balanceSpannable.append("; 单笔单日限额¥5000(且不低于￥100)，当前最大可提现¥");
		// Clamps the request to the balance: with available 300000 and afterAmount 500000,
		// afterAmount becomes 300000 and the notice's maximum shows the formatted 300000 cents.
		if (overviewData.available < afterAmount) {
			afterAmount = overviewData.available;
			balanceSpannable.append(CommonUtils.formatCentsToYuan(overviewData.available));
		} else {
			// When the balance covers the request, the maximum shown is the fixed 5000, not
			// afterAmount; available 800000 with afterAmount 1250 still shows 5000.
			balanceSpannable.append("5000");
		}
		balanceNotifyText.setText(balanceSpannable);
		// Must be set before requestCashOutPreview, which parses this text back into cents. It
		// holds a bare number with no "¥".
		balanceText.setText(CommonUtils.formatCentsToYuan(afterAmount));
		requestCashOutPreview();
	}

	private void requestWechatAuth() {
		// Without WeChat installed, only a toast is shown; no request is sent.
		if (!api.isWXAppInstalled()) {
			T.showShort(this, "请先安装微信应用");
			return;
		}
		api.registerApp("YOUR_WECHAT_APP_ID");
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		// The state carries "auth_" plus the current session id along with the authorisation
		// request.
		req.state = "auth_" + UserSessionManager.getInstance().getSessionId();
		api.sendReq(req);
	}



	public static void wechatAuthSuccess(GetWechatReceiveAuth.WechatReceiveAuthData data){
		// With no active screen the result is dropped and nothing is stored.
		if (activeInstance != null) {
			activeInstance.showWechatInfo(data);
		}
	}

	private void showWechatInfo(GetWechatReceiveAuth.WechatReceiveAuthData data){
		// A null result leaves the label, the stored auth data and the submit state unchanged.
		if (data != null) {
			wechatAuthData = data;
			// The grey nickname replaces the orange "去微信授权" prompt set in initView.
			wechatText.setText(data.nick);
			wechatText.setTextColor(Color.parseColor("#666666"));
			updateSubmitEnabled();
		}
	}

	private void initView(){
		TextView titleText = (TextView)findViewById(R.id.title_text);
		titleText.setText("提现");
		findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onClick(View v) {
				onBackPressed();
				SensorsDataAutoTrackHelper.trackViewOnClick(v);
			}
		});

		nameText = (TextView)findViewById(R.id.aco_tv_name);
		wechatText = (TextView)findViewById(R.id.aco_tv_wechat);
		balanceText = (TextView)findViewById(R.id.aco_tv_balance);
		modifyText = (TextView)findViewById(R.id.aco_tv_modify);
		balanceNotifyText = (TextView)findViewById(R.id.aco_tv_balance_notify);
		taxText = (TextView)findViewById(R.id.aco_tv_tax);
		totalText = (TextView)findViewById(R.id.aco_tv_tatal);
		totalTaxText = (TextView)findViewById(R.id.aco_tv_total_tax);
		receiveText = (TextView)findViewById(R.id.aco_tv_receive);
		submitText = (TextView)findViewById(R.id.aco_tv_submit);
		finishText = (TextView)findViewById(R.id.aco_tv_finish);

		modifyIcon = (ImageView)findViewById(R.id.aco_iv_modify);
		wechatLayout = (LinearLayout)findViewById(R.id.aco_ll_wechat);
		successLayout = (LinearLayout)findViewById(R.id.aco_ll_success);

		// Both cards get 8dp rounded backgrounds: light grey for the name row and white for the
		// content block.
		LinearLayout layout = (LinearLayout)findViewById(R.id.aco_ll_name);
		RoundCornerDrawable drawable = new RoundCornerDrawable(Color.parseColor("#f5f5f5"));
		drawable.setType(0);
		drawable.setCorner(CommonUtils.dpToPx(8.0F));
		layout.setBackground(drawable);

		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.aco_ll_content);
		RoundCornerDrawable contentDrawable = new RoundCornerDrawable(Color.WHITE);
		contentDrawable.setType(0);
		contentDrawable.setCorner(CommonUtils.dpToPx(8.0F));
		contentLayout.setBackground(contentDrawable);

		wechatText.setText("去微信授权");
		wechatText.setTextColor(Color.parseColor("#ffaf0a"));
		wechatLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onClick(View v) {
				requestWechatAuth();
				SensorsDataAutoTrackHelper.trackViewOnClick(v);
			}
		});
		submitText.setOnClickListener(new View.OnClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onClick(View v) {
				submitCashOut();
				SensorsDataAutoTrackHelper.trackViewOnClick(v);
			}
		});
		finishText.setOnClickListener(new View.OnClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onClick(View v) {
				finish();
				SensorsDataAutoTrackHelper.trackViewOnClick(v);
			}
		});

		View.OnClickListener modifyClickListener = new View.OnClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onClick(View v) {
				// The dialog receives the current notice and the amount text, so it can show them
				// while the user edits.
				new CashoutAmountDialog(CashOutActivity.this, new CashoutAmountDialog.OnAmountSubmitListener() {
					@Override
					public void onSubmit(String result) {
						try {
							// Input is in yuan, for example "12.5" becomes 1250 cents, rounded to
							// the nearest cent. If parsing fails, the error is printed and the
							// amount is left unchanged.
							int cent = (int)Math.round(Double.parseDouble(result) * 100);
							// This text is overwritten again by updateBalance, possibly with a
							// clamped amount.
							balanceText.setText(result);
							updateBalance(cent);
						} catch (Exception e) {
							ThrowableExtension.printStackTrace(e);
						}
					}
				}, balanceSpannable, balanceText.getText().toString()).show();
				SensorsDataAutoTrackHelper.trackViewOnClick(v);
			}
		};

		// The label and the icon share one listener, so both open the same amount dialog.
		modifyText.setOnClickListener(modifyClickListener);
		modifyIcon.setOnClickListener(modifyClickListener);
	}

	private void updateSubmitEnabled(){
		// Needs both an authorised WeChat account and a preview; either missing keeps submit
		// disabled.
		if (wechatAuthData != null && previewData != null) {
			submitText.setEnabled(true);
		} else {
			submitText.setEnabled(false);
		}
	}

	private void requestCashOutPreview(){
		GetCashOutPreviewData request = new GetCashOutPreviewData();
		// Converts the yuan text to cents, so "3000.5" becomes 300050. Text that is not a number
		// makes Double.parseDouble throw here.
		request.amount = (int)Math.round(Double.parseDouble(balanceText.getText().toString())*100);
		RequestApi.getInstance().getCashOutPreview(request, new BaseRequest.BaseResponseListener<GetCashOutPreviewData.CashOutPreviewData>() {
			@Override
			public void onResponse(BaseRequestData request, int responseCode, String message, BaseResponse<GetCashOutPreviewData.CashOutPreviewData> response) {
				// A non-zero code leaves previewData and the fee labels as they were.
				if (responseCode == 0) {
					previewData = response.data;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// This label is always the fixed "¥100"; the server's tax value goes
							// to totalTaxText.
							taxText.setText("¥100");
							totalText.setText("¥" + CommonUtils.formatCentsToYuan(response.data.withdrawn));
							totalTaxText.setText("¥" + CommonUtils.formatCentsToYuan(response.data.tax));
							receiveText.setText("¥" + CommonUtils.formatCentsToYuan(response.data.payment));
							updateSubmitEnabled();
						}
					});
				}
			}
		});
	}

	private void submitCashOut(){
		PostCashOutData request = new PostCashOutData();
		// Uses the same yuan-to-cents rounding as the preview, so "12.50" is sent as 1250.
		request.amount = (int)Math.round(Double.parseDouble(balanceText.getText().toString())*100);
		// Submit is enabled only once wechatAuthData is set, so these reads follow a successful
		// authorisation.
		request.openId = wechatAuthData.openId;
		request.wxId = wechatAuthData.wxId;
		request.toParams();
		RequestApi.getInstance().postCashOut(request, new BaseRequest.BaseResponseListener<BaseResponseData>() {
			@Override
			public void onResponse(BaseRequestData requestData, int responseCode, String message, BaseResponse<BaseResponseData> response) {
				if (responseCode == 0) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Reveals the success panel, whose finish button closes the screen.
							successLayout.setVisibility(View.VISIBLE);
						}
					});
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Falls back to a generic failure text when the server gives no
							// message.
							if (TextUtils.isEmpty(message)){
								T.showShort(CashOutActivity.this, "提现失败");
							}else {
								T.showShort(CashOutActivity.this, message);
							}

						}
					});
				}
			}
		});
	}
}
