/*
 * Shows a bottom sheet that lists book VIP membership options and lets the user redeem the chosen
 * one with points or buy it with money. show() builds the window, and initViews splits
 * bookVip.items into points rows followed by price rows, picks a default row and draws each one.
 * selectItem keeps the highlighted row, the price summary and the action button in step. The
 * button calls redeemItem or createOrder, and both report back through handler to handleMessage,
 * which reacts to the message code. The dialog reference is static and shared by every instance,
 * so each show() first closes whichever dialog is stored.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.PayActivity;
import com.welrovex.danke.activity.ShareReadBookActivity;
import com.welrovex.danke.bean.BookVip;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.manager.PayManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.BaseJsonRequestData;
import com.welrovex.danke.net.data.OrdersUnionData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.bumptech.glide.Glide;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 读书会员 购买/兑换 对话框
 */
public class BookVipPayDialog implements MessageHandlerCallback {

    /**
     * Static so that the static dismissDialog() can reach it; every instance of this class writes
     * to the same reference.
     */
    private static AlertDialog dialog;

    private Activity activity;
    /**
     * Created on the first redeem and reused after that; only the redeem path shows it.
     */
    private LoadingDialog loadingDialog;

    private BookVip bookVip;
    private TextView pointsView;
    private TextView payPointView;
    private TextView vipInfoView;
    private RoundedImageView inviteImage;
    private TextView exchangeButton;

    private TextView payUnitView;
    private LinearLayout itemsContainer;

    /**
     * Index into orderItems and also into the children of itemsContainer, because rows are added
     * in list order. It is -1 when no row qualifies as the default.
     */
    private int selectedIndex = -1;
    /**
     * Rows in display order. An item with both points and price appears twice, once for each pay
     * type.
     */
    private ArrayList<BookVip.OrderItem> orderItems = new ArrayList<>();
    /**
     * Set by the createOrder callback just before it sends code 1; handleMessage reads it only for
     * that code.
     */
    private OrdersUnionData.OrdersUnionResponse orderResponse;

    /**
     * The single path through which both network callbacks report their results to handleMessage.
     */
    private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);

    /**
     * Stored as the tag of each row view, so selectItem can restyle a row it finds only by index.
     */
    private class ItemViewHolder{
        ImageView radioIcon;
        TextView titleView;
        TextView pointView;
        BookVip.OrderItem item;
        LinearLayout rootView;
    }

    public BookVipPayDialog(Activity activity, BookVip bookVip){
        this.activity = activity;
        this.bookVip = bookVip;
    }
    /**
     * Dismisses only when the dialog is showing, but always clears the reference, so a second call
     * does nothing.
     */
    public static void dismissDialog(){
        if(EmptyUtils.isNotEmpty(dialog)&&dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Requests a union order of type BOOKVIP for the given item id. If retCode is 0 and data is
     * present, it stores the order and sends code 1. Otherwise it sends code 2 with the server
     * message as obj, which handleMessage shows as a toast.
     */
    private void createOrder(long itemId) {
        OrdersUnionData ordersUnionData = new OrdersUnionData();
        try {
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("itemId",itemId);
            jsonObject.put("itemType","BOOKVIP");
            ordersUnionData.jsonObject = jsonObject;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        RequestApi.getInstance().unionOrder(ordersUnionData, new BaseRequest.BaseResponseListener<OrdersUnionData.OrdersUnionResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int retCode, String message, BaseResponse<OrdersUnionData.OrdersUnionResponse> response) {
                // A zero code with null data also goes to the failure branch, so handleMessage
                // never reads a null orderResponse for code 1.
                if(retCode == 0&&response.data != null){
                    orderResponse = response.data;
                    handler.sendEmptyMessage(1);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.obj = message;
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Shows the loading dialog and posts the row's id to the redeem endpoint. Success sends code 0
     * with the item id as obj, and failure sends -1 with the message. handleMessage closes the
     * loading dialog in both cases.
     */
    private void redeemItem(final BookVip.OrderItem orderItem) {
        if(loadingDialog == null){
            loadingDialog = new LoadingDialog(activity);
        }
        loadingDialog.showLoading();
        // The redeem response is parsed as plain BaseResponseData, because only retCode is used.
        BaseJsonRequestData ordersUnionData = new BaseJsonRequestData() {
            @Override
            public Class<?> getResponseDataClass() {
                return BaseResponseData.class;
            }
        };
        try {
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("id",orderItem.id);
            ordersUnionData.jsonObject = jsonObject;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        RequestApi.getInstance().postBookVipRedeem(ordersUnionData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData requestData, int retCode, String message, BaseResponse<BaseResponseData> response) {
                if(retCode == 0){
                    Message msg = handler.obtainMessage();
                    // The id travels in obj so that handleMessage can build the trade number
                    // without reading selectedIndex again.
                    msg.obj = orderItem.id;
                    msg.what = 0;
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.obj = message;
                    msg.what = -1;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * The old dialog is closed first. The dialog is shown before setContentView so the inflated
     * layout replaces the content that AlertDialog installs when it is first shown. Window
     * settings and initViews come after that.
     */
    public void show(){
        dismissDialog();
        View layoutView = View.inflate(activity, R.layout.dialog_book_vip_pay,null);

        // Gives the root a white background with a 12 corner radius; the transparent window set
        // below lets the rounded corners show.
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFFFFF", 12.0F);
        layoutView.findViewById(R.id.ll_dialog_root).setBackgroundDrawable(drawable);

        dialog = new AlertDialog.Builder(activity, R.style.full_screen_dialog).create();
        dialog.setCancelable(true);
        dialog.show();
        dialog.setContentView(layoutView);

        Window window = dialog.getWindow();
        // Removes the decor padding so that, with MATCH_PARENT width and BOTTOM gravity, the sheet
        // reaches both screen edges and sits at the bottom.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(0));
        initViews(layoutView);
    }

    /**
     * Binds the header text and banner, builds one row per entry in orderItems, picks the default
     * selection, then hands off to selectItem to fill the summary and the button.
     */
    private void initViews(View layoutView){
        layoutView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        pointsView = (TextView) layoutView.findViewById(R.id.dbve_tv_points);

        //“您当前积分：1562”
        pointsView.setText("您当前积分："+bookVip.points);

        payPointView = (TextView) layoutView.findViewById(R.id.dbve_tv_pay_point);
        vipInfoView = (TextView) layoutView.findViewById(R.id.dbve_tv_vip_info);
        exchangeButton = (TextView) layoutView.findViewById(R.id.dbve_tv_exchange);
        payUnitView = (TextView) layoutView.findViewById(R.id.abve_tv_pay_unit);

        inviteImage = (RoundedImageView) layoutView.findViewById(R.id.iv_invite);
        inviteImage.setCornerRadius(CommonUtils.dpToPx(12.0F));
        //banner
        if(bookVip.inviteVip != null){
            inviteImage.setVisibility(View.VISIBLE);
            // Banner width is the screen width minus 20dp and 10dp on each side, and the height
            // keeps a 315:50 ratio. Example: a 1080px screen at 3x density gives 1080 - 120 - 60 =
            // 900, and 900 * 50 / 315 = 142 after integer division.
            int width = CommonUtils.getScreenSize()[0] - 2 * CommonUtils.dpToPx(20.0F) - 2 * CommonUtils.dpToPx(10.0F);
            int height = width * 50 / 315;
            inviteImage.getLayoutParams().height = height;
            Glide.with(activity).load(bookVip.inviteVip.bannerRecUrl).into(inviteImage);

            inviteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    ShareReadBookActivity.startShareReadBookActivity(activity, -1L);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }else {
            inviteImage.setVisibility(View.GONE);
        }

        // Cleared because the list belongs to the instance, and show() can run again on the same
        // instance.
        orderItems.clear();
        //pay type 0: points, 1: price; points first
        for (BookVip.OrderItem orderItem : bookVip.items){
            if(orderItem.points > 0){
                orderItems.add(orderItem.createPayItem(0));
            }
        }
        for (BookVip.OrderItem orderItem : bookVip.items){
            if(orderItem.price > 0){
                orderItems.add(orderItem.createPayItem(1));
            }
        }
        // Picks the first points row the user can afford. If none is affordable, it picks the
        // first price row. Example: with 1562 points and rows [2000 pts, 1000 pts, ¥9.90], index 1
        // is chosen; with 500 points, index 2. With no price rows and nothing affordable,
        // selectedIndex keeps its earlier value, which is -1 on a new instance.
        for(int i=0;i<orderItems.size();i++){
            BookVip.OrderItem orderItem = orderItems.get(i);
            if(orderItem.getPayType() == 0){
                if(bookVip.points >= orderItem.points){
                    selectedIndex = i;
                    break;
                }
            } else if(orderItem.getPayType() == 1) {
                selectedIndex = i;
                break;
            }
        }

        itemsContainer = (LinearLayout) layoutView.findViewById(R.id.abve_ll_items);
        for(int i=0;i<orderItems.size();i++){
            final int position = i;
            final BookVip.OrderItem orderItem = orderItems.get(i);
            View childView = LayoutInflater.from(activity).inflate(R.layout.item_book_vip_pay, null);
            ItemViewHolder holder = new ItemViewHolder();
            holder.radioIcon = (ImageView) childView.findViewById(R.id.ibve_iv_radio);
            holder.titleView = (TextView) childView.findViewById(R.id.ibve_tv_title);
            holder.pointView = (TextView) childView.findViewById(R.id.ibve_tv_point);
            holder.item = orderItem;
            holder.titleView.setText(orderItem.title);
            holder.rootView = (LinearLayout) childView.findViewById(R.id.ibve_root);

            // Hides the divider on the first row so that separators appear only between rows.
            if(i == 0){
                childView.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            // A points row shows the number followed by a smaller unit. A price row shows the
            // cents value converted to yuan.
            if(orderItem.getPayType() == 0){
                // 10积分
                spannableStringBuilder.append(orderItem.points+" ");
                int start = spannableStringBuilder.length();
                spannableStringBuilder.append("积分");
                // The span covers only the unit text appended after start, at 11 dip.
                spannableStringBuilder.setSpan(new AbsoluteSizeSpan(11, true), start, spannableStringBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // ¥10
                spannableStringBuilder.append("¥");
                spannableStringBuilder.append(CommonUtils.formatCentsToYuan((double) orderItem.price));
            }
            holder.pointView.setText(spannableStringBuilder);

            // There are three looks: the selected row, a points row the user cannot afford
            // (greyed), and a selectable row.
            if(selectedIndex == i){
                holder.radioIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.icon_book_vip_item_select_blue));
                holder.titleView.setTextColor(Color.parseColor("#ffFFAF0A"));
                holder.pointView.setTextColor(Color.parseColor("#8A15213C"));
            } else if(orderItem.getPayType() == 0 && bookVip.points < orderItem.points){
                holder.radioIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.icon_book_vip_item_unselectable));
                holder.titleView.setTextColor(Color.parseColor("#FFC7CAD0"));
                holder.pointView.setTextColor(Color.parseColor("#FFC7CAD0"));
            } else {
                holder.radioIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.icon_book_vip_item_unselect));
                holder.pointView.setTextColor(Color.parseColor("#8A15213C"));
                holder.titleView.setTextColor(Color.parseColor("#FF333E55"));
            }

            childView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            childView.setTag(holder);
            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // Matches the grey state: taps on an unaffordable points row are ignored, and
                    // price rows can always be selected.
                    if(bookVip.points >= orderItem.points || orderItem.getPayType() == 1) {
                        selectItem(position);
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            itemsContainer.addView(childView);
        }
        // Applies the default. When selectedIndex is out of range, only the row styling is
        // attempted and the summary and button stay as inflated.
        selectItem(selectedIndex);
    }

    /**
     * Unstyles the previously selected row, then styles and records selectPos if it is in range.
     * It then rewrites the summary, the day text and the button's click action for whichever row
     * is now selected. An out-of-range selectPos leaves the old selection in place.
     */
    private void selectItem(int selectPos){

        // The range check lets the initial -1 pass through without touching any row.
        if(selectedIndex >= 0 && selectedIndex < itemsContainer.getChildCount()) {
            View childView = itemsContainer.getChildAt(selectedIndex);
            ItemViewHolder holder = (ItemViewHolder) childView.getTag();
            holder.radioIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.icon_book_vip_item_unselect));
            holder.titleView.setTextColor(Color.parseColor("#FF333E55"));
        }
        if(selectPos >= 0 && selectPos < itemsContainer.getChildCount()){
            selectedIndex = selectPos;
            View childView = itemsContainer.getChildAt(selectedIndex);
            ItemViewHolder holder = (ItemViewHolder) childView.getTag();
            holder.radioIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.icon_book_vip_item_select_blue));
            holder.titleView.setTextColor(Color.parseColor("#FFFFAF0A"));
        }

        // Stops before any text is changed when no valid row is selected.
        if(selectedIndex < 0 || selectedIndex >= orderItems.size()){
            return;
        }
        BookVip.OrderItem orderItem = orderItems.get(selectedIndex);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // A points row sets the button to redeem, and a price row sets it to create an order. A
        // fresh listener replaces the old one on every selection.
        if(orderItem.getPayType() == 0){
            exchangeButton.setText("确定兑换");
            // 10积分
            spannableStringBuilder.append(orderItem.points+" ");
            int start = spannableStringBuilder.length();
            spannableStringBuilder.setSpan(new AbsoluteSizeSpan(11, true), start, spannableStringBuilder.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            exchangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // Checks the index again at click time and uses the current selection.
                    if(selectedIndex >= 0 && selectedIndex < orderItems.size()){
                        redeemItem(orderItems.get(selectedIndex));
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        } else {
            payUnitView.setText("");
            exchangeButton.setText("确定购买");
            // ¥10
            spannableStringBuilder.append("¥");
            spannableStringBuilder.append(CommonUtils.formatCentsToYuan((double) orderItem.price));

            exchangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    if(selectedIndex >= 0 && selectedIndex < orderItems.size()){
                        createOrder(orderItems.get(selectedIndex).id);
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
        payPointView.setText(spannableStringBuilder);
        // The day count comes from the selected row, whatever its pay type.
        vipInfoView.setText("兑换"+orderItem.days+"天会员");
    }

    @Override
    public void handleMessage(Message msg) {
        if(msg.what == 0){
            //success
            loadingDialog.dismiss();
            // Records a trade number made of the BOOKVIP_ prefix and the item id; for example, id
            // 12 gives BOOKVIP_12. It then notifies listeners of the purchase and closes the
            // sheet.
            PayManager.getInstance().setOutTradeNo("BOOKVIP_" + msg.obj);
            PayManager.getInstance().notifyBought();
            dismissDialog();
        } else if (msg.what == -1 || msg.what == 2){
            //fail
            if(loadingDialog != null){
                loadingDialog.dismiss();
            }
            // For both failure codes, obj holds the server message string.
            T.showShort(activity, (String) msg.obj);
        } else if(msg.what == 1){
            // A free order completes here without payment. Otherwise PayActivity opens with the
            // order and its details as extras. The sheet closes in both cases.
            if(orderResponse.isFree){
                PayManager.getInstance().setOutTradeNo("BOOKVIP_" + orderResponse.itemId);
                PayManager.getInstance().notifyBought();

                CommonUtils.trackPurchase("BOOKVIP_",orderResponse.title);
            } else {
                Intent intent = new Intent(activity, PayActivity.class);
                intent.putExtra("order",orderResponse );
                intent.putExtra("itemType", "BOOKVIP");
                intent.putExtra("itemPrice", orderResponse.amount);
                intent.putExtra("itemId", orderResponse.itemId);
                intent.putExtra("title", orderResponse.title);
                intent.putExtra("teacherName", orderResponse.author);
                intent.putExtra("albumType", "");
                activity.startActivity(intent);
            }
            dismissDialog();
        }
    }
}
