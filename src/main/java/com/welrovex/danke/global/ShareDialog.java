/*
 * Shows a bottom-anchored action sheet whose rows either report a share target or option to a
 * caller-supplied ShareListener or open the feedback screen. Callers set the optional description,
 * extra JSON, sales feature and source through the setters before show(), which reads them to
 * decide which rows and text appear. The AlertDialog is held in a static field, so show() first
 * closes any sheet from this class that is still open, and dismissDialog() can close it without an
 * instance. Every row click dismisses the sheet before acting, and every click is reported to the
 * analytics helper.
 */
package com.welrovex.danke.global;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.FeedbackActivity;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.net.data.GetOrderSalesFeatureData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import org.json.JSONObject;

/**
 * 分享弹窗
 */
public class ShareDialog implements View.OnClickListener {

    public BaseActivity activity;
    /**
     * Shared by all instances, so only the most recently shown sheet of this class is referenced;
     * a newer show() closes and replaces an older one.
     */
    private static AlertDialog dialog;
    private View contentView;
    private ShareListener listener;
    private String source;
    private LinearLayout friendsLayout;
    private LinearLayout commentLayout;
    private LinearLayout weiboLayout;
    private LinearLayout qqLayout;
    private LinearLayout fontLayout;
    private LinearLayout giftLayout;
    private LinearLayout feedbackLayout;
    /**
     * Only checked against null here: any non-null value hides the Weibo and QQ rows.
     */
    private JSONObject extraJson;
    private GetOrderSalesFeatureData.OrderSalesFeatureBean salesFeature;

    /**
     * May mark one highlighted part between { and }; show() strips every brace from this field
     * when it renders the text.
     */
    private String shareDesc;
    private TextView shareDescView;

    /**
     * Starts with no extra JSON and an empty description, so by default the Weibo and QQ rows show
     * and the description line is hidden.
     */
    public ShareDialog(BaseActivity activity, ShareListener listener) {
        this.activity = activity;
        this.extraJson = null;
        this.shareDesc = "";
        this.listener = listener;
    }

    /**
     * Does nothing visible when no sheet is showing; it dismisses only a showing dialog, then
     * always clears the reference so the next show() builds a fresh one.
     */
    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog)) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialog = null;
    }

    public void setExtraJson(JSONObject extraJson) {
        this.extraJson = extraJson;
    }

    public void setSalesFeature(GetOrderSalesFeatureData.OrderSalesFeatureBean salesFeature) {
        this.salesFeature = salesFeature;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setShareDesc(String shareDesc) {
        this.shareDesc = shareDesc;
    }

    public void show() {
        // Closes an earlier sheet before the static field is reassigned, so no older dialog is
        // left open without a reference.
        dismissDialog();
        contentView = View.inflate(activity, R.layout.popup_title_tools, null);
        dialog = new AlertDialog.Builder(activity).create();

        dialog.setCancelable(true);
        // The dialog is shown before its content and window attributes are set, because
        // AlertDialog installs its own layout when first shown and would otherwise replace
        // contentView.
        dialog.show();

        GradientDrawable gDrawable = CommonUtils.createCornerDrawable("#FFFFFF", 12.0F);
        contentView.findViewById(R.id.rl_dialog_root).setBackgroundDrawable(gDrawable);

        friendsLayout = (LinearLayout) contentView.findViewById(R.id.ptt_ll_friends);
        commentLayout = (LinearLayout) contentView.findViewById(R.id.ptt_ll_comment);
        weiboLayout = (LinearLayout) contentView.findViewById(R.id.ptt_ll_weibo);
        qqLayout = (LinearLayout) contentView.findViewById(R.id.ptt_ll_qq);
        fontLayout = (LinearLayout) contentView.findViewById(R.id.ptt_ll_font);
        giftLayout = (LinearLayout) contentView.findViewById(R.id.ptt_ll_gift);
        feedbackLayout = (LinearLayout) contentView.findViewById(R.id.ptt_ll_feedback);
        shareDescView = (TextView) contentView.findViewById(R.id.ptt_tv_share_desc);

        friendsLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        weiboLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        fontLayout.setOnClickListener(this);
        giftLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        contentView.findViewById(R.id.ptt_tv_close).setOnClickListener(this);

        // Weibo and QQ rows appear only for a plain share, with no description and no extra JSON.
        if (TextUtils.isEmpty(shareDesc) && extraJson == null) {
            weiboLayout.setVisibility(View.VISIBLE);
            qqLayout.setVisibility(View.VISIBLE);
        } else {
            weiboLayout.setVisibility(View.GONE);
            qqLayout.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(shareDesc)) {
            SpannableStringBuilder spn = new SpannableStringBuilder();
            spn.append(shareDesc);
            // Only the first { ... } pair is coloured. For "Get {50%} off", start is 4; after
            // every "{" is removed the "}" sits at 7, and after every "}" is removed the text is
            // "Get 50% off", so 4..7 covers "50%".
            int start = shareDesc.indexOf("{");
            if (start >= 0) {
                shareDesc = shareDesc.replace("{", "");
                int end = shareDesc.indexOf("}");
                shareDesc = shareDesc.replace("}", "");
                // When no } follows the {, spn still holds the original text, so the braces stay
                // visible and nothing is coloured.
                if (end > start) {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#ff6600"));
                    spn.clear();
                    spn.append(shareDesc);
                    spn.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            shareDescView.setText(spn);
            shareDescView.setVisibility(View.VISIBLE);
        } else {
            shareDescView.setVisibility(View.GONE);
        }

        // The gift row needs a present with non-empty icon, url and title; any missing piece hides
        // it.
        if (salesFeature == null || salesFeature.present == null || TextUtils.isEmpty(salesFeature.present.icon)
                || TextUtils.isEmpty(salesFeature.present.url) || TextUtils.isEmpty(salesFeature.present.title)) {
            giftLayout.setVisibility(View.GONE);
        } else {
            giftLayout.setVisibility(View.VISIBLE);
        }

        dialog.setContentView(contentView);
        Window window = dialog.getWindow();
        // Clearing the decor padding and, below, making the window background transparent let the
        // rounded white root drawable reach the window edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams lp = window.getAttributes();
        // In landscape the sheet is 360dp wide; in portrait it spans the full width. In both cases
        // it sits at the bottom.
        if (Util.getCurrentScreenLand(activity)) {
            lp.width = Util.dip2px(360.0F);
        } else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Dismissing before calling the listener matters: a listener that opens a new ShareDialog
        // sets the static field, which a later dismissDialog() would then close.
        switch (v.getId()) {
            case R.id.ptt_tv_close:
                dismissDialog();
                break;
            case R.id.ptt_ll_font:
                dismissDialog();
                if (listener != null) {
                    listener.onFontSelected();
                }
                break;
            case R.id.ptt_ll_gift:
                dismissDialog();
                if (listener != null) {
                    listener.onGiftSelected();
                }
                break;
            case R.id.ptt_ll_feedback:
                dismissDialog();

                // Feedback is handled here rather than by the listener: it opens FeedbackActivity
                // with feedtype 1 and the value from setSource, which stays null if the setter was
                // never called.
                Intent feedbackIntent = new Intent(activity, FeedbackActivity.class);
                feedbackIntent.putExtra("feedtype", 1);
                feedbackIntent.putExtra("source", source);
                activity.startActivity(feedbackIntent);
                break;
            // Share rows are reported as codes: comment 1, friends 0, QQ 10001, Weibo 10002.
            case R.id.ptt_ll_comment:
                dismissDialog();
                if (listener != null) {
                    listener.onShareTo(1);
                }
                break;
            case R.id.ptt_ll_friends:
                dismissDialog();
                if (listener != null) {
                    listener.onShareTo(0);
                }
                break;
            case R.id.ptt_ll_qq:
                dismissDialog();
                if (listener != null) {
                    listener.onShareTo(10001);
                }
                break;
            case R.id.ptt_ll_weibo:
                dismissDialog();
                if (listener != null) {
                    listener.onShareTo(10002);
                }
                break;
        }
        // Runs for every click, including the close button and any id not matched above.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Receives the sheet's choices; each method is called only after the sheet has been dismissed,
     * and only when a listener was supplied.
     */
    public interface ShareListener {
        /**
         * type is one of the codes sent by onClick: 0, 1, 10001 or 10002.
         */
        void onShareTo(int type);

        void onFontSelected();

        void onGiftSelected();
    }
}
