/*
 * Shows a bottom-sheet purchase dialog for a course package and turns its pay button into an order
 * request. The constructor flattens the package's albums, videos and lives into one items array,
 * which the inner adapter renders as rows. showDialog builds the window and wires up the close and
 * pay buttons. Tapping pay calls requestOrder, whose network callback stores the order and posts a
 * message with what 0 or -1; handleMessage then either records a free enrollment or opens the
 * payment screen. The dialog lives in a static field, so dismissDialog closes whichever dialog any
 * instance last opened.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.app.Dialog;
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
import com.welrovex.danke.net.data.GetPackageDetailData;
import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.danke.net.data.OrdersUnionData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.bumptech.glide.Glide;

import org.json.JSONObject;

public class PackagePurchaseDialog implements MessageHandlerCallback {

    private Activity activity;
    /**
     * Static, so it is shared by every instance; showDialog clears it before assigning, and
     * dismissDialog nulls it.
     */
    private static Dialog dialog;
    private GetPackageDetailData.PackageDetailResponse packageDetail;
    /**
     * Assigned by the order callback before it posts message 0, so handleMessage can read it when
     * handling that message.
     */
    private OrdersUnionData.OrdersUnionResponse order;
    /**
     * Created lazily in requestOrder, the only method that posts messages, so it already exists
     * whenever handleMessage dismisses it.
     */
    private LoadingDialog loadingDialog;
    /**
     * Holds albums first, then videos, then lives, in the order the constructor fills them; the
     * adapter reads rows straight from this array.
     */
    private Object[] items;

    /**
     * Receives the messages posted by the order callback: what 0 means an order arrived and what
     * -1 means the request failed.
     */
    private Handler handler = new HandlerHolder.WeakHandler(this);

    /**
     * Counts the three lists first so the array is sized exactly, then copies them in a fixed
     * order. For 2 albums, 1 video and 3 lives, the length is 6: the albums go to 0 and 1, the
     * video to 2 and the lives to 3 through 5. A null list is skipped in both passes, so the count
     * and the copy stay in step. If all three lists are null, the array is empty and the list
     * shows no rows.
     */
    public PackagePurchaseDialog(Activity activity, GetPackageDetailData.PackageDetailResponse packageDetailResponse) {
        this.activity = activity;
        packageDetail = packageDetailResponse;
        int length = 0;
        if (packageDetail.albums != null) {
            length += packageDetail.albums.size();
        }
        if (packageDetail.videos != null) {
            length += packageDetail.videos.size();
        }
        if (packageDetail.lives != null) {
            length += packageDetail.lives.size();
        }

        items = new Object[length];
        // One index runs on across all three loops instead of restarting, and that is what places
        // each group after the previous one.
        int i = 0;
        if (packageDetail.albums != null) {
            for (GetAlbumDetailData.AlbumDetailResponse albumDetail : packageDetail.albums) {
                items[i] = albumDetail;
                i++;
            }
        }
        if (packageDetail.videos != null) {
            for (GetVideoDetailData.VideoDetail videoDetail : packageDetail.videos) {
                items[i] = videoDetail;
                i++;
            }
        }
        if (packageDetail.lives != null) {
            for (GetLiveDetailData.LiveDetail liveDetail : packageDetail.lives) {
                items[i] = liveDetail;
                i++;
            }
        }
    }

    public static void dismissDialog() {
        // Dismisses only a dialog that is present and showing, but clears the field in every case,
        // so a later showDialog starts fresh.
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
                PayManager.getInstance().setOutTradeNo("PACKAGE_" + packageDetail.id);
                PayManager.getInstance().notifyBought();
                CommonUtils.trackPurchase(order.itemType, order.title);
                T.showShort(activity, "报名成功");
            } else {
                Intent intent = new Intent(activity, PayActivity.class);
                intent.putExtra("order", order);
                intent.putExtra("itemType", order.itemType);
                intent.putExtra("itemPrice", packageDetail.price);
                intent.putExtra("itemId", order.itemId);
                intent.putExtra("title", order.title);
                intent.putExtra("teacherName", order.author);
                activity.startActivity(intent);
            }
            dismissDialog();
        } else if (msg.what == -1) {
            loadingDialog.dismiss();
            T.showShort(activity, (String) msg.obj);
        }
    }

    public void showDialog() {
        // Closes any earlier dialog first, so calling this twice never leaves an older one on
        // screen.
        dismissDialog();
        View view = View.inflate(activity, R.layout.dialog_purchase, null);
        // Gives the root layout a white background with rounded corners; the window background is
        // made transparent further down so these corners stay visible.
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
        // Measured after the adapter is set, so the height covers every row.
        int listHeight = CommonUtils.getListViewHeight(listPurchase);
        // Usable height: the screen height minus the status bar and the navigation bar.
        int screenHeight = CommonUtils.getScreenSize()[1] - CommonUtils.getStatusBarHeight(activity) - CommonUtils.getNavigationBarHeight(activity);
        // Limit the list height so the whole dialog fits on the usable screen
        if (listHeight + CommonUtils.dpToPx(125.0F) > screenHeight) {
            // 125 dp is reserved for the rest of the dialog. If dpToPx(125) is 375, the usable
            // height is 1700 and the list is 1500, then 1875 > 1700 and the list is capped at
            // 1325. A shorter list keeps its layout height.
            int newHeight = screenHeight - CommonUtils.dpToPx(125.0F);
            // The cast requires the list's parent in dialog_purchase to be a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) listPurchase.getLayoutParams();
            layoutParams.height = newHeight;
            listPurchase.setLayoutParams(layoutParams);
        }
        TextView tvPrice = (TextView) view.findViewById(R.id.tv_purchase_price);
        TextView tvOriginal = (TextView) view.findViewById(R.id.tv_purchase_original);
        TextView tvPay = (TextView) view.findViewById(R.id.tv_purchase_pay);
        // A price of zero or below shows the "free" label instead of an amount.
        if (packageDetail.price <= 0) {
            tvPrice.setText("免费");
        } else {
            tvPrice.setText("¥" + CommonUtils.formatCentsToYuan(packageDetail.price));
        }
        // The "original price" line appears only when it exceeds the current price; otherwise it
        // is hidden.
        if (packageDetail.originalPrice > packageDetail.price) {
            tvOriginal.setText("原价¥" + CommonUtils.formatCentsToYuan(packageDetail.originalPrice));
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
        // The custom view is set after show(), so it replaces the content that AlertDialog sets up
        // when it is shown.
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        // Zero decor padding, MATCH_PARENT width and BOTTOM gravity together make the dialog span
        // the full width at the bottom of the screen.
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
     * Binds each entry of items to a row, choosing the fields by the entry's runtime type.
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
            // A recycled row brings its ViewHolder in the view tag, so the findViewById lookups
            // run only when a row is first inflated.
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
            // These defaults are reset on every bind, so a recycled row never keeps the previous
            // item's text. An entry of any other type shows blank text, 0 lessons and the "free"
            // label.
            String title = "";
            String subtitle = "";
            String coverUrl = "";
            int totalLength = 0;
            int price = 0;
            if (o instanceof GetAlbumDetailData.AlbumDetailResponse) {
                GetAlbumDetailData.AlbumDetailResponse albumDetail = (GetAlbumDetailData.AlbumDetailResponse) o;
                title = albumDetail.title;
                // Only albums fill the subtitle, using the author; videos and lives leave it
                // empty.
                subtitle = albumDetail.author;
                // The lesson count comes from a different field for each type: the album's length,
                // the size of the video's list, or the length of the live's array.
                totalLength = albumDetail.length;
                // Each row shows the item's own original price, while the header shows the package
                // price.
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
            // Renders as "N lessons in total", with N taken from totalLength.
            holder.courseCount.setText("共" + totalLength + "节课");
            Glide.with((Activity) activity)
                    .load(coverUrl)
                    .into(holder.cover);
            if (price <= 0) {
                holder.price.setText("免费");
            } else {
                holder.price.setText("¥" + CommonUtils.formatCentsToYuan(price));
            }
            // Only the last row hides its divider; with 3 items, rows 0 and 1 show it and row 2
            // hides it.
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
     * Shows the loading indicator, then asks RequestApi for a union order for this package, with
     * itemType fixed to PACKAGE. The callback touches no views: it stores the order and passes
     * control to handleMessage through the handler.
     */
    private void requestOrder() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }
        loadingDialog.showLoading();

        OrdersUnionData requestData = new OrdersUnionData();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("itemId", packageDetail.id);
            jsonObject.put("itemType", "PACKAGE");
            requestData.jsonObject = jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestApi.getInstance().unionOrder(requestData,
                new BaseRequest.BaseResponseListener<OrdersUnionData.OrdersUnionResponse>() {

                    @Override
                    public void onResponse(BaseRequestData baseRequestData, int errorCode, String requestUrl, BaseResponse<OrdersUnionData.OrdersUnionResponse> baseResponse) {
                        // Success requires both a zero error code and non-null data; anything else
                        // counts as a failure.
                        if (errorCode == 0 && baseResponse.data != null) {
                            order = baseResponse.data;
                            Message msg = handler.obtainMessage();
                            msg.what = 0;
                            handler.sendMessage(msg);
                        } else {
                            Message msg = handler.obtainMessage();
                            // A non-empty requestUrl string becomes the toast text; when it is
                            // null or empty, the fixed "failed to get order" text is used instead.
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
