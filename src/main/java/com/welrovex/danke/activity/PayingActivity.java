/*
 * Shows the progress and outcome of a purchase payment and confirms it by polling the server for
 * the order status. The intent's "paystate" extra chooses the starting screen: 1 starts a WeChat
 * or Alipay payment, 0 begins confirmation, -1 shows failure and -2 closes. The static onSuccess,
 * onFailed and checkToFinish methods reach the started activity through a static field that is set
 * in onStart and cleared in onDestroy, so callers outside the activity can switch its screen.
 * Results from the Alipay thread and from the status request return to the main thread as messages
 * on the handler, and handleMessage turns them into layout changes, another poll or finish.
 * payState records the phase: 1 paying, 0 confirming, 2 succeeded, -1 failed.
 */
package com.welrovex.danke.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.PayResult;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.UserSessionManager;
import com.welrovex.danke.manager.PayManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequest.BaseResponseListener;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetOrdersStatusData;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.umeng.analytics.MobclickAgent;

public class PayingActivity extends BaseActivity implements OnClickListener, MessageHandlerCallback {
    /**
     * Built with this activity as its MessageHandlerCallback; every message sent to it is
     * processed in handleMessage on the main thread.
     */
    private final Handler        handler = new HandlerHolder.WeakHandler(this);
    private int                  payState;

    private LinearLayout         successLayout;
    private RelativeLayout       failedLayout;
    private RelativeLayout       payingLayout;
    private TextView             titleText;
    private ImageView            loadingView;
    private TextView             successText, successDescText, remindText;
    private ImageView            successImage;
    private TextView             failedText;
    private Button               finishButton;
    private Button               studyButton;
    private RelativeLayout       finishLayout;
    private Button               backButton;
    private Button               cancelButton;
    private double               price;
    private String               title;
    private String               teacherName;
    private ImageView            backView;
    private TextView             contactView;
    private String               orderId;
    private String               payType;
    private String               itemType;
    private long                 itemId;
    private String               albumType;
    private boolean              isPresent;
    private boolean              groupon;
    /**
     * Set by the first onResume while paying, so that a later resume in the same paying phase
     * shows finishLayout.
     */
    private boolean              wasResumed  = false;

    private static PayingActivity instance;
    /**
     * Counts status responses in the current round. When it reaches 10, the keep-waiting dialog is
     * shown. A value of -100 marks polling as abandoned, so any queued poll message then returns
     * without sending a request.
     */
    private int                   retryCount = 0;
    private BaseRequest           request;
    private AlertDialog           dialog;
    private GetOrdersStatusData   ordersStatusData;
    private GetOrdersStatusData.GetOrderStatusResponse orderStatusResponse;

    /**
     * Finishes the registered activity if there is one. Returns false when none is registered,
     * which is the case before onStart or after onDestroy.
     */
    public static boolean checkToFinish() {
        if (instance != null) {
            instance.finish();
            return true;
        }
        return false;
    }

    /**
     * Switches the registered activity to the failure screen and relabels backButton, hiding the
     * back and contact views. Returns false without any effect when no activity is registered. It
     * changes views directly, so it must be called on the main thread.
     */
    public static boolean onFailed() {
        if (instance == null) {
            return false;
        }
        instance.payState = -1;
        instance.backView.setVisibility(View.GONE);
        instance.contactView.setVisibility(View.GONE);
        instance.failedLayout.setVisibility(View.VISIBLE);
        instance.payingLayout.setVisibility(View.GONE);
        instance.finishLayout.setVisibility(View.GONE);
        instance.titleText.setText("支付失败");
        instance.backButton.setText("重新支付");
        return true;
    }

    /**
     * Enters the confirming phase by showing only the paying layout. Message 104 then starts the
     * spinner and the first status poll. Like onFailed, it returns false when no activity is
     * registered.
     */
    public static boolean onSuccess() {
        if (instance == null) {
            return false;
        }
        instance.payState = 0;
        instance.backView.setVisibility(View.GONE);
        instance.contactView.setVisibility(View.GONE);
        instance.payingLayout.setVisibility(View.VISIBLE);
        instance.successLayout.setVisibility(View.GONE);
        instance.finishLayout.setVisibility(View.GONE);
        instance.handler.sendEmptyMessage(104);
        return true;
    }

    /**
     * The message codes are: 101 order confirmed paid, 102 failed, 103 next poll, 104 spinner then
     * poll, 201 raw Alipay result string, 108 finish.
     */
    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
            case 101:
                payState = 2;
                // The purchase is reported as bought and tracked before the success layout
                // appears. payState 2 also lets the back key close the screen.
                PayManager.getInstance().notifyBought();
                CommonUtils.trackPurchase(itemType, title);
                payingLayout.setVisibility(View.GONE);
                failedLayout.setVisibility(View.GONE);
                successLayout.setVisibility(View.VISIBLE);
                titleText.setText("支付成功");
                // For a group-buy order with a positive grouponId, studyButton is relabelled, and
                // its click then opens the group page instead of study content.
                if (groupon && orderStatusResponse != null && orderStatusResponse.grouponId > 0) {
                    studyButton.setText("查看详情");
                }
                break;
            case 102: {
                onFailed();
                break;
            }
            case 103: {
                addMiniPlayerWindow();
                break;
            }
            case 104: {
                Animation a = AnimationUtils.loadAnimation(this, R.anim.progress_pay);
                a.setInterpolator(new LinearInterpolator());
                loadingView.startAnimation(a);
                // The first poll starts right after the spinner; every later poll comes from a
                // delayed 103 message.
                addMiniPlayerWindow();
                break;
            }
            case 201: {
                // msg.obj is the string returned by PayTask.pay on the payment thread in
                // startAlipayPay.
                PayResult payResult = new PayResult((String) msg.obj);
                String resultStatus = payResult.getResult();
                resultStatus = payResult.getResultStatus();
                // Status "9000" moves on to server confirmation. "8000" hides finishLayout and
                // shows the spinner without starting a poll. "6001" closes the screen, and any
                // other status shows the failure screen.
                if (TextUtils.equals(resultStatus, "9000")) {
                    onSuccess();

                } else if (TextUtils.equals(resultStatus, "8000")) {
                    finishLayout.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                } else if (TextUtils.equals(resultStatus, "6001")) {
                    finish();
                } else {
                    onFailed();
                }
                break;
            }
            case 108: {
                finish();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Binds the views, then applies the paystate extra, which defaults to 1. Only the paying
     * branch reads the order details, so title, price and the item fields stay unset when the
     * activity starts in another state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_result);
        loadingView = (ImageView) findViewById(R.id.loading);
        successLayout = (LinearLayout) findViewById(R.id.layout_success);
        failedLayout = (RelativeLayout) findViewById(R.id.layout_failed);
        payingLayout = (RelativeLayout) findViewById(R.id.layout_paying);
        finishLayout = (RelativeLayout) findViewById(R.id.layout_finish);
        successText = (TextView) findViewById(R.id.text_success);
        remindText = (TextView) findViewById(R.id.apr_tv_remind);
        successDescText = (TextView) findViewById(R.id.text_success_desc);
        successImage = (ImageView) findViewById(R.id.image_success);
        backView = (ImageView) findViewById(R.id.back);
        titleText = (TextView) findViewById(R.id.text_title);
        remindText.setOnClickListener(this);
        backView.setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Cancels any request held in the field and sets retryCount to -100, so a 103
                // message already queued does not poll after the screen closes.
                if (request != null) {
                    request.cancelRequest();
                }
                retryCount = -100;
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        contactView = (TextView) findViewById(R.id.contact);
        contactView.setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if (request != null) {
                    request.cancelRequest();
                }
                // Polling is abandoned in the same way as with the back view before the order
                // details are sent to the feedback screen.
                retryCount = -100;
                Intent intent = new Intent(PayingActivity.this, FeedbackActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("price", "" + price);
                intent.putExtra("teacherName", teacherName);
                intent.putExtra("orderId", orderId);
                intent.putExtra("payType", payType);
                intent.putExtra("feedtype", 0);
                startActivity(intent);
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        failedText = (TextView) findViewById(R.id.tv_failed);
        finishButton = (Button) findViewById(R.id.bt_finish);
        studyButton = (Button) findViewById(R.id.bt_study);
        studyButton.setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // A group-buy order opens its group page in the browser. A non-gift album opens
                // the audio or the standard study screen, chosen by albumType. Anything else just
                // closes the screen.
                if (groupon && orderStatusResponse != null && orderStatusResponse.grouponId > 0) {
                    CommonBrowseActivity.startCommonBrowseActivity(PayingActivity.this, UserSessionManager.avatarUrl + "groupon?grouponId=" + orderStatusResponse.grouponId, "");
                } else if ("ALBUM".equals(itemType) && !isPresent) {
                    if ("AUDIO".equals(albumType)) {
                        StudyAudioActivity.startStudyAudioActivity(PayingActivity.this, itemId);
                    } else {
                        StudyActivity.startStudyActivity(PayingActivity.this, 0, itemId, false);
                    }
                } else {
                    finish();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        cancelButton = (Button) findViewById(R.id.bt_cancle);
        backButton = (Button) findViewById(R.id.bt_back);
        backButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        Intent intent = getIntent();
        // Any value other than 1, 0, -1 or -2 leaves the layout as inflated and starts nothing.
        payState = intent.getIntExtra("paystate", 1);
        if (payState == 0) {
            onSuccess();
        } else if (payState == -1) {
            onFailed();
        } else if (payState == -2) {
            finish();
        } else if (payState == 1) {
            String json = intent.getStringExtra("json");
            String key = intent.getStringExtra("key");
            orderId = intent.getStringExtra("orderId");
            payType = intent.getStringExtra("payType");
            title = intent.getStringExtra("title");
            teacherName = intent.getStringExtra("teacherName");
            // Read as an int and widened to double; when the extra is missing, price is 0.
            price = intent.getIntExtra("price", 0);
            itemType = intent.getStringExtra("itemType");
            itemId = intent.getLongExtra("itemId", -1);
            albumType = intent.getStringExtra("albumType");
            isPresent = intent.getBooleanExtra("isPresent", false);
            groupon = intent.getBooleanExtra("groupon", false);
            // A payType other than WECHAT or ALIPAY starts no payment, so the screen stays idle.
            if ("WECHAT".equals(payType)) {
                PayManager.getInstance().sendWxPay(json, key, this);
            } else if ("ALIPAY".equals(payType)) {
                startAlipayPay(json, key);
            }

        }
    }

    /**
     * Reapplies paystate for an intent delivered to the existing activity. Its paying branch
     * refreshes only orderId and payType, so title, price and the item fields keep their values
     * from onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        payState = intent.getIntExtra("paystate", 1);
        if (payState == 0) {
            onSuccess();
        } else if (payState == -1) {
            onFailed();
        } else if (payState == -2) {
            finish();
        } else if (payState == 1) {
            String json = intent.getStringExtra("json");
            String key = intent.getStringExtra("key");
            orderId = intent.getStringExtra("orderId");
            payType = intent.getStringExtra("payType");
            if ("WECHAT".equals(payType)) {
                PayManager.getInstance().sendWxPay(json, key, this);
            } else if ("ALIPAY".equals(payType)) {
                startAlipayPay(json, key);
            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The field is cleared only in onDestroy, so it stays set while the activity is stopped
        // and the static calls still reach it.
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    /**
     * While paying, the first resume only records itself and any later resume shows finishLayout.
     * Any other phase resets the flag, so a return to paying starts the count again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (payState == 1) {
            if (wasResumed) {
                finishLayout.setVisibility(View.VISIBLE);
            }
            wasResumed = true;
        } else {
            wasResumed = false;
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.apr_tv_remind:
                break;
            // Both back and cancel only close the screen; they differ in the analytics event they
            // log.
            case R.id.bt_back:
                MobclickAgent.onEvent(this, "Purchase_pay_again");
                finish();

                break;
            case R.id.bt_study:
                finish();
                break;
            case R.id.bt_cancle:
                MobclickAgent.onEvent(this, "Purchase_pay_cancle");
                finish();
                break;
            // Starts server confirmation through onSuccess without waiting for a payment result.
            case R.id.bt_finish:
                onSuccess();
                break;
            default:
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    // Polls the order status; after 10 attempts asks the user whether to keep waiting.
    private void addMiniPlayerWindow() {
        // A negative count means polling was abandoned from the back view, the contact view or the
        // dialog's contact button.
        if (retryCount < 0)
            return;
        // At exactly 10 the round pauses: the navigation views hide and the dialog shows, created
        // once and reused after that. No further 103 message is queued until the continue button
        // resets the count to 0. For example, the 10th response raises the count from 9 to 10 and
        // queues a 103 message, and that call opens the dialog instead of sending a request.
        if (retryCount == 10) {
            backView.setVisibility(View.GONE);
            contactView.setVisibility(View.GONE);
            if (dialog == null)
                showKeepWaitingDialog();
            else
                dialog.show();
        } else {
            // While polling, the back and contact views are visible so the user can stop waiting.
            backView.setVisibility(View.VISIBLE);
            contactView.setVisibility(View.VISIBLE);
            if (request != null) {
                request.retry();
            } else {
                ordersStatusData = new GetOrdersStatusData();
                ordersStatusData.orderId = orderId;
                RequestApi.getInstance().getOrdersStatus(ordersStatusData, new BaseResponseListener<GetOrdersStatusData.GetOrderStatusResponse>() {
                    @Override
                    public void onResponse(BaseRequestData request_data, int errorCode, String error, BaseResponse<GetOrdersStatusData.GetOrderStatusResponse> response) {
                        // The count goes up for every response, error or not, so network failures
                        // also move toward the dialog.
                        retryCount++;
                        if (errorCode == 0 && response.data != null) {
                            // Kept for the groupon checks in message 101 and in the study button's
                            // click.
                            orderStatusResponse = response.data;
                            // PAY_SUCCESS sends 101, and PAY_FAILED or PAY_CANCEL sends 102. Any
                            // other status, an error code or empty data polls again after 2000 ms.
                            if (response.data.status.equals("PAY_SUCCESS")) {
                                handler.sendEmptyMessage(101);
                            } else if (response.data.status.equals("PAY_FAILED")) {
                                handler.sendEmptyMessage(102);
                            } else if (response.data.status.equals("PAY_CANCEL")) {
                                handler.sendEmptyMessage(102);
                            } else {
                                handler.sendEmptyMessageDelayed(103, 2000);
                            }
                        } else {
                            handler.sendEmptyMessageDelayed(103, 2000);
                        }
                    }
                });
            }
        }
    }

    /**
     * Stores key as the out-trade number in PayManager, then runs PayTask.pay on a new thread
     * because that call blocks until the payment flow ends. The result reaches handleMessage as
     * message 201.
     */
    private void startAlipayPay(final String payinfo, String key) {
        PayManager.getInstance().setOutTradeNo(key);
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 支付宝支付
                PayTask alipay = new PayTask(PayingActivity.this);
                String result = alipay.pay(payinfo, true);
                Log.e("tag", result);

                Message msg = new Message();
                msg.what = 201;
                msg.obj = result;
                handler.sendMessage(msg);
            }

        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * The back key closes the screen only after success (payState 2). In every other phase it is
     * ignored, so the user has to leave through the on-screen controls.
     */
    @Override
    public void onBackPressed() {
        if (payState == 2) {
            finish();
        }
    }

    /**
     * Builds a dialog that can't be cancelled, with a continue-waiting button and a
     * contact-support button. Continue dismisses the dialog, resets retryCount to 0 and polls
     * again, starting a new round of up to 10 requests. Contact abandons polling with -100 and
     * opens feedback with the order details, formatting the price through formatCentsToYuan.
     */
    private void showKeepWaitingDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.exercise_promt_dialog, null);
        final TextView message = (TextView) view.findViewById(R.id.message);
        TextView sure = (TextView) view.findViewById(R.id.sure);
        sure.setText("继续等待");
        TextView cancle = (TextView) view.findViewById(R.id.cancle);
        cancle.setText("联系客服");
        dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        dialog.show();
        sure.setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dialog.dismiss();
                retryCount = 0;
                addMiniPlayerWindow();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        cancle.setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                retryCount = -100;
                Intent intent = new Intent(PayingActivity.this, FeedbackActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("price", CommonUtils.formatCentsToYuan(price));
                intent.putExtra("teacherName", teacherName);
                intent.putExtra("orderId", orderId);
                intent.putExtra("payType", payType);
                intent.putExtra("feedtype", 0);
                startActivity(intent);
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        dialog.setContentView(view);
        message.setText("暂时无法确认支付结果，联系客服反馈此问题。");
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // The width comes from the dialog_width dimension. The color-0 drawable makes the window
        // background transparent, so only the custom layout's own background shows.
        wl.width = (int) getResources().getDimension(R.dimen.dialog_width);
        window.setAttributes(wl);
        window.setBackgroundDrawable(new ColorDrawable(0));

    }
}
