/*
 * Shows a confirm-order screen for buying a course or album, lets the user pick Alipay or WeChat
 * Pay and a coupon, and starts payment. onCreate copies the launcher's intent extras into fields.
 * initData then renders prices and the coupon label, and updateCouponPrice re-renders them
 * whenever the pay method or coupon changes. The pay button calls requestPrepay, and its server
 * reply comes back as a Message on handler for handleMessage: a finished purchase notifies
 * PayManager, anything else opens PayingActivity with the prepay data. Prices are integer cents,
 * shown as yuan, and a static currentInstance lets callers outside the activity finish this
 * screen.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.FoldableListAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.callback.DebouncedClickListener;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.manager.PayManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetCouponsData;
import com.welrovex.danke.net.data.OrdersPrepayData;
import com.welrovex.danke.net.data.OrdersUnionData;
import com.welrovex.jdxkcompoents.utils.T;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The handler below is built with this activity as its callback, which is why the class implements
 * MessageHandlerCallback; network replies reach the screen only through that handler.
 */
public class PayActivity extends BaseActivity implements MessageHandlerCallback {
    /**
     * 普通支付 Activity: 课程/专辑用一种Activity
     */

    private final Handler handler = new HandlerHolder.WeakHandler(this);
    private TextView titleText;     //课程名
    private ListView orderItemsList;    // 如果是打包销售的专辑, 则显示每个子项
    private CheckBox aliCheck;      //支付宝选择项
    private CheckBox wechatCheck;    //微信支付
    private RelativeLayout aliLayout;    //支付宝选择区域整体
    private FrameLayout aliIconFrame;
    private RelativeLayout weichatLayout;       //微信支付方式选择整体
    private FrameLayout weichatIconFrame;
    private TextView priceText;
    private TextView priceDescText;
    private FrameLayout payButton;
    private TextView payButtonText;
    private ImageView payButtonIcon;
    private GradientDrawable weichatButtonBackground;
    private GradientDrawable aliButtonBackground;
    //优惠券选择项
    private GetCouponsData.GetCouponsResponse.Coupon selectedCoupon;
    private TextView couponText;
    private LinearLayout couponLayout;
    /**
     * -1 means no coupon chosen; the value is handed to SelectCouponsActivity and replaced by the
     * "selectPos" it returns.
     */
    private int selectedCouponPos = -1;
    private TextView payPriceText;

    /**
     * Read without null checks by initData, updateCouponPrice, requestPrepay and the coupon
     * picker, so the launcher must always supply an "order" extra.
     */
    private OrdersUnionData.OrdersUnionResponse order;
    private String title;   // 课程名/专辑名
    private String itemType;      //购买项目类别
    private long itemId;         //专辑/课程 Id
    /**
     * Amount in cents, as formatCentsToYuan implies; -1 when the extra is absent.
     */
    private int itemPrice;      //项目价格
    private String teacherName;

    private IWXAPI wxApi;
    /**
     * Set only in requestPrepay, to "WECHAT" or "ALIPAY", then sent as orderType and forwarded to
     * PayingActivity as payType.
     */
    private String payMethod;

    private LinearLayout orderDetailLayout;

    private FoldableListAdapter orderItemsAdapter;
    /**
     * Read from the "groupon" extra, which startPayActivity does not put, so it stays false when
     * launched through that method; when true, "_GROUPON" is appended to the trade key.
     */
    private boolean isGroupon;
    /**
     * Read from the "albumType" extra, which startPayActivity also does not put, so it is null
     * there; it is only forwarded to PayingActivity.
     */
    private String albumType;

    /**
     * Set in onStart and cleared in onDestroy, so it points to the latest started instance until
     * that one is destroyed, stopped or not.
     */
    private static PayActivity currentInstance;

    /**
     * The extra keys written here must match those read in onCreate; the seven arguments map
     * one-to-one onto extras.
     */
    public static void startPayActivity(Context context, OrdersUnionData.OrdersUnionResponse order, int itemPrice,
                                        long itemId, String title, String itemType, String teacherName) {
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("order", order);
        intent.putExtra("itemType", itemType);
        intent.putExtra("itemPrice", itemPrice);
        intent.putExtra("itemId", itemId);
        intent.putExtra("title", title);
        intent.putExtra("teacherName", teacherName);
        context.startActivity(intent);
    }

    /**
     * Does nothing when no instance is started or alive.
     */
    public static void checkToFinish() {
        if (currentInstance != null) {
            currentInstance.finish();
        }
    }

    public static void boughtSuccess() {
        if (currentInstance != null) {
            long itemId = currentInstance.itemId;
        }
    }


    @Override
    public void handleMessage(Message msg) {
        // 0 and -1 come from the prepay callback in requestPrepay; 6 and -1000 are handled here
        // but not sent anywhere in this class.
        switch (msg.what) {
            case 0: {
                commonPopUp.dismiss();
                String json = (String) msg.obj;
                // A body of "success" means the order needed no further payment step, so the
                // purchase is finished here instead of opening PayingActivity.
                if ("success".equals(json)) {
                    T.showShort(this, "购买成功");
                    // The 300 ms delay lets the toast show before PayManager is told; the trade
                    // key is itemType and itemId joined by "_", so type "ALBUM" with id 42 gives
                    // "ALBUM_42", or "ALBUM_42_GROUPON" for a group buy.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isGroupon) {
                                PayManager.getInstance().setOutTradeNo(itemType + "_" + itemId + "_GROUPON");
                            }
                            else {
                                PayManager.getInstance().setOutTradeNo(itemType + "_" + itemId);
                            }
                            PayManager.getInstance().notifyBought();
                            CommonUtils.trackPurchase(itemType, title);
                        }
                    }, 300);
                } else {
                    // Any other body is the prepay payload; PayingActivity gets it as "json" along
                    // with the same trade key built above, so both screens identify the purchase
                    // the same way.
                    Intent intent = new Intent(PayActivity.this, PayingActivity.class);
                    intent.putExtra("json", json);
                    intent.putExtra("paystate", 1);
                    intent.putExtra("payType", payMethod);
                    if (isGroupon) {
                        intent.putExtra("key", itemType + "_" + itemId + "_GROUPON");
                    }
                    else {
                        intent.putExtra("key", itemType + "_" + itemId);
                    }
                    intent.putExtra("itemId", itemId);
                    // Appending "" turns the numeric order id into the string extra PayingActivity
                    // reads.
                    intent.putExtra("orderId", order.id + "");
                    intent.putExtra("title", title);
                    intent.putExtra("price", itemPrice);
                    intent.putExtra("itemType", itemType);
                    intent.putExtra("albumType", albumType);
                    intent.putExtra("isPresent", order.isPresent);
                    intent.putExtra("groupon", isGroupon);
                    startActivity(intent);
                }
            }
            break;
            // Same completion path as the "success" case of 0, without a payload to inspect.
            case 6: { //购买完成
                commonPopUp.dismiss();
                T.showShort(this, "购买成功");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isGroupon) {
                            PayManager.getInstance().setOutTradeNo(itemType + "_" + itemId + "_GROUPON");
                        }
                        else {
                            PayManager.getInstance().setOutTradeNo(itemType + "_" + itemId);
                        }
                        PayManager.getInstance().notifyBought();
                        CommonUtils.trackPurchase(itemType, title);
                    }
                }, 300);
            }
            break;
            // On a failed prepay the error text, or the fallback from requestPrepay, is toasted
            // and the screen closes 300 ms later so the toast is seen first.
            case -1: {
                commonPopUp.dismiss();
                T.showShort(this, (String) msg.obj);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 300);
            }
            break;
            case -1000: {
                finish();
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        // Runs before the extras are read. It only binds views and listeners; the text is filled
        // in by initData after the fields are set.
        initView();
        // 启动时传来的参数
        order = (OrdersUnionData.OrdersUnionResponse) getIntent().getSerializableExtra("order");
        // Missing extras fall back to -1 for ids and prices, null for strings and false for the
        // group-buy flag.
        itemId = getIntent().getLongExtra("itemId", -1);
        title = getIntent().getStringExtra("title");
        itemType = getIntent().getStringExtra("itemType");
        itemPrice = getIntent().getIntExtra("itemPrice", -1);
        teacherName = getIntent().getStringExtra("teacherName");
        albumType = getIntent().getStringExtra("albumType");
        isGroupon = getIntent().getBooleanExtra("groupon", false);
        titleText.setText(title);
        initData();

        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        // With no stored token or uid the user is sent to LoginFirstActivity and this screen
        // finishes; the views were already filled by initData, so order must be valid even then.
        String token = SharedPrefsStore.getInstance().getString("last_login", "token", "");
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1);
        if (token.length() <= 0 || uid == -1) {
            startActivity(new Intent(this, LoginFirstActivity.class));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("order_name", title);
            jsonObject.put("order_price", itemPrice);

            // Same discount rule as updateCouponPrice; a fixed coupon of 800 on a price of 500
            // reports 500, never more than the price.
            int preferentialPrice = 0;
            if (selectedCoupon != null) {
                // Mirrors updateCouponPrice. With PERCENT_DISCOUNT the amount is the percent
                // paid: a price of 1000 and an amount of 80 give a discount of 1000 * 0.2 = 200.
                if ("PERCENT_DISCOUNT".equals(selectedCoupon.type)) {
                    preferentialPrice = itemPrice * (100 - selectedCoupon.amount) / 100;
                } else {
                    preferentialPrice = itemPrice < selectedCoupon.amount ? itemPrice : selectedCoupon.amount;
                }
            }

            jsonObject.put("order_coupon", preferentialPrice);
            // Runs on every resume, and since onActivityResult is delivered before onResume, the
            // reported coupon reflects a selection just returned from the picker.
            SensorsDataAPI.sharedInstance().track("visitOrder", jsonObject);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on start rather than create so the most recently shown instance is the one
        // checkToFinish closes.
        currentInstance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared here so the static field stops pointing at a destroyed activity.
        currentInstance = null;
    }

    private void initView() {
        titleText = (TextView) findViewById(R.id.tv_title_name);
        orderItemsList = (ListView) findViewById(R.id.list_order_items);
        wechatCheck = (CheckBox) findViewById(R.id.wechat_pay);
        weichatLayout = (RelativeLayout) findViewById(R.id.layout_weichat);
        weichatIconFrame = (FrameLayout) findViewById(R.id.weichat_icon);
        // Icon circles and pay-button backgrounds are separate drawables, so swapping the button
        // background never changes the icons.
        GradientDrawable weichatCicleDrawable = CommonUtils.createCornerDrawable("#00C800", 30);
        weichatIconFrame.setBackgroundDrawable(weichatCicleDrawable);
        aliIconFrame = (FrameLayout) findViewById(R.id.ali_icon);
        GradientDrawable aliCicleDrawable = CommonUtils.createCornerDrawable("#0099FF", 30);
        aliIconFrame.setBackgroundDrawable(aliCicleDrawable);
        aliCheck = (CheckBox) findViewById(R.id.ali_pay);
        aliLayout = (RelativeLayout) findViewById(R.id.layout_ali);
        priceText = (TextView) findViewById(R.id.tv_price);
        priceDescText = (TextView) findViewById(R.id.tv_price_desc);
        payButton = (FrameLayout) findViewById(R.id.bt_pay);
        payButtonText = (TextView) findViewById(R.id.bt_pay_tv);
        payButtonIcon = (ImageView) findViewById(R.id.bt_pay_iv);
        orderDetailLayout = (LinearLayout) findViewById(R.id.order_detail);
        aliButtonBackground = CommonUtils.createCornerDrawable("#0099FF", 30);
        weichatButtonBackground = CommonUtils.createCornerDrawable("#00C800", 30);


        // Checking one method unchecks the other; the listeners act only when b is true, so the
        // programmatic uncheck does not call updateCouponPrice again.
        aliCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    wechatCheck.setChecked(false);
                    updateCouponPrice();
                }
            }
        });

        wechatCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    aliCheck.setChecked(false);
                    updateCouponPrice();
                }
            }
        });

        aliLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking an already checked box fires no change event, so a repeat tap on the
                // row does nothing.
                aliCheck.setChecked(true);
            }
        });

        weichatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wechatCheck.setChecked(true);
            }
        });

        // Pay starts the prepay request.
        payButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                requestPrepay();
            }
        });

        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.title_text)).setText("确认订单");

        couponLayout = (LinearLayout) findViewById(R.id.ll_coupon);
        couponText = (TextView) findViewById(R.id.tv_coupon);
        payPriceText = (TextView) findViewById(R.id.tv_pay_price);

        couponLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is the one onActivityResult tests for.
                SelectCouponsActivity.actionToSelectCouponActivity(PayActivity.this, 1, selectedCouponPos, order);
            }
        });

    }

    /**
     * The amount is in cents and includes any coupon; if neither method is checked the button is
     * left as it was.
     */
    private void updatePayButton(float couponPrice) {
        if (aliCheck.isChecked()) {
            payButton.setBackgroundDrawable(aliButtonBackground);
            payButtonIcon.setImageResource(R.drawable.ali_pay_icon);
            payButtonText.setText("支付宝支付 " + CommonUtils.formatCentsToYuan(couponPrice) + "元");
        } else if (wechatCheck.isChecked()) {
            payButton.setBackgroundDrawable(weichatButtonBackground);
            payButtonIcon.setImageResource(R.drawable.weichat_pay_icon);
            payButtonText.setText("微信支付 " + CommonUtils.formatCentsToYuan(couponPrice) + "元");
        }
    }

    private void initData() {
        priceText.setText(CommonUtils.formatCentsToYuan((float) itemPrice) + "元");
        priceDescText.setText(CommonUtils.formatCentsToYuan((float) itemPrice) + "元");
        payPriceText.setText(CommonUtils.formatCentsToYuan(itemPrice) + "元");
        // The coupon label shows either the number of usable coupons or the none-available text;
        // updateCouponPrice repeats this when no coupon is chosen.
        if (order.availableCoupons != null && order.availableCoupons.length > 0) {
            couponText.setText(order.availableCoupons.length + "张可用");
            couponText.setTextColor(Color.parseColor("#ff5a32"));
        } else {
            couponText.setText("无可用优惠券");
            couponText.setTextColor(Color.parseColor("#999999"));
        }
        // The item list appears only for bundles with more than one album name; a single item is
        // already shown by the title.
        if (order.albumNames != null && order.albumNames.length > 1) {
            orderDetailLayout.setVisibility(View.VISIBLE);
            orderItemsAdapter = new FoldableListAdapter(this, orderItemsList, order.albumNames);
            orderItemsList.setAdapter(orderItemsAdapter);
            // A ListView inside this layout would otherwise not size to its rows, so the height is
            // set from its items.
            CommonUtils.fixListViewHeight(orderItemsList);
        } else {
            orderDetailLayout.setVisibility(View.GONE);
        }
        // No coupon is chosen yet at this point, so the button shows the full price.
        updatePayButton(itemPrice);
    }

    private void requestPrepay() {
        HashMap<String, String> paperMap = new HashMap<>();
        // Exactly one method must be checked; with none, a toast asks for a choice and no request
        // is sent.
        if (wechatCheck.isChecked()) {
            paperMap.put("source", "weixin");
            payMethod = "WECHAT";
            // Checked before the loading popup is shown, so a missing WeChat client returns
            // without leaving a loader on screen.
            if (!wxApi.isWXAppInstalled()) {
                T.showShort(this, "微信客户端未安装");
                return;
            }
        } else if (aliCheck.isChecked()) {
            paperMap.put("source", "alipay");
            payMethod = "ALIPAY";
        } else {
            T.showShort(this, "请选择支付方式");
            return;
        }
        // The analytics event records only the chosen source, before the request is made.
        MobclickAgent.onEvent(this, "Purchase_pay", paperMap);
        showLoading();
        OrdersPrepayData data = new OrdersPrepayData();
        try {
            JSONObject object = new JSONObject();
            object.put("orderId", order.id);
            object.put("orderType", payMethod);
            // couponId is sent only when a coupon is chosen; the discount itself is not sent.
            if (selectedCoupon != null) {
                object.put("couponId", selectedCoupon.id);
            }
            data.jsonObject = object;

            addJsonRequest(RequestApi.getInstance().prepayOrder(data, new BaseRequest.BaseResponseListener<OrdersPrepayData.OrdersPrepayResponse>() {
                @Override
                public void onResponse(BaseRequestData baseData, int errCode, String errMsg, BaseResponse<OrdersPrepayData.OrdersPrepayResponse> response) {
                    // On success the payload goes to handleMessage as what 0; the callback does no
                    // UI work itself.
                    if (errCode == 0) {
                        Message msg = handler.obtainMessage();
                        msg.obj = response.data.object;
                        msg.what = 0;
                        handler.sendMessage(msg);

                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = -1;
                        msg.obj = errMsg;
                        // An empty or null server message is replaced so the -1 toast always has
                        // text.
                        if (errMsg == null || errMsg.length() <= 0) {
                            msg.obj = "获取订单失败";
                        }
                        handler.sendMessage(msg);
                    }
                }
            }));
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    /**
     * Recomputes the discount, the payable price, the pay button and the coupon label from
     * selectedCoupon and itemPrice; called on method change and after a coupon is picked.
     */
    private void updateCouponPrice() {
        if (selectedCoupon != null) {
            int preferentialPrice = 0;
            if ("PERCENT_DISCOUNT".equals(selectedCoupon.type)) {
                // The amount is the percent paid, and integer division drops the remainder: 999
                // cents at amount 85 gives 999 * 15 / 100 = 149 cents off, leaving 850.
                preferentialPrice = itemPrice * (100 - selectedCoupon.amount) / 100;
            } else {
                // A fixed coupon is capped at the price, so the payable amount never drops below
                // zero: price 500 with coupon 800 gives 500 off and 0 to pay.
                preferentialPrice = itemPrice < selectedCoupon.amount ? itemPrice : selectedCoupon.amount;
            }
            couponText.setText("-" + CommonUtils.formatCentsToYuan(preferentialPrice) + "元");
            couponText.setTextColor(Color.parseColor("#ff5a32"));
            // The payable label and pay button both use itemPrice minus the discount.
            payPriceText.setText(CommonUtils.formatCentsToYuan(itemPrice - preferentialPrice) + "元");
            updatePayButton(itemPrice - preferentialPrice);
        } else {
            payPriceText.setText(CommonUtils.formatCentsToYuan(itemPrice) + "元");
            updatePayButton(itemPrice);

            if (order.availableCoupons != null && order.availableCoupons.length > 0) {
                couponText.setText(order.availableCoupons.length + "张可用");
                couponText.setTextColor(Color.parseColor("#ff5a32"));
            } else {
                couponText.setText("无可用优惠券");
                couponText.setTextColor(Color.parseColor("#999999"));
            }
        }
    }

    public void showLoading() {
        commonPopUp.showLoadingText(getString(R.string.loading));
    }

    @Override
    public boolean playerNeedShow() {
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelling the picker or returning no data leaves the current coupon unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            selectedCouponPos = data.getIntExtra("selectPos", -1);
            // A negative position clears the coupon, which restores the full price and the
            // available-count label.
            if (selectedCouponPos < 0) {
                selectedCoupon = null;
            } else {
                // The chosen coupon object comes back as the serialized "data" extra alongside its
                // position.
                selectedCoupon = (GetCouponsData.GetCouponsResponse.Coupon) data.getExtras().getSerializable("data");
            }

            updateCouponPrice();
        }
    }
}
