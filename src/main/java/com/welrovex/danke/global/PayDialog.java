/*
 * Shows a bottom-sheet purchase dialog that lets the user buy either one album or its best
 * package, then places a union order for the chosen item. showPayDialog builds the view through
 * initViews, which fills in both options and a summary line and makes the two option cards act as
 * a single choice with the album selected first. The pay button calls submitOrder, which sends the
 * order request and reports the result as handler message 0 or -1. handleMessage then either
 * records a free purchase or opens PayActivity for the chosen item. Only one dialog exists at a
 * time, because its reference is a static field.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.PayActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.HandlerHolder.WeakHandler;
import com.welrovex.danke.manager.PayManager;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetAlbumDetailData;
import com.welrovex.danke.net.data.OrdersUnionData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import org.json.JSONObject;

/**
 * Description: 支付相关弹框
 */
public class PayDialog implements MessageHandlerCallback {

    private Activity activity;
    /**
     * Static, so it is shared by every PayDialog: a new showPayDialog closes the previous one, and
     * the close button, a successful order or any caller can dismiss it without holding an
     * instance.
     */
    private static AlertDialog dialog;


    /**
     * Supplies every price, title and id shown or ordered; bestPackage must be non-null, because
     * initViews reads its title and prices unconditionally. Prices are in cents and are passed
     * through formatCentsToYuan for display.
     */
    private GetAlbumDetailData.AlbumDetailResponse albumDetail;
    private TextView payButton;
    private CheckBox albumCheckBox;
    private CheckBox packageCheckBox;
    /**
     * The summary price and course count always describe the option that is currently selected,
     * and each option click rewrites them.
     */
    private TextView finalPriceText;
    private TextView finalCountText;

    /**
     * These layouts act as the selectable cards; the selected one gets an orange #FFAF0A border
     * and the other a grey #DDDDDD border.
     */
    private LinearLayout albumPayLayout;
    private LinearLayout packagePayLayout;
    //0：专辑支付，1：专辑包支付
    private int payType = 0;

    /**
     * Only stores its arguments; nothing is built until showPayDialog is called.
     */
    public PayDialog(Activity activity, GetAlbumDetailData.AlbumDetailResponse albumDetail) {
        this.activity = activity;
        this.albumDetail = albumDetail;
    }

    public static void dismissDialog() {
        // The dialog is shown after creation, but the check keeps repeated dismiss calls harmless.
        // The field is cleared in every case, so a later check sees no dialog.
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }


    public void showPayDialog() {
        // Closes any dialog left from this or another instance, so the static field never refers
        // to two dialogs.
        dismissDialog();
        View view = View.inflate(activity, R.layout.dialog_signup, null);
        GradientDrawable gradientDrawable = CommonUtils.createCornerDrawable("#FFFFFF", 12f);
        View backView = view.findViewById(R.id.ll_dialog_root);
        backView.setBackgroundDrawable(gradientDrawable);
        // The views are wired and filled before the dialog exists, so the content is complete when
        // it is attached.
        initViews(view);
        dialog = new AlertDialog.Builder(activity, R.style.full_screen_dialog).create();
        dialog.setCancelable(true);
        dialog.show();
        // The content view is set after show() so that it replaces the layout the AlertDialog
        // installs while it is being shown.
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        // Removing the decor padding lets the MATCH_PARENT width below reach the screen edges.
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        dialogWindow.getDecorView().setPaddingRelative(0, 0, 0, 0);
        dialogWindow.setWindowAnimations(R.style.dialogTran);
        //获得窗口的属性
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        //设置窗口的宽度为充满全屏
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        //设置窗口的对齐方式
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
        // A transparent window background lets the white rounded-corner drawable on the root view
        // show its corners.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * Created lazily on the first submit and reused on later ones; handleMessage relies on it
     * being non-null, which holds because submitOrder sets it before any request is sent.
     */
    private LoadingDialog loadingDialog;
    /**
     * Set by the order callback before message 0 is sent, and read by handleMessage when that
     * message arrives.
     */
    private OrdersUnionData.OrdersUnionResponse orderResponse;
    /**
     * Built with this object as its callback, so messages sent from the order listener come back
     * to handleMessage.
     */
    private WeakHandler handler = new WeakHandler(this);

    /**
     * Shows the loading indicator, builds the order body from the checked option and records that
     * option in payType so handleMessage knows which item the response belongs to.
     */
    private void submitOrder() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }
        loadingDialog.showLoading();
        OrdersUnionData ordersUnionData = new OrdersUnionData();
        try {
            // The album is checked first; the option click handlers keep exactly one of the two
            // boxes checked.
            if (albumCheckBox.isChecked()) {
                payType = 0;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("itemId", albumDetail.id);
                jsonObject.put("itemType", "ALBUM");
                ordersUnionData.jsonObject = jsonObject;
            } else if (packageCheckBox.isChecked()) {
                payType = 1;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("itemId", albumDetail.bestPackage.id);
                jsonObject.put("itemType", "PACKAGE");
                ordersUnionData.jsonObject = jsonObject;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        RequestApi.getInstance().unionOrder(ordersUnionData, new BaseRequest.BaseResponseListener<OrdersUnionData.OrdersUnionResponse>() {
            @Override
            public void onResponse(BaseRequestData req, int resultCode, String err,
                                   BaseResponse<OrdersUnionData.OrdersUnionResponse> rsp) {
                // Success needs both result code 0 and a data object; anything else is treated as
                // a failure and carries the server's error text.
                if (resultCode == 0 && rsp.data != null) {
                    orderResponse = rsp.data;
                    handler.sendEmptyMessage(0);
                } else {
                    // The error string rides in msg.obj, and handleMessage casts it back to String
                    // for the toast.
                    Message message = handler.obtainMessage();
                    message.obj = err;
                    message.what = -1;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Looks up and fills every view of the dialog and sets up the option cards. The album option
     * starts selected, with matching summary values, which is why submitOrder can rely on a
     * checked box.
     */
    private void initViews(View view) {
        finalPriceText = (TextView) view.findViewById(R.id.ds_final_price);
        finalCountText = (TextView) view.findViewById(R.id.ds_final_count);
        // Uses the static dismiss, so it closes whichever dialog is current.
        view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                PayDialog.dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // Despite its id, this view shows the summary's original price for whichever option is
        // selected, not only the package's.
        TextView tvOriginalPackage = (TextView) view.findViewById(R.id.tv_package_original_price);
        payButton = (TextView) view.findViewById(R.id.tv_pay);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                submitOrder();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        albumCheckBox = (CheckBox) view.findViewById(R.id.cb_pay_album);
        packageCheckBox = (CheckBox) view.findViewById(R.id.cb_pay_package);
        albumPayLayout = (LinearLayout) view.findViewById(R.id.linear_pay_album);
        albumPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Clicking a card that is already selected changes nothing; otherwise the checks,
                // borders and summary all switch to the album.
                if (!albumCheckBox.isChecked()) {
                    albumCheckBox.setChecked(true);
                    packageCheckBox.setChecked(false);
                    RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(Color.parseColor("#ffffff"));
                    roundCornerDrawable.setType(0);
                    roundCornerDrawable.setCorner(CommonUtils.dpToPx(4));
                    roundCornerDrawable.setStrokeWidth(CommonUtils.dpToPx(1));
                    roundCornerDrawable.setStrokeColor(Color.parseColor("#FFAF0A"));
                    albumPayLayout.setBackground(roundCornerDrawable);

                    RoundCornerDrawable roundCornerDrawable1 = new RoundCornerDrawable(Color.parseColor("#ffffff"));
                    roundCornerDrawable1.setType(0);
                    roundCornerDrawable1.setCorner(CommonUtils.dpToPx(4));
                    roundCornerDrawable1.setStrokeWidth(CommonUtils.dpToPx(1));
                    roundCornerDrawable1.setStrokeColor(Color.parseColor("#DDDDDD"));
                    packagePayLayout.setBackground(roundCornerDrawable1);
                    // A price of zero or less shows "免费" (free) instead of an amount.
                    if (albumDetail.price <= 0) {
                        finalPriceText.setText("免费");
                    } else {
                        finalPriceText.setText(CommonUtils.formatCentsToYuan(albumDetail.price));
                    }
                    // The struck-out original price is shown only when it is above the current
                    // price, for example 5000 against 3000 cents.
                    if (albumDetail.originalPrice > albumDetail.price) {
                        tvOriginalPackage.setText(CommonUtils.formatCentsToYuan(albumDetail.originalPrice) + "元");
                        tvOriginalPackage.setVisibility(View.VISIBLE);
                    } else {
                        tvOriginalPackage.setVisibility(View.GONE);
                    }
                    finalCountText.setText("共1个课程");

                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // The initial border marks the album as selected, matching the default checked state.
        RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(Color.parseColor("#ffffff"));
        roundCornerDrawable.setType(0);
        roundCornerDrawable.setCorner(CommonUtils.dpToPx(4));
        roundCornerDrawable.setStrokeWidth(CommonUtils.dpToPx(1));
        roundCornerDrawable.setStrokeColor(Color.parseColor("#FFAF0A"));
        albumPayLayout.setBackground(roundCornerDrawable);
        // Assigned only here, after the album listener is created; that listener reads the field
        // when it is clicked, and by then the field is set.
        packagePayLayout = (LinearLayout) view.findViewById(R.id.linear_pay_package);
        packagePayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Mirrors the album handler, but takes its prices from bestPackage and its course
                // count from the package's album list.
                if (!packageCheckBox.isChecked()) {
                    packageCheckBox.setChecked(true);
                    albumCheckBox.setChecked(false);
                    RoundCornerDrawable roundCornerDrawable = new RoundCornerDrawable(Color.parseColor("#ffffff"));
                    roundCornerDrawable.setType(0);
                    roundCornerDrawable.setCorner(CommonUtils.dpToPx(4));
                    roundCornerDrawable.setStrokeWidth(CommonUtils.dpToPx(1));
                    roundCornerDrawable.setStrokeColor(Color.parseColor("#FFAF0A"));
                    packagePayLayout.setBackground(roundCornerDrawable);


                    RoundCornerDrawable roundCornerDrawable1 = new RoundCornerDrawable(Color.parseColor("#ffffff"));
                    roundCornerDrawable1.setType(0);
                    roundCornerDrawable1.setCorner(CommonUtils.dpToPx(4));
                    roundCornerDrawable1.setStrokeWidth(CommonUtils.dpToPx(1));
                    roundCornerDrawable1.setStrokeColor(Color.parseColor("#DDDDDD"));
                    albumPayLayout.setBackground(roundCornerDrawable1);
                    if (albumDetail.bestPackage.price <= 0) {
                        finalPriceText.setText("免费");
                    } else {
                        finalPriceText.setText(CommonUtils.formatCentsToYuan(albumDetail.bestPackage.price));
                    }
                    if (albumDetail.bestPackage.originalPrice > albumDetail.bestPackage.price) {
                        tvOriginalPackage.setText(CommonUtils.formatCentsToYuan(albumDetail.bestPackage.originalPrice) + "元");
                        tvOriginalPackage.setVisibility(View.VISIBLE);
                    } else {
                        tvOriginalPackage.setVisibility(View.GONE);
                    }
                    // A null album list counts as 0 courses, for example "共0个课程".
                    finalCountText.setText("共" + (albumDetail.bestPackage.albumNames == null ? 0 : albumDetail.bestPackage.albumNames.length) + "个课程");
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        // The package card starts with the unselected grey border.
        RoundCornerDrawable roundCornerDrawable2 = new RoundCornerDrawable(Color.parseColor("#ffffff"));
        roundCornerDrawable2.setType(0);
        roundCornerDrawable2.setCorner(CommonUtils.dpToPx(4));
        roundCornerDrawable2.setStrokeWidth(CommonUtils.dpToPx(1));
        roundCornerDrawable2.setStrokeColor(Color.parseColor("#DDDDDD"));
        packagePayLayout.setBackground(roundCornerDrawable2);
        TextView tvSavePackageTxt = (TextView) view.findViewById(R.id.tv_save_package);
        TextView tvOriginalPackageTxt = (TextView) view.findViewById(R.id.tv_original_package);
        TextView tvOriginalAlbum = (TextView) view.findViewById(R.id.tv_original_price);
        TextView tvAlbumTitle = (TextView) view.findViewById(R.id.tv_title_album);
        tvAlbumTitle.setText(albumDetail.title);
        // Fills in the album card and the initial summary, since the album is the default choice.
        if (albumDetail.price <= 0) {
            TextView priceAlbum = ((TextView) view.findViewById(R.id.tv_price_album));
            priceAlbum.setText("免费");
            finalPriceText.setText("免费");
        } else {
            ((TextView) view.findViewById(R.id.tv_price_album)).setText("¥" + CommonUtils.formatCentsToYuan(albumDetail.price));
            finalPriceText.setText(CommonUtils.formatCentsToYuan(albumDetail.price));
        }
        if (albumDetail.originalPrice > albumDetail.price) {
            tvOriginalPackage.setVisibility(View.VISIBLE);
            tvOriginalAlbum.setVisibility(View.VISIBLE);
            tvOriginalAlbum.setText("¥" + CommonUtils.formatCentsToYuan(albumDetail.originalPrice));
            tvOriginalPackage.setText(CommonUtils.formatCentsToYuan(albumDetail.originalPrice) + "元");
        } else {
            tvOriginalAlbum.setVisibility(View.GONE);
            tvOriginalPackage.setVisibility(View.GONE);
        }
        finalCountText.setText("共1个课程");
        ((TextView) view.findViewById(R.id.tv_title_package)).setText("" + albumDetail.bestPackage.title);
        if (albumDetail.bestPackage.price <= 0) {
            ((TextView) view.findViewById(R.id.tv_price_package)).setText("免费");
        } else {
            ((TextView) view.findViewById(R.id.tv_price_package)).setText("¥" + CommonUtils.formatCentsToYuan(albumDetail.bestPackage.price));
        }
        // The originalPrice > 0 check keeps the division below from dividing by zero.
        if (albumDetail.bestPackage.originalPrice > albumDetail.bestPackage.price && albumDetail.bestPackage.originalPrice > 0) {
            // The result is truncated to an int. For example, a price of 3000 against an original
            // of 5000 gives 100 - 60 = 40, shown as "节省40%"; 4990 against 5000 gives 0.2, which
            // truncates to 0, so the badge is hidden.
            int discount = (int) (100 - (albumDetail.bestPackage.price * 100f / albumDetail.bestPackage.originalPrice));
            if (discount > 0) {
                tvSavePackageTxt.setText("节省" + discount + "%");
            } else {
                tvSavePackageTxt.setVisibility(View.GONE);
            }
            tvOriginalPackageTxt.setText("¥" + CommonUtils.formatCentsToYuan(albumDetail.bestPackage.originalPrice));
        } else {
            tvSavePackageTxt.setVisibility(View.GONE);
            tvOriginalPackageTxt.setVisibility(View.GONE);
        }
        TextView tvPackageAlbums = (TextView) view.findViewById(R.id.tv_albums_package);
        // Joins the names with "、" after a "包含课程：" prefix, so ["A","B"] becomes "包含课程：A、B". A null
        // or empty list hides the line.
        if (albumDetail.bestPackage.albumNames != null && albumDetail.bestPackage.albumNames.length > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("包含课程：");
            for (int i = 0; i < albumDetail.bestPackage.albumNames.length; i++) {
                stringBuilder.append(albumDetail.bestPackage.albumNames[i]);
                if (i != albumDetail.bestPackage.albumNames.length - 1) {
                    stringBuilder.append("、");
                }
            }
            tvPackageAlbums.setText(stringBuilder);
        } else {
            tvPackageAlbums.setVisibility(View.GONE);
        }
    }


    /**
     * Handles the two codes sent by submitOrder: 0 for an order the server accepted, -1 for a
     * failure with an error text.
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            loadingDialog.dismiss();
            if (payType == 0) {
                // A free order is completed locally with a trade number made from "ALBUM_" and the
                // album id, and no payment screen is opened.
                if (orderResponse.isFree) {
                    PayManager.getInstance().setOutTradeNo("ALBUM_" + albumDetail.id);
                    PayManager.getInstance().notifyBought();
                    CommonUtils.trackPurchase("ALBUM", orderResponse.title);
                } else {
                    // A paid album goes to PayActivity with the album's own price, id and title.
                    PayActivity.startPayActivity(activity, orderResponse, albumDetail.price, albumDetail.id, albumDetail.title, "ALBUM", albumDetail.author);
                }
            } else if (payType == 1) {
                // A free package is recorded like a free album, with a "PACKAGE_" prefix, but
                // without the trackPurchase call.
                if (orderResponse.isFree) {
                    PayManager.getInstance().setOutTradeNo("PACKAGE_" + albumDetail.bestPackage.id);
                    PayManager.getInstance().notifyBought();
                } else {
                    PayActivity.startPayActivity(activity, orderResponse, albumDetail.bestPackage.price, albumDetail.bestPackage.id, albumDetail.bestPackage.title, "PACKAGE", albumDetail.author);
                }
            }
            // The dialog closes only after a successful order; on failure it stays open so the
            // user can try again.
            dismissDialog();
        } else if (msg.what == -1) {
            // Hides the loading indicator and shows the server's error text as a short toast.
            loadingDialog.dismiss();
            T.showShort(activity, (String) msg.obj);
        }
    }
}
