/*
 * Wraps WeChat Pay and the handling of payment results. sendWxPay stores the order number in
 * outTradeNo and sends a PayReq built from the server's JSON. notifyBought later reads that same
 * order number: it marks the order paid, derives an id and item id from it, broadcasts a refresh
 * and updates PayActivity. The three show methods pass a result to PayingActivity and start it
 * with a paystate extra of 0, -1 or -2 when the static call returns false.
 */
package com.welrovex.danke.manager;

import android.content.Context;
import android.content.Intent;

import com.welrovex.danke.activity.PayActivity;
import com.welrovex.danke.activity.PayingActivity;
import com.welrovex.danke.global.MyApplication;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 支付管理类
 */

public class PayManager {
    private static PayManager instance;
    /**
     * Only written, in notifyBought, with order numbers mapped to true.
     */
    private HashMap<String, Boolean> paidMap;//已支付订单号
    /**
     * Shared between sendWxPay or setOutTradeNo, which set it, and notifyBought, which reads it;
     * it is never cleared.
     */
    private String outTradeNo;

    /**
     * Built with the application context when the instance is created and registered with the same
     * app id in the constructor.
     */
    IWXAPI wxApi = WXAPIFactory.createWXAPI(MyApplication.getInstance(), "YOUR_WECHAT_APP_ID", true);

    private PayManager() {
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        paidMap = new HashMap<>();
    }

    public synchronized static PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }
        return instance;
    }

    /**
     * 支付成功
     *
     * @param context
     */
    public void showPaySuccess(Context context) {
        // The activity is started only when the static call returns false.
        boolean isShow = PayingActivity.onSuccess();
        if (!isShow) {
            Intent intent = new Intent(context, PayingActivity.class);
            intent.putExtra("paystate", 0);
            context.startActivity(intent);
        }
    }

    /**
     * 支付失败
     *
     * @param context
     */
    public void showPayFailed(Context context) {
        boolean isShow = PayingActivity.onFailed();
        if (!isShow) {
            Intent intent = new Intent(context, PayingActivity.class);
            intent.putExtra("paystate", -1);
            context.startActivity(intent);
        }
    }

    /**
     * 支付取消
     *
     * @param context
     */
    public void showPayCancelled(Context context) {
        boolean isShow = PayingActivity.checkToFinish();
        if (!isShow) {
            Intent intent = new Intent(context, PayingActivity.class);
            intent.putExtra("paystate", -2);
            context.startActivity(intent);
        }
    }


    /**
     * 通知购买成功
     */
    public void notifyBought() {
        // Without an order number nothing is recorded or broadcast, and PayActivity is not
        // updated.
        if(EmptyUtils.isEmpty(outTradeNo)){
            return;
        }
        paidMap.put(outTradeNo, true);
        // 发送广播
        String id = outTradeNo.split("_")[0];
        long itemId = Long.parseLong(outTradeNo.split("_")[1]);
        // GROUPON is checked first, so such an order is flagged as a groupon even if it contains
        // another marker. Any other marker broadcasts false, and an order with no marker sends no
        // broadcast but still updates PayActivity.
        if (outTradeNo.endsWith("GROUPON")) {
            broadcastBought(id, itemId, true);
        } else if (outTradeNo.contains("ALBUM_")) {
            broadcastBought(id, itemId, false);
        } else if (outTradeNo.contains("PACKAGE_")) {
            broadcastBought(id, itemId, false);
        } else if (outTradeNo.contains("LIVE_")) {
            broadcastBought(id, itemId, false);
        } else if (outTradeNo.contains("VIDEO_")) {
            broadcastBought(id, itemId, false);
        } else if (outTradeNo.contains("BOOKVIP_")) {
            broadcastBought(id, itemId, false);
        }
        PayActivity.boughtSuccess();
        PayActivity.checkToFinish();
    }

    private void broadcastBought(String id, long itemId, boolean isGroupon) {
        Intent intent = new Intent();
        intent.setAction("com.welrovex.danke.refreshbought");
        // The extra's key is the id string itself, and its value is the item id.
        intent.putExtra(id, itemId);
        intent.putExtra("groupon", isGroupon);
        MyApplication.getInstance().sendBroadcast(intent);
    }


    /**
     * 微信支付
     *
     * @param context
     */
    public void sendWxPay(String jsonString, String outTradeNo, Context context) {
        // Stored before parsing, so notifyBought can still use it even if the JSON turns out to be
        // invalid.
        this.outTradeNo = outTradeNo;
        PayReq request = new PayReq();
        try {
            // A missing key or malformed JSON throws; the exception is caught and printed, and no
            // request is sent.
            JSONObject obj = new JSONObject(jsonString);
            request.appId = obj.getString("appid");
            request.partnerId = obj.getString("partnerid");
            request.prepayId = obj.getString("prepayid");//预支付交易会话ID
            request.packageValue = obj.getString("package");//扩展字段
            request.nonceStr = obj.getString("noncestr");//随机字符串
            request.timeStamp = obj.getString("timestamp");//时间戳
            request.sign = obj.getString("sign");
            wxApi.sendReq(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }
}
