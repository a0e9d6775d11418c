/*
 * Shows a bottom-sheet purchase dialog for a recommended item, taking its rows, prices and album
 * type ready-made from the caller rather than building them. showDialog renders the caller's items
 * array through the inner adapter and wires up the close and pay buttons. Pay triggers
 * requestOrder, whose callback stores the order and posts what 0 or what -1 for handleMessage to
 * act on. A free order is completed in place; a paid one opens PayActivity. The dialog reference
 * is static, so dismissDialog acts on whichever instance opened the current dialog.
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
import com.welrovex.danke.net.data.GetLiveDetailData;
import com.welrovex.danke.net.data.GetRecommendDetailData;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.net.data.OrdersUnionData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.bumptech.glide.Glide;

import org.json.JSONObject;

public class RecommendPurchaseDialog implements MessageHandlerCallback {

    private Activity activity;
    /**
     * Static and shared across instances; at most one dialog is referenced at a time.
     */
    private static AlertDialog dialog;
    private GetRecommendDetailData.RecommendDetailResponse recommendDetail;
    /**
     * Assigned by the order callback before message 0 is posted.
     */
    private OrdersUnionData.OrdersUnionResponse order;
    /**
     * Created lazily in requestOrder, which runs before any message is posted, so it already
     * exists in handleMessage.
     */
    private LoadingDialog loadingDialog;
    /**
     * Used exactly as the caller passed it. It must not be null, because getCount reads its
     * length.
     */
    private Object[] items;
    /**
     * Shown in the header and sent to PayActivity as itemPrice.
     */
    private int price;
    private int originalPrice;
    /**
     * Forwarded to PayActivity only when the order's itemType is ALBUM.
     */
    private String albumType;

    /**
     * Delivers the callback's result messages: what 0 means an order arrived and what -1 means
     * failure.
     */
    private Handler handler = new HandlerHolder.WeakHandler(this);

    /**
     * Stores the caller's values as given; nothing is derived or checked here.
     */
    public RecommendPurchaseDialog(Activity activity, GetRecommendDetailData.RecommendDetailResponse recommendDetail, Object[] items,int price,int originalPrice,String albumType) {
        this.activity = activity;
        this.recommendDetail = recommendDetail;
        this.items = items;
        this.price = price;
        this.albumType = albumType;
        this.originalPrice = originalPrice;
    }

    public static void dismissDialog() {
        // Dismisses only a present, showing dialog, but always clears the field.
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            loadingDialog.dismiss();
            if (order.isFree) {
                PayManager.getInstance().setOutTradeNo(recommendDetail.itemType + "_" + recommendDetail.itemId);
                PayManager.getInstance().notifyBought();
                CommonUtils.trackPurchase(order.itemType, order.title);
                T.showShort(activity, "报名成功");
            } else {
                Intent intent = new Intent(activity, PayActivity.class);
                intent.putExtra("order", order);
                intent.putExtra("itemType", order.itemType);
                intent.putExtra("itemPrice", price);
                intent.putExtra("itemId", order.itemId);
                intent.putExtra("title", order.title);
                intent.putExtra("teacherName", order.author);
                // The constant is the receiver, so a null itemType simply skips the extra.
                if("ALBUM".equals(order.itemType)){
                    intent.putExtra("albumType", albumType);
                }
                activity.startActivity(intent);
            }
            dismissDialog();
        } else if (msg.what == -1) {
            loadingDialog.dismiss();
            T.showShort(activity, (String) msg.obj);
        }
    }

    public void showDialog() {
        // Closes any dialog still open before a new one is built.
        dismissDialog();
        View view = View.inflate(activity, R.layout.dialog_purchase, null);
        GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFFFFF", 12.0F);
        view.findViewById(R.id.ll_dialog_root).setBackgroundDrawable(drawable);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        ListView listPurchase = (ListView) view.findViewById(R.id.list_purchase);
        listPurchase.setAdapter(new PurchaseAdapter());
        int listHeight = CommonUtils.getListViewHeight(listPurchase);
        // Uses the full screen height, without subtracting the status or navigation bars.
        int screenHeight = CommonUtils.getScreenSize()[1];
        // Limit the list height so the whole dialog fits on the screen
        if (listHeight + CommonUtils.dpToPx(175.0F) > screenHeight) {
            // 175 dp is reserved for the rest of the dialog. If dpToPx(175) is 525, the screen is
            // 1920 and the list is 1500, then 2025 > 1920 and the list is capped at 1395.
            int newHeight = screenHeight - CommonUtils.dpToPx(175.0F);
            // The cast requires the list's parent to be a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) listPurchase.getLayoutParams();
            layoutParams.height = newHeight;
            listPurchase.setLayoutParams(layoutParams);
        }
        TextView tvPrice = (TextView) view.findViewById(R.id.tv_purchase_price);
        TextView tvOriginal = (TextView) view.findViewById(R.id.tv_purchase_original);
        TextView tvPay = (TextView) view.findViewById(R.id.tv_purchase_pay);
        // A zero or negative price shows the "free" label.
        if (price <= 0) {
            tvPrice.setText("免费");
        } else {
            tvPrice.setText("¥" + CommonUtils.formatCentsToYuan(price));
        }
        // The original price is shown only when it is higher than the price; otherwise its line is
        // hidden.
        if (originalPrice > price) {
            tvOriginal.setText("原价¥" + CommonUtils.formatCentsToYuan(originalPrice));
        } else {
            tvOriginal.setVisibility(View.GONE);
        }
        tvPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestOrder();
            }
        });

        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        // Setting the view after show() makes it replace the content that AlertDialog installs
        // when it is shown.
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        // Zero decor padding with full width and bottom gravity makes the dialog a full-width
        // bottom sheet; the transparent background leaves the rounded root visible.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.gravity = Gravity.BOTTOM;
        window.setAttributes(attributes);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Turns each caller-supplied entry into a row by its runtime type.
     */
    private class PurchaseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // A ViewHolder is created only when a row is inflated and is reused afterwards through
            // the view tag.
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(activity).inflate(R.layout.item_recommend_list_purchase, null);
                holder.title = (TextView) view.findViewById(R.id.tv_purchase_title);
                holder.subtitle = (TextView) view.findViewById(R.id.tv_purchase_subtitle);
                holder.price = (TextView) view.findViewById(R.id.tv_purchase_price);
                holder.cover = (RoundedImageView) view.findViewById(R.id.iv_purchase_cover);
                holder.courseCount = (TextView) view.findViewById(R.id.tv_course_count);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }
            Object o = items[position];
            // Reset on every bind so recycled rows carry nothing over; an unrecognized entry
            // renders blank with 0 lessons and the "free" label.
            String title = "";
            String subtitle = "";
            String coverUrl = "";
            int totalLength = 0;
            int price = 0;
            if (o instanceof GetAlbumDetailData.AlbumDetailResponse) {
                GetAlbumDetailData.AlbumDetailResponse albumDetail = (GetAlbumDetailData.AlbumDetailResponse) o;
                title = albumDetail.title;
                // Only an album supplies a subtitle, taken from its author.
                subtitle = albumDetail.author;
                totalLength = albumDetail.length;
                // Rows show each item's own original price, not the price the caller passed in.
                price = albumDetail.originalPrice;
                coverUrl = albumDetail.coverUrl;
            } else if (o instanceof GetVideoDetailData.VideoDetail) {
                GetVideoDetailData.VideoDetail videoDetailResponse = (GetVideoDetailData.VideoDetail) o;
                title = videoDetailResponse.title;
                price = videoDetailResponse.originalPrice;
                totalLength = videoDetailResponse.list.size();
                coverUrl = videoDetailResponse.coverUrl;
            } else if (o instanceof GetLiveDetailData.LiveDetail) {
                GetLiveDetailData.LiveDetail liveDetail = (GetLiveDetailData.LiveDetail) o;
                title = liveDetail.title;
                price = liveDetail.originalPrice;
                totalLength = liveDetail.list.length;
                coverUrl = liveDetail.coverUrl;
            }
            holder.title.setText(title);
            holder.subtitle.setText(subtitle);
            holder.courseCount.setText("共" + totalLength + "节课");
            Glide.with((Activity) activity)
                    .load(coverUrl)
                    .into(holder.cover);
            if (price <= 0) {
                holder.price.setText("免费");
            } else {
                holder.price.setText("¥" + CommonUtils.formatCentsToYuan(price));
            }
            // The divider is hidden on the last row only.
            if (position != items.length - 1) {
                view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            return view;
        }
    }

    private class ViewHolder {
        private TextView title;
        private TextView subtitle;
        private TextView price;
        private TextView courseCount;
        private RoundedImageView cover;
    }

    /**
     * Shows the loading indicator and requests a union order using the recommendation's itemId and
     * itemType. The callback only stores the result and posts a message, so the UI work happens in
     * handleMessage.
     */
    private void requestOrder() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }
        loadingDialog.showLoading();

        OrdersUnionData requestData = new OrdersUnionData();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("itemId", recommendDetail.itemId);
            jsonObject.put("itemType", recommendDetail.itemType);
            requestData.jsonObject = jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestApi.getInstance().unionOrder(requestData,
                new BaseRequest.BaseResponseListener<OrdersUnionData.OrdersUnionResponse>() {

                    @Override
                    public void onResponse(BaseRequestData baseRequestData, int errorCode, String requestUrl, BaseResponse<OrdersUnionData.OrdersUnionResponse> baseResponse) {
                        // Both a zero error code and non-null data are required; anything else
                        // counts as a failure.
                        if (errorCode == 0 && baseResponse.data != null) {
                            order = baseResponse.data;
                            Message msg = handler.obtainMessage();
                            msg.what = 0;
                            handler.sendMessage(msg);
                        } else {
                            Message msg = handler.obtainMessage();
                            // A non-empty requestUrl string becomes the toast text; otherwise the
                            // fixed "failed to get order" message is shown.
                            if (requestUrl != null && requestUrl.length() > 0) {
                                msg.obj = requestUrl;
                            } else {
                                msg.obj = "获取订单失败";
                            }
                            msg.what = -1;
                            handler.sendMessage(msg);
                        }
                    }
                });
    }
}
