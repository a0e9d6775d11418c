/*
 * Shows a bottom sheet that lists the albums of one series package with its price, and turns a tap
 * on the pay button into an order request. requestOrder shows a loading dialog and calls
 * RequestApi.unionOrder. The response listener either stores the order in orderResponse and posts
 * message 0, or posts -1 with an error text, through handler, which was built with this object as
 * its MessageHandlerCallback. handleMessage then marks a free package as bought through
 * PayManager, or starts PayActivity with the order, and closes the sheet. The sheet lives in a
 * static field, so only one of these dialogs is tracked at a time.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.PayActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.manager.PayManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetAlbumDetailData;
import com.welrovex.danke.net.data.GetSeriesData;
import com.welrovex.danke.net.data.OrdersUnionData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import org.json.JSONObject;

public class PurchaseDialog implements MessageHandlerCallback {

    /**
     * Shared by every instance; show and dismissDialog replace or clear it, so a second show
     * closes the first sheet.
     */
    private static AlertDialog dialog;
    private Activity activity;
    /**
     * Carries the results of the network callback to handleMessage; requestOrder writes
     * orderResponse before posting, so the value is there when message 0 is read.
     */
    private Handler handler = new HandlerHolder.WeakHandler(this);
    /**
     * Everything displayed is read from this object (title, price, originalPrice, id and albums),
     * and albums must be non-null for the list adapter.
     */
    private GetSeriesData.Package seriesPackage;
    /**
     * Created lazily on the first pay tap and reused for later taps; handleMessage dismisses it,
     * so requestOrder must have run first.
     */
    private LoadingDialog loadingDialog;
    private OrdersUnionData.OrdersUnionResponse orderResponse;
    public PurchaseDialog(Activity activity,GetSeriesData.Package seriesPackage) {
        this.activity = activity;
        this.seriesPackage = seriesPackage;
    }

    /**
     * 关闭dialog
     */
    public static void dismissDialog() {
        // Works when no sheet exists: the check skips dismiss, and the field is cleared in either
        // case so a later show starts fresh.
        if(EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = null;
    }

    @Override
    public void handleMessage(Message msg) {
        // what 0 means success with orderResponse already set; what -1 carries the error text in
        // obj. Any other value is ignored and leaves the loading dialog up.
        if(msg.what==0){
            loadingDialog.dismiss();
            // A free order skips payment: the trade number is PACKAGE_ plus the package id, e.g.
            // PACKAGE_42, and PayManager is told the item is bought.
            if(orderResponse.isFree){
                PayManager.getInstance().setOutTradeNo("PACKAGE_" + seriesPackage.id);
                PayManager.getInstance().notifyBought();
            }else{
                Intent intent = new Intent(activity, PayActivity.class);
                intent.putExtra("order", orderResponse);
                intent.putExtra("itemType", "PACKAGE");
                intent.putExtra("itemPrice", seriesPackage.price);
                intent.putExtra("itemId", seriesPackage.id);
                intent.putExtra("title", seriesPackage.title);
                // Reads the first album, so a paid package needs at least one album or this
                // throws.
                intent.putExtra("teacherName", seriesPackage.albums[0].author);
                activity.startActivity(intent);
            }
            // Runs for both free and paid orders, so the sheet closes once the order succeeds; on
            // error it stays open and the user can tap pay again.
            dismissDialog();
        }else if(msg.what==-1){
            loadingDialog.dismiss();
            T.showShort(activity, (String) msg.obj);
        }
    }

    public void show(){
        // Closes any sheet left by an earlier call before the static field is reassigned.
        dismissDialog();

        View view= View.inflate(activity, R.layout.dialog_purchase,null);
        GradientDrawable gd = CommonUtils.createCornerDrawable("#FFFFFF", 12);
        view.findViewById(R.id.ll_dialog_root).setBackgroundDrawable(gd);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        ListView listView = (ListView) view.findViewById(R.id.list_purchase);
        listView.setAdapter(new AlbumAdapter());
        // Caps the list so that the list plus 125dp of surrounding content fits the screen. For
        // example, with a 1920px screen and 125dp as 375px, a measured list of 1800px gives 2175 >
        // 1920 and is cut to 1545px, after which it scrolls. Shorter lists keep their layout
        // height.
        int listHeight = CommonUtils.getListViewHeight(listView);
        int screenHeight = CommonUtils.getScreenSize()[1];
        if(listHeight + CommonUtils.dpToPx(125) > screenHeight){
            listHeight = screenHeight - CommonUtils.dpToPx(125);
            // The cast requires the list's parent in dialog_purchase to be a LinearLayout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listView.getLayoutParams();
            lp.height = listHeight;
            listView.setLayoutParams(lp);
        }

        TextView priceView = (TextView) view.findViewById(R.id.tv_purchase_price);
        TextView originalView = (TextView) view.findViewById(R.id.tv_purchase_original);
        TextView payView = (TextView) view.findViewById(R.id.tv_purchase_pay);

        // A zero or negative price shows the 免费 label instead of an amount.
        if(seriesPackage.price<=0){
            priceView.setText("免费");
        }else{
            priceView.setText("¥" + CommonUtils.formatCentsToYuan(seriesPackage.price));
        }

        // The original price is shown only when it exceeds the selling price; if it is equal or
        // lower, the view is hidden entirely.
        if(seriesPackage.originalPrice>seriesPackage.price){
            originalView.setText("原价¥" + CommonUtils.formatCentsToYuan(seriesPackage.originalPrice));
        }else{
            originalView.setVisibility(View.GONE);
        }

        payView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                requestOrder();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // The content view is set after show so it replaces the default AlertDialog layout
        // installed during show; the window settings that follow also act on the shown window.
        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        // Zero decor padding, parent width, bottom gravity and a transparent window background
        // together make the rounded view a full-width sheet held to the bottom edge.
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        dialogWindow.getDecorView().setPaddingRelative(0, 0, 0, 0);
        dialogWindow.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Each tap sends a new order request, with the loading dialog shown while it runs.
     */
    private void requestOrder(){
        if(loadingDialog==null) loadingDialog = new LoadingDialog(activity);
        loadingDialog.showLoading();

        OrdersUnionData data = new OrdersUnionData();
        // If building the JSON fails, the exception is logged and the request is still sent with
        // whatever data.jsonObject holds.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("itemId", seriesPackage.id);
            jsonObject.put("itemType", "PACKAGE");
            data.jsonObject = jsonObject;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        RequestApi.getInstance().unionOrder(data, new BaseRequest.BaseResponseListener<OrdersUnionData.OrdersUnionResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errCode, String errMsg, BaseResponse<OrdersUnionData.OrdersUnionResponse> response) {
                // A zero errCode with a null data body is treated as a failure.
                if(errCode==0 && response.data!=null){
                    orderResponse = response.data;
                    Message message = handler.obtainMessage();
                    message.what = 0;
                    handler.sendMessage(message);
                }else{
                    Message message =  handler.obtainMessage();
                    // Falls back to 获取订单失败 when no message arrives, so handleMessage always
                    // receives a String to show.
                    if(errMsg!=null && errMsg.length()>0){
                        message.obj = errMsg;
                    }else{
                        message.obj = "获取订单失败";
                    }
                    message.what =  -1;
                    handler.sendMessage(message);
                }
            }
        });

    }

    private class AlbumItemViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private TextView priceView;
    }

    /**
     * Binds one row per entry of seriesPackage.albums; row ids are just the positions.
     */
    private class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return seriesPackage.albums.length;
        }

        @Override
        public Object getItem(int position) {
            return seriesPackage.albums[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlbumItemViewHolder holder;
            View view;
            // A new row is inflated and its three TextViews cached in the tag only when no
            // recycled view is given; recycled rows reuse the cached holder.
            if(convertView==null){
                holder = new AlbumItemViewHolder();
                view = LayoutInflater.from(activity).inflate(R.layout.item_list_purchase, null);
                holder.titleView = (TextView) view.findViewById(R.id.tv_purchase_title);
                holder.subtitleView = (TextView) view.findViewById(R.id.tv_purchase_subtitle);
                holder.priceView = (TextView) view.findViewById(R.id.tv_purchase_price);
                view.setTag(holder);
            }else{
                view = convertView;
                holder = (AlbumItemViewHolder) view.getTag();
            }
            GetAlbumDetailData.AlbumDetailResponse album = seriesPackage.albums[position];
            // The row title joins the package and album titles, e.g. Series | Album one.
            holder.titleView.setText(seriesPackage.title + " | " + album.title);
            holder.subtitleView.setText(album.subtitle);
            // Rows show each album's own originalPrice, not a share of the package price; zero or
            // less shows 免费.
            if(album.originalPrice<=0){
                holder.priceView.setText("免费");
            }else{
                holder.priceView.setText("¥" + CommonUtils.formatCentsToYuan(album.originalPrice));
            }
            return view;
        }
    }
}
