/*
 * Bottom sheet that lets the user spend points on a VIP membership period. The constructor filters
 * the offered items, bindViews draws one row per item plus the selected item's price and day
 * count, and selectItem moves the highlight when an affordable row is tapped. Pressing exchange
 * calls exchange, which shows a spinner and posts the item id to the redeem request. The response
 * becomes a Message on handler, and handleMessage closes the spinner, then either records a trade
 * number and notifies PayManager of a purchase, or shows the server's message as a toast. The open
 * dialog is held in a static field shared by all instances.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.bean.BookVip;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.manager.PayManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.BaseJsonRequestData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

import org.json.JSONObject;

public class BookVipExchangeDialog implements MessageHandlerCallback {
    private Activity activity;
    private TextView pointsText;
    private TextView payPointsText;
    private TextView vipInfoText;
    private TextView exchangeButton;
    private LinearLayout itemsLayout;

    private BookVip bookVip;

    /**
     * Delivers redeem results to this object's handleMessage: what 0 carries the item id, and what
     * -1 carries the server message.
     */
    private HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);
    /**
     * Static, so show closes any exchange popup already open, and dismissDialog always leaves it
     * null.
     */
    private static AlertDialog dialog;
    private LoadingDialog loadingDialog;
    /**
     * Holds only items with points >= 0, in their original order. The index of each row in
     * itemsLayout equals its index here, which selectItem and the exchange button rely on.
     */
    private ArrayList<BookVip.OrderItem> orderItems = new ArrayList<>();
    /**
     * Index into orderItems, not into bookVip.items; it starts at 0, so the first kept item is
     * preselected.
     */
    private int selectedIndex = 0;

    private OnExchangeListener listener;

    public BookVipExchangeDialog(Activity activity,BookVip bookVip){
        this.activity = activity;
        this.bookVip = bookVip;
        // keep only items with a non-negative point price
        for (int i=0;i<bookVip.items.size();i++){
            BookVip.OrderItem orderItem = bookVip.items.get(i);
            if(orderItem.points>=0){
                orderItems.add(orderItem);
            }
        }
    }

    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public void show() {
        dismissDialog();
        View view = View.inflate(activity, R.layout.dialog_book_vip_exchange, null);
        GradientDrawable grad = CommonUtils.createCornerDrawable("#FFFFFF", 12);
        view.findViewById(R.id.ll_dialog_root).setBackgroundDrawable(grad);
        bindViews(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.full_screen_dialog);
        dialog = builder.create();
        dialog.setCancelable(true);
        // Content is set after show, since AlertDialog installs its own layout on first show; the
        // window is then anchored to the bottom edge at full width.
        dialog.show();
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        //设置背景色
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void exchange(final BookVip.OrderItem orderItem){
        // Created once and reused for later exchanges; handleMessage dismisses it and depends on
        // this call having created it.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }
        loadingDialog.showLoading();
        BaseJsonRequestData requestData = new BaseJsonRequestData(){
            @Override
            public Class<?> getResponseDataClass() {
                return BaseResponseData.class;
            }
        };
        // If building the JSON fails, the exception is only printed and the request is still sent
        // without the id body.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", orderItem.id);
            requestData.jsonObject = jsonObject;
        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }


        RequestApi.getInstance().postBookVipRedeem(requestData, new BaseRequest.BaseResponseListener<BaseResponseData>() {
            @Override
            public void onResponse(BaseRequestData request, int code, String message, BaseResponse<BaseResponseData> baseResponseDataBaseResponse) {
                // Code 0 is success; any other code passes the server message on for display. Both
                // branches go through handler instead of touching views here.
                if(code == 0){
                    Message message1 = handler.obtainMessage();
                    message1.obj = orderItem.id;
                    message1.what = 0;

                    handler.sendMessage(message1);
                }else{
                    Message message1 = handler.obtainMessage();
                    message1.obj = message;
                    message1.what = -1;
                    handler.sendMessage(message1);
                }


            }
        });
    }

    private void bindViews(View view) {
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        pointsText = (TextView) view.findViewById(R.id.dbve_tv_points);
        // Shows the user's total points after the label, e.g. 500 gives "您当前积分：500".
        pointsText.setText("您当前积分：" + bookVip.points);
        payPointsText = (TextView) view.findViewById(R.id.dbve_tv_pay_point);
        vipInfoText = (TextView) view.findViewById(R.id.dbve_tv_vip_info);
        exchangeButton = (TextView) view.findViewById(R.id.dbve_tv_exchange);

        // orderItems must hold at least one entry, or reading index 0 here throws
        // IndexOutOfBoundsException before the dialog is built.
        BookVip.OrderItem selectedItem = orderItems.get(selectedIndex);
        payPointsText.setText(""+selectedItem.points);
        vipInfoText.setText("兑换"+selectedItem.days+"天会员");

        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // The check only guards the index range. Affordability comes from row taps, which
                // select only rows the user can pay for.
                if(selectedIndex>=0&&selectedIndex<orderItems.size()){
                    BookVip.OrderItem orderItem = orderItems.get(selectedIndex);
                    exchange(orderItem);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });


        itemsLayout = (LinearLayout) view.findViewById(R.id.abve_ll_items);
        for (int i=0;i<orderItems.size();i++){
            final int position = i;
            final BookVip.OrderItem orderItem = orderItems.get(i);
            // Rows are appended in orderItems order, so child i of itemsLayout always shows
            // orderItems[i].
            View exchangeItem = LayoutInflater.from(activity).inflate(R.layout.item_book_vip_exchange,null);
            ExchangeItemHolder exchangeItemHolder = new ExchangeItemHolder();
            exchangeItemHolder.radioIcon = (ImageView) exchangeItem.findViewById(R.id.ibve_iv_radio);
            exchangeItemHolder.titleText = (TextView) exchangeItem.findViewById(R.id.ibve_tv_title);
            exchangeItemHolder.pointText = (TextView) exchangeItem.findViewById(R.id.ibve_tv_point);
            exchangeItemHolder.orderItem = orderItem;
            exchangeItemHolder.titleText.setText(orderItem.title);
            exchangeItemHolder.rootLayout = (LinearLayout) exchangeItem.findViewById(R.id.ibve_root);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            // Builds text such as "120 积分": start is 4, so only the unit 积分 from 4 to 6 is drawn
            // at 11, with the true flag meaning dip units.
            spannableStringBuilder.append(orderItem.points+" ");
            int start = spannableStringBuilder.length();
            spannableStringBuilder.append("积分");
            spannableStringBuilder.setSpan(new AbsoluteSizeSpan(11,true),start,spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            exchangeItemHolder.pointText.setText(spannableStringBuilder);

            // There are three looks. The selected row gets an orange border and title, a row
            // costing more than the user's points is greyed out, and any other row gets a light
            // grey border. The selected check comes first, so the initial row is highlighted
            // whatever its price.
            if(selectedIndex == position){
                exchangeItemHolder.radioIcon.setImageDrawable(ContextCompat.getDrawable(activity,R.drawable.icon_book_vip_item_select_blue));
                exchangeItemHolder.titleText.setTextColor(Color.parseColor("#ffFFAF0A"));
                exchangeItemHolder.pointText.setTextColor(Color.parseColor("#999999"));
                RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(Color.WHITE);
                roundCornerDrawable.setType(0);
                roundCornerDrawable.setCorner(CommonUtils.dpToPx(4));
                roundCornerDrawable.setStrokeWidth(CommonUtils.dpToPx(1));
                roundCornerDrawable.setStrokeColor(Color.parseColor("#FFFFAF0A"));
                exchangeItemHolder.rootLayout.setBackgroundDrawable(roundCornerDrawable);
            }else{
                if(bookVip.points<orderItem.points){
                    // not enough points: shown as unselectable
                    exchangeItemHolder.radioIcon.setImageDrawable(ContextCompat.getDrawable(activity,R.drawable.icon_book_vip_item_unselectable));
                    exchangeItemHolder.titleText.setTextColor(Color.parseColor("#BBBBBB"));
                    exchangeItemHolder.pointText.setTextColor(Color.parseColor("#BBBBBB"));
                    RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(Color.WHITE);
                    roundCornerDrawable.setType(0);
                    roundCornerDrawable.setCorner(CommonUtils.dpToPx(4));
                    roundCornerDrawable.setStrokeWidth(CommonUtils.dpToPx(1));
                    roundCornerDrawable.setStrokeColor(Color.parseColor("#DDDDDD"));
                    exchangeItemHolder.rootLayout.setBackgroundDrawable(roundCornerDrawable);
                }else{
                    exchangeItemHolder.radioIcon.setImageDrawable(ContextCompat.getDrawable(activity,R.drawable.icon_book_vip_item_unselect));
                    exchangeItemHolder.pointText.setTextColor(Color.parseColor("#999999"));
                    exchangeItemHolder.titleText.setTextColor(Color.parseColor("#333333"));
                    RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(Color.WHITE);
                    roundCornerDrawable.setType(0);
                    roundCornerDrawable.setCorner(CommonUtils.dpToPx(4));
                    roundCornerDrawable.setStrokeWidth(CommonUtils.dpToPx(1));
                    roundCornerDrawable.setStrokeColor(Color.parseColor("#FFE3E4E7"));
                    exchangeItemHolder.rootLayout.setBackgroundDrawable(roundCornerDrawable);
                }
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = CommonUtils.dpToPx(10);
            exchangeItem.setLayoutParams(layoutParams);
            // Storing the holder as the tag lets selectItem restyle a row later without looking up
            // its views again.
            exchangeItem.setTag(exchangeItemHolder);
            exchangeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    // Taps on unaffordable rows are ignored, so taps can move selectedIndex only
                    // to items the user can pay for.
                    if(bookVip.points>=orderItem.points){
                        selectItem(position);
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            itemsLayout.addView(exchangeItem);
        }
    }

    /**
     * Restores the previously selected row to the unselected look, highlights the row at position,
     * then refreshes the price and day texts. Positions come from row taps, so they fall within
     * the child count; an out-of-range value would leave selectedIndex unchanged.
     */
    private void selectItem(int position){
        if(selectedIndex>=0&&selectedIndex<itemsLayout.getChildCount()){
            View oldChild = itemsLayout.getChildAt(selectedIndex);
            ExchangeItemHolder exchangeItemHolder = (ExchangeItemHolder) oldChild.getTag();
            exchangeItemHolder.radioIcon.setImageDrawable(ContextCompat.getDrawable(activity,R.drawable.icon_book_vip_item_unselect));
            exchangeItemHolder.titleText.setTextColor(Color.parseColor("#FF333E55"));
            RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(Color.WHITE);
            roundCornerDrawable.setType(0);
            roundCornerDrawable.setCorner(CommonUtils.dpToPx(4));
            roundCornerDrawable.setStrokeWidth(CommonUtils.dpToPx(1));
            roundCornerDrawable.setStrokeColor(Color.parseColor("#FFE3E4E7"));
            exchangeItemHolder.rootLayout.setBackgroundDrawable(roundCornerDrawable);
        }
        if(position>=0&&position<itemsLayout.getChildCount()){
            selectedIndex = position;
            View newChild = itemsLayout.getChildAt(selectedIndex);
            ExchangeItemHolder exchangeItemHolder = (ExchangeItemHolder) newChild.getTag();
            exchangeItemHolder.radioIcon.setImageDrawable(ContextCompat.getDrawable(activity,R.drawable.icon_book_vip_item_select_blue));
            exchangeItemHolder.titleText.setTextColor(Color.parseColor("#FFFFAF0A"));
            RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(Color.WHITE);
            roundCornerDrawable.setType(0);
            roundCornerDrawable.setCorner(CommonUtils.dpToPx(4));
            roundCornerDrawable.setStrokeWidth(CommonUtils.dpToPx(1));
            roundCornerDrawable.setStrokeColor(Color.parseColor("#FFFFAF0A"));
            exchangeItemHolder.rootLayout.setBackgroundDrawable(roundCornerDrawable);
        }
        // Reads orderItems with the row index, relying on rows and items sharing indices. With the
        // constructor example, selecting row 1 shows 300 and that item's day count.
        BookVip.OrderItem orderItem = orderItems.get(selectedIndex);
        payPointsText.setText(""+orderItem.points);
        vipInfoText.setText("兑换"+orderItem.days+"天会员");
    }

    @Override
    public void handleMessage(Message msg) {
        if(msg.what == 0){
            loadingDialog.dismiss();
            // The trade number is the prefix plus the redeemed item id, e.g. id 7 gives
            // "BOOKVIP_7". It is set before notifyBought is called.
            PayManager.getInstance().setOutTradeNo("BOOKVIP_"+msg.obj);
            PayManager.getInstance().notifyBought();
            dismissDialog();

        }else if(msg.what == -1){
            loadingDialog.dismiss();
            // The what -1 branch in onResponse always stores the String message, so the cast
            // holds.
            String msgStr = (String) msg.obj;
            T.showShort(activity,msgStr);
        }
    }

    public void setListener(OnExchangeListener listener) {
        this.listener = listener;
    }

    /**
     * Per-row view references, kept as the row's tag, together with the item that row displays.
     */
    private class ExchangeItemHolder{
        ImageView radioIcon;
        TextView titleText;
        TextView pointText;
        BookVip.OrderItem orderItem;
        LinearLayout rootLayout;
    }

    public interface OnExchangeListener{

    }
}
