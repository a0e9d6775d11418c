/*
 * Shows a bottom share sheet and sends content to WeChat friends or Moments, Weibo or QQ, chosen
 * by a tapped entry or by the channel number passed to shareToChannel. Callers construct it with
 * the activity, a share type and the content, may call the setters, then call showSharePopup.
 * onClick and shareToChannel then route to the per-platform methods. Image shares (type 8) and
 * WeChat web page shares load bitmaps on a background task and post a message to a weak handler,
 * and handleMessage finishes the share there. The share type, course id, reduction amount, hash
 * and dialog are static, so they are shared by every instance and the last write wins.
 */
package com.welrovex.danke.global;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.WBShareActivity;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.data.PostShareInviteCallbackData;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.wxapi.WXEntryActivity;
import com.welrovex.jdxkcompoents.utils.BitmapUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.RoundCornerDrawable;
import com.bumptech.glide.Glide;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Serves both as the click listener for the sheet's entries and as the handler's message callback,
 * so taps and background results come back to the same instance.
 */
public class ShareHelper implements View.OnClickListener, MessageHandlerCallback {
    public BaseActivity activity;
    private final IWXAPI wxApi;

    /**
     * Static, so each new instance overwrites it for all others. buildShareUrl, getCategoryName
     * and the platform routing read it, and 8 switches to image sharing.
     */
    public static int shareType;
    /**
     * Static, and appended to most share URLs; reportShareInvite adds it, with albumId, only when
     * it is zero or more.
     */
    public static long courseId;
    private long albumId;
    /**
     * Remote image used to derive thumbnail URLs, and downloaded for image shares when no bitmap
     * was set.
     */
    private String imageUrl = "";
    /**
     * When non-null, QQ shares are sent as audio (req_type 2) instead of news (req_type 1).
     */
    private String audioUrl;
    private String title;
    private String description;

    private View popupView;
    private LinearLayout weixinFriendsLayout;
    private LinearLayout weixinMomentLayout;
    private LinearLayout weiboLayout;
    private LinearLayout qzoneLayout;
    private LinearLayout studyGroupsLayout;
    private LinearLayout line2Layout;
    private ImageView cancelButton;
    private String baseUrl;
    /**
     * When set, reportShareInvite posts it as is, and showSharePopup hides the Weibo and QQ
     * entries.
     */
    private JSONObject inviteJson;
    /**
     * Banner text for the sheet; a pair of braces marks the part drawn in orange, and the braces
     * are removed before display.
     */
    private String shareText;

    private FrameLayout reduceFrame;
    private TextView reduceAmountText;
    private ImageView activityIcon;
    /**
     * Amount in cents, passed through formatCentsToYuan. When positive, the sheet shows the
     * reduction banner. setShareText and setShareParams reset it to 0.
     */
    public static int reduceAmount;
    /**
     * When positive, the banner reports this earned amount instead of reduceAmount.
     */
    private int earnedAmount;
    /**
     * Static reference to the one sheet this class tracks; showSharePopup dismisses the previous
     * one before building a new one.
     */
    private static AlertDialog dialog;

    /**
     * Background tasks post their results here, and they reach handleMessage through this instance
     * as the callback.
     */
    private final HandlerHolder.WeakHandler handler = new HandlerHolder.WeakHandler(this);
    /**
     * If supplied, image shares use it directly. Otherwise prepareShareImage downloads imageUrl
     * and stores the result here, so later image shares reuse it.
     */
    private Bitmap bitmap;
    private String category;
    private final String campaign;
    private final String campaignExtra;
    private TextView shareToText;
    /**
     * Stays -1 unless setSourceId is called, and is passed unchanged to every analytics call.
     */
    private int sourceId = -1;
    /**
     * Static. Non-empty makes the WeChat share methods call reportShareInvite, and it is placed in
     * the type 12 URL.
     */
    public static String hash;
    private String mode;
    /**
     * -1 means no index. When it is zero or more, reportShareInvite adds index and liveId.
     */
    private int index = -1;
    private String resourceType;
    private long playId;
    /**
     * Fixed file in the external cache that each image share overwrites; QQ and Weibo receive its
     * absolute path.
     */
    private final File localImageFile;

    /**
     * Stores the content and resets the static hash and reduction amount, so values left by an
     * earlier instance do not carry into this sheet. An empty or null title falls back to the app
     * name.
     */
    public ShareHelper(BaseActivity activity, int type, String img, String newsTitle, long courseId, String desc, String src, String cam) {
        this.localImageFile = new File(FileStorage.getExternalCachePath(),"bendiimgshare");
        this.activity = activity;
        ShareHelper.shareType = type;
        this.imageUrl = img;
        ShareHelper.courseId = courseId;
        this.description = desc;
        if (TextUtils.isEmpty(newsTitle))
            this.title = activity.getResources().getString(R.string.app_name);
        else
            this.title = newsTitle;
        this.campaign = src;
        this.campaignExtra = cam;
        this.inviteJson = null;
        this.shareText = "";
        hash = "";

        // The WeChat API object is built on the application context rather than the activity, and
        // the app id is registered before any sendReq call.
        this.wxApi = WXAPIFactory.createWXAPI(this.activity.getApplicationContext(), "YOUR_WX_APP_ID", true);
        this.wxApi.registerApp("YOUR_WX_APP_ID");

        ShareHelper.reduceAmount = 0;
        this.index = -1;
    }

    /**
     * 生成唯一的请求id
     */
    public static String generateUniqueId(String type) {
        // Appends the current time in milliseconds to the prefix; for example, type "img" at 1234
        // ms gives "img1234", and a null or empty type gives "1234".
        if (EmptyUtils.isEmpty(type)) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            return type + System.currentTimeMillis();
        }
    }

    /**
     * 将url转换为缩略图的url
     */
    public static String toThumbnailUrl(String imgUrl) {
        // fixHttpScheme turns a null argument into null, because split throws and the catch
        // returns the input, so a null URL yields "".
        imgUrl = fixHttpScheme(imgUrl);
        if (imgUrl == null) {
            return "";
        }
        if (imgUrl.contains("?image") && imgUrl.contains("format/")) {
            return imgUrl;

        } else if (imgUrl.contains("?image")) {
            return imgUrl + "/format/webp";
        } else if (!imgUrl.contains("?image")) {
            return imgUrl + "?imageView2/1/w/100/h/100";
        }
        Log.e("tag", imgUrl);
        return imgUrl;
    }

    /**
     * 修复http头
     */
    public static String fixHttpScheme(String url) {
        try {
            url = "http:" + url.split(":")[1];
        } catch (Exception e) {
            // the url is returned unchanged
        }
        return url;
    }

    public static void dismissDialog() {
        // Can be called when no sheet exists; the static reference is cleared either way, so the
        // next showSharePopup starts fresh.
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public static void sendShareSuccessBroadcast() {
        // Sent through the application object rather than an activity, so no activity has to be
        // alive to send it.
        Intent intent = new Intent();
        intent.setAction("com.welrovex.danke.sharesuccess");
        MyApplication.getInstance().sendBroadcast(intent);
    }

    public void setReduceAmounts(int amount, int earned) {
        // Also clears hash, so the WeChat share methods call reportShareInvite only if inviteJson
        // is set. Call this after setShareParams, which zeroes reduceAmount.
        reduceAmount = amount;
        earnedAmount = earned;
        hash = "";
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public void setInviteJson(JSONObject inviteJson) {
        this.inviteJson = inviteJson;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setShareParams(String shareText, String hash, String shareType, String filterGroup, long albumId) {
        // Writes the static hash and zeroes reduceAmount. resourceType and mode feed the type 12
        // URL and the invite report.
        this.shareText = shareText;
        ShareHelper.hash = hash;
        this.resourceType = shareType;
        this.mode = filterGroup;
        this.albumId = albumId;
        reduceAmount = 0;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setTitleAndDescription(String title, String densecription) {
        this.title = title;
        this.description = densecription;
    }

    public void setShareText(String shareText) {
        // Zeroes reduceAmount so the text banner is shown instead of the reduction banner. It also
        // clears hash.
        this.shareText = shareText;
        reduceAmount = 0;
        hash = "";
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public void setPlayId(long playId) {
        this.playId = playId;
    }

    public void setBaseUrl(String url) {
        // The URL matters only for share type 9 in buildShareUrl; a null or empty value falls back
        // to the default address.
        this.baseUrl = url;
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = "https://www.app.example";
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void showSharePopup() {
        // The previous sheet is dismissed first, because the static dialog field can track only
        // one.
        dismissDialog();

        popupView = View.inflate(activity, R.layout.popup_share, null);
        dialog = new AlertDialog.Builder(activity).create();
        dialog.setCancelable(true);
        dialog.show();

        GradientDrawable dialogContentDrawable = CommonUtils.createCornerDrawable("#FFFFFF", 12.0F);
        popupView.findViewById(R.id.rl_dialog_root).setBackgroundDrawable(dialogContentDrawable);

        weixinFriendsLayout = popupView.findViewById(R.id.weixin_friends);
        weixinMomentLayout = popupView.findViewById(R.id.weixin_moment);
        weiboLayout = popupView.findViewById(R.id.weibo);
        qzoneLayout = popupView.findViewById(R.id.qzone);
        cancelButton = popupView.findViewById(R.id.cancle);
        shareToText = popupView.findViewById(R.id.ps_tv_shareto);
        studyGroupsLayout = popupView.findViewById(R.id.study_groups);
        line2Layout = popupView.findViewById(R.id.layout_line2);
        reduceFrame = popupView.findViewById(R.id.ps_frame_share_reduce);
        reduceAmountText = popupView.findViewById(R.id.ps_tv_share_recude_amount);
        activityIcon = popupView.findViewById(R.id.ps_iv_share_activity_icon);
        studyGroupsLayout.setVisibility(View.GONE);
        // Weibo and QQ are offered only for plain shares; any invite text or invite JSON limits
        // the sheet to the WeChat entries.
        if (TextUtils.isEmpty(shareText) && inviteJson == null) {
            weiboLayout.setVisibility(View.VISIBLE);
            qzoneLayout.setVisibility(View.VISIBLE);
        } else {
            weiboLayout.setVisibility(View.GONE);
            qzoneLayout.setVisibility(View.GONE);
        }
        // Reduction banner. With earnedAmount positive it reads "already obtained" plus the earned
        // amount. Otherwise it reads "obtainable after sharing" plus reduceAmount, and both
        // amounts are cents.
        if (reduceAmount > 0) {
            SpannableStringBuilder str = new SpannableStringBuilder();
            if (earnedAmount > 0) {
                str.append("您已成功获取");
            } else {
                str.append("分享成功后即可获得");
            }
            // previous marks where the amount starts, so the orange span covers only the amount
            // and its unit.
            int previous = str.length();
            if (earnedAmount > 0) {
                str.append(CommonUtils.formatCentsToYuan((double) earnedAmount) + "元");
            } else {
                str.append(CommonUtils.formatCentsToYuan((double) reduceAmount) + "元");
            }
            str.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFF6600")), previous, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.append("立减优惠");
            RoundCornerDrawable reduceDrawable = new RoundCornerDrawable(Color.parseColor("#f5f5f5"));
            reduceDrawable.setType(0);
            reduceDrawable.setCorner(CommonUtils.dpToPx(4.0F));
            reduceAmountText.setBackgroundDrawable(reduceDrawable);
            reduceAmountText.setText(str);
            ((FrameLayout.LayoutParams) reduceAmountText.getLayoutParams()).leftMargin = CommonUtils.dpToPx(22.0F);
            activityIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.icon_share_reduce_red_envelope));
            reduceFrame.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(shareText)) {
            RoundCornerDrawable reduceDrawable = new RoundCornerDrawable(Color.parseColor("#f5f5f5"));
            reduceDrawable.setType(0);
            reduceDrawable.setCorner(CommonUtils.dpToPx(4.0F));
            reduceAmountText.setBackgroundDrawable(reduceDrawable);
            SpannableStringBuilder str = new SpannableStringBuilder();
            str.append(shareText);
            int start = shareText.indexOf("{");
            if (start >= 0) {
                shareText = shareText.replace("{", "");
                int end = shareText.indexOf("}");
                shareText = shareText.replace("}", "");
                if (end > start) {
                    ForegroundColorSpan textColor = new ForegroundColorSpan(Color.parseColor("#ff6600"));
                    str.clear();
                    str.append(shareText);
                    str.setSpan(textColor, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            reduceAmountText.setText(str);
            ((FrameLayout.LayoutParams) reduceAmountText.getLayoutParams()).leftMargin = CommonUtils.dpToPx(27.0F);
            activityIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.icon_share_invite_gift));
            reduceFrame.setVisibility(View.VISIBLE);
        } else {
            reduceFrame.setVisibility(View.GONE);
        }


        // studyGroupsLayout was set to GONE above and nothing changes it in between, so this line
        // hides the second row.
        line2Layout.setVisibility(studyGroupsLayout.getVisibility() == View.GONE ? View.GONE : View.VISIBLE);

        weixinFriendsLayout.setOnClickListener(this);
        weixinMomentLayout.setOnClickListener(this);
        weiboLayout.setOnClickListener(this);
        qzoneLayout.setOnClickListener(this);
        studyGroupsLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The content is set after show(), because AlertDialog installs its own layout when first
        // shown and would replace a view set earlier.
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        //部分手机会出现内容与屏幕右侧有间隙
        window.getDecorView().setPaddingRelative(0, 0, 0, 0);
        window.setWindowAnimations(R.style.dialogTran);
        WindowManager.LayoutParams lp = window.getAttributes();

        // In landscape the sheet is 360 dp wide; otherwise it fills the width. Both cases sit at
        // the bottom of the screen.
        if (Util.getCurrentScreenLand(activity)) {//横屏适配
            lp.width = Util.dip2px(360.0F);
        } else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);

        // The transparent window background lets the rounded white drawable on the root view show
        // its corners.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void showCommonPopUp() {
        // The loading overlay is cancelable. handleMessage or the WeChat share methods dismiss it.
        activity.commonPopUp.showLoadingCancelable(true);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View view) {
        // Each platform entry closes the sheet before sharing, then records the channel name, the
        // "title_type" label, the category, the earned amount, the campaign values and sourceId.
        switch (view.getId()) {
            case R.id.weixin_friends:
                dismissDialog();
                shareToWeixin(SendMessageToWX.Req.WXSceneSession);
                AnalyticsTracker.trackShare("微信好友", title + "_" + shareType, getCategoryName(), earnedAmount, campaign, campaignExtra, sourceId);
                break;
            case R.id.weixin_moment:
                dismissDialog();
                shareToWeixin(SendMessageToWX.Req.WXSceneTimeline);
                AnalyticsTracker.trackShare("微信朋友圈", title + "_" + shareType, getCategoryName(), earnedAmount, campaign, campaignExtra, sourceId);
                break;
            case R.id.weibo:
                dismissDialog();
                shareToWeibo();
                AnalyticsTracker.trackShare("微博", title + "_" + shareType, getCategoryName(), earnedAmount, campaign, campaignExtra, sourceId);
                break;
            case R.id.qzone:
                dismissDialog();
                shareToQzone();
                AnalyticsTracker.trackShare("QQ", title + "_" + shareType, getCategoryName(), earnedAmount, campaign, campaignExtra, sourceId);
                break;
            case R.id.cancle:
                dismissDialog();
                break;
            default:
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    public void shareToWeixin(int scene) {
        // share type 8 shares an image instead of a web page
        if (shareType == 8) {
            prepareShareImage(scene);
        } else {
            prepareWeixinShare(scene);
        }
    }

    public void shareToWeibo() {
        // The install check comes first, so without Weibo nothing is prepared. Type 8 goes to the
        // image path with channel 10002, which handleMessage routes to Weibo.
        if (!CommonUtils.isPackageInstalled(activity, "com.sina.weibo")) {
            T.showShort(activity, "微博客户端未安装");
            return;
        }
        if (shareType == 8) {
            prepareShareImage(10002);
        } else {
            openWeiboShareActivity();
        }
    }

    public void shareToQzone() {
        // The activity's flag is set before every QQ path, including image shares on channel
        // 10001.
        activity.isSharing = true;
        if (shareType == 8) {
            prepareShareImage(10001);
        } else if (audioUrl != null) {
            shareAudioToQQ();
        } else {
            shareNewsToQQ();
        }
    }

    public void shareToChannel(int channel) {
        // Routes 10001 to QQ, 10002 to Weibo and the two WeChat scenes to shareToWeixin; other
        // values do nothing. Tracking runs afterwards whether or not the share step returned
        // early.
        if (channel == 10001) {
            shareToQzone();
        } else if (channel == 10002) {
            shareToWeibo();
        } else if (channel == SendMessageToWX.Req.WXSceneSession || channel == SendMessageToWX.Req.WXSceneTimeline) {
            shareToWeixin(channel);
        }

        if (channel == SendMessageToWX.Req.WXSceneSession) {
            AnalyticsTracker.trackShare("微信好友", title + "_" + shareType, getCategoryName(), earnedAmount, campaign, campaignExtra, sourceId);
        } else if (channel == SendMessageToWX.Req.WXSceneTimeline) {
            AnalyticsTracker.trackShare("微信朋友圈", title + "_" + shareType, getCategoryName(), earnedAmount, campaign, campaignExtra, sourceId);
        } else if (channel == 10002) {
            AnalyticsTracker.trackShare("微博", title + "_" + shareType, getCategoryName(), earnedAmount, campaign, campaignExtra, sourceId);
        } else if (channel == 10001) {
            AnalyticsTracker.trackShare("QQ", title + "_" + shareType, getCategoryName(), earnedAmount, campaign, campaignExtra, sourceId);
        }
    }

    private String getCategoryName() {
        String categoryName = "";
        // Types 3, 5 and 10 map to the course label and 4 to the live label. Every other type uses
        // the category field, or "" when it is empty.
        if (shareType == 3 || shareType == 5 || shareType == 10) {
            categoryName = "课程";
        } else if (shareType == 4) {
            categoryName = "直播";
        } else {
            if (EmptyUtils.isNotEmpty(category)) {
                categoryName = category;
            }
        }
        return categoryName;
    }

    private String buildShareUrl() {

        // Picks the URL by shareType and returns null for types not listed (such as 6, 7 and 8).
        // For example, type 5 with courseId 42 gives videoUrl + "42/0". Type 10 with mode "a"
        // gives albumUrl + "42?mode=a", and type 12 builds a query from hash, resourceType and
        // mode.
        return shareType == 1 ? UserSessionManager.shareUrl + courseId
                : shareType == 2 ? UserSessionManager.shareContent + courseId
                        : shareType == 3 ? UserSessionManager.imageUrl + courseId
                                : shareType == 4 ? UserSessionManager.courseName + courseId
                                        : shareType == 5 ? UserSessionManager.videoUrl + courseId + "/0"
                                                : shareType == 9 ? baseUrl
                                                        : shareType == 10 ? TextUtils.isEmpty(mode) ? UserSessionManager.albumUrl + courseId
                                                                : (UserSessionManager.albumUrl + courseId + "?mode=" + mode)
                                                                : shareType == 11 ? UserSessionManager.audioUrl + courseId
                                                                        : shareType == 12
                                                                                ? UserSessionManager.bookUrl + "?hash=" + hash + "&type=" + resourceType + "&mode=" + mode
                                                                                : shareType == 13
                                                                                        ? UserSessionManager.mixedUrl + courseId
                                                                                        : shareType == 14
                                                                                            ? UserSessionManager.playerUrl + "album&id=" + courseId + "&playId=" + playId
                                                                                                : null;
    }

    private void prepareShareImage(final int shareChannel) {
        // The loading overlay is shown before the background work starts. The result goes back as
        // message 2 with the channel in arg1, so handleMessage knows where to send it.
        showCommonPopUp();
        new com.common.async.task.BackgroundTask() {

            @Override
            protected Object doInBackground() {
                return runShare();
            }

            protected Void runShare() {
                try {
                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    msg.arg1 = shareChannel;
                    // Downloads only when no bitmap was supplied. Glide's blocking get() is why
                    // this runs in the background, and the result is kept in the field for later
                    // shares.
                    if (EmptyUtils.isEmpty(bitmap) && EmptyUtils.isNotEmpty(imageUrl)) {
                        bitmap = Glide.with(activity).asBitmap().load(imageUrl).submit().get();
                    }

                    // The bitmap is turned into bytes with a limit of 10L*1024*1024 = 10485760 and
                    // decoded again. That decoded copy is both written to the JPEG file at quality
                    // 85 and sent to WeChat.
                    byte[] imageByteArray = BitmapUtils.bmpToByteArray(bitmap, false, 10L * 1024 * 1024);
                    //1.保存bitmap为本地Jpg文件，2.获取bitmap
                    Bitmap bmp = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
                    // try-with-resources closes the stream before the path is posted, so the file
                    // is complete when QQ or Weibo read it.
                    try (FileOutputStream out = new FileOutputStream(localImageFile)) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
                    }

                    // QQ and Weibo receive the file path and the WeChat scenes receive the Bitmap.
                    // Any other channel leaves obj null, and handleMessage then only dismisses the
                    // loading overlay.
                    if (shareChannel == 10001) {
                        msg.obj = localImageFile.getAbsolutePath();
                    } else if(shareChannel == 10002) {
                        msg.obj = localImageFile.getAbsolutePath();
                    } else if(shareChannel == SendMessageToWX.Req.WXSceneSession || shareChannel == SendMessageToWX.Req.WXSceneTimeline) {
                        msg.obj = bmp;
                    }
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                    handler.sendEmptyMessage(3);
                }
                return null;
            }
        }.execute();
    }

    private void prepareWeixinShare(final int shareChannel) {
        showCommonPopUp();
        new com.common.async.task.BackgroundTask() {

            @Override
            protected Object doInBackground() {
                return runShare();
            }

            protected Void runShare() {
                try {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = shareChannel;

                    // This local bitmap shadows the field, so the field stays untouched. It loads
                    // the 100 by 100 thumbnail URL and converts it to bytes with the true flag and
                    // a 32 * 1024 = 32768 limit.
                    Bitmap bitmap = Glide.with(activity).asBitmap().load(toThumbnailUrl(imageUrl)).submit(100, 100).get();
                    msg.obj = BitmapUtils.bmpToByteArray(bitmap, true,
                            32 * 1024L);
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                    // A failure still posts message 1, with null bytes, so the web page share goes
                    // ahead with the launcher icon as its thumbnail.
                    handler.sendMessage(handler.obtainMessage(1, shareChannel, 0, null));
                }
                return null;
            }
        }.execute();
    }

    public void shareImageToWeixin(int scene, Bitmap bitmap) {
        // If WeChat is missing, the method shows a toast, clears the loading overlay and returns.
        // Otherwise it reports the invite first, but only when hash is non-empty or inviteJson is
        // set.
        if (!wxApi.isWXAppInstalled()) {
            T.showShort(activity, "微信客户端未安装");
            activity.commonPopUp.dismiss();
            return;
        } else {
            if (!TextUtils.isEmpty(hash) || inviteJson != null) {
                reportShareInvite();
            }
        }

        dismissDialog();


        WXImageObject imgObject = new WXImageObject(bitmap);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObject;

        // The thumbnail is a half-size copy, e.g. 1080x1920 becomes 540x960, converted with a
        // 32768 limit. Null or empty bytes fall back to the launcher icon as PNG.
        byte[] thumbData = BitmapUtils.bmpToByteArray(
                Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true), false, 32768L);
        if (thumbData != null && thumbData.length > 0) {
            msg.thumbData = thumbData;

        } else {
            Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.PNG, 100, output);
            msg.thumbData = output.toByteArray();
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Transactions are prefixed "img" here and "webpage" in shareWebpageToWeixin, followed by
        // the millisecond time.
        req.transaction = generateUniqueId("img");
        req.message = msg;
        req.scene = scene;
        wxApi.sendReq(req);

        activity.commonPopUp.dismiss();
        wxApi.handleIntent(activity.getIntent(), new WXEntryActivity());
    }

    private void shareWebpageToWeixin(int scene, byte[] thumbData) {
        // Uses the same install check and invite report rule as shareImageToWeixin, then sends a
        // web page built from buildShareUrl.
        if (!wxApi.isWXAppInstalled()) {
            T.showShort(activity, "微信客户端未安装");
            activity.commonPopUp.dismiss();
            return;
        } else {
            if (!TextUtils.isEmpty(hash) || inviteJson != null) {
                reportShareInvite();
            }
        }

        dismissDialog();


        String url = buildShareUrl();

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        // getShareDescription writes its default into the field, so later QQ and Weibo shares see
        // the same text.
        msg.description = getShareDescription();
        // Null thumbnail bytes, which follow a failed download, are replaced with the launcher
        // icon encoded as PNG.
        if (thumbData != null) {
            msg.thumbData = thumbData;

        } else {
            Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.PNG, 100, output);
            msg.thumbData = output.toByteArray();
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = generateUniqueId("webpage");
        req.message = msg;
        req.scene = scene;
        wxApi.sendReq(req);

        activity.commonPopUp.dismiss();
        wxApi.handleIntent(activity.getIntent(), new WXEntryActivity());
    }

    private void reportShareInvite() {
        // inviteJson, when set, is sent unchanged. Otherwise a body is built; e.g. courseId 7,
        // albumId 3, index -1 and resourceType "audio" give albumId 3, courseId 7 and shareType
        // "audio". A null resourceType adds no shareType key, because org.json's put with a null
        // value removes the mapping.
        PostShareInviteCallbackData shareInviteCallbackData = new PostShareInviteCallbackData();
        try {
            if (inviteJson != null) {
                shareInviteCallbackData.jsonObject = inviteJson;
            } else {
                JSONObject jsonData = new JSONObject();
                if (courseId >= 0) {
                    jsonData.put("albumId", albumId);
                    jsonData.put("courseId", courseId);
                }
                if (index >= 0) {
                    jsonData.put("index", index);
                    // liveId takes albumId's value, so the live report reuses the album id set by
                    // setShareParams.
                    jsonData.put("liveId", albumId);
                }
                jsonData.put("shareType", resourceType);
                shareInviteCallbackData.jsonObject = jsonData;
            }
            // The callback is null, so the response is not used. A JSON error is printed and
            // swallowed, which lets the share continue.
            RequestApi.getInstance().postShareInviteCallback(shareInviteCallbackData, null);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }

    }

    private String getShareDescription() {
        // The default is stored in the field, so every later call returns the same text without
        // checking again.
        if (EmptyUtils.isEmpty(description)) {
            description = "蛋壳来了 - 教培从业者创新型大学";
        }
        return description;
    }

    private void shareNewsToQQ() {
        // News share (req_type 1) with the target URL and the thumbnail form of imageUrl. A new
        // Tencent instance is created per share, and the result goes to the activity's
        // baseUiListener.
        Bundle params = new Bundle();
        String url = buildShareUrl();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", getShareDescription());
        params.putString("targetUrl", url);
        params.putString("imageUrl", toThumbnailUrl(imageUrl));
        params.putString("appName", "蛋壳来了");
        params.putInt("cflag", 0);
        Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext());
        mTencent.shareToQQ(activity, params, activity.baseUiListener);
    }

    private void shareAudioToQQ() {
        // Same as shareNewsToQQ but with req_type 2 and the audio URL added.
        Bundle params = new Bundle();
        String url = buildShareUrl();
        params.putInt("req_type", 2);
        params.putString("title", title);
        params.putString("summary", getShareDescription());
        params.putString("targetUrl", url);
        params.putString("imageUrl", toThumbnailUrl(imageUrl));
        params.putString("audio_url", audioUrl);
        params.putString("appName", "蛋壳来了");
        params.putInt("cflag", 0);
        Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext());
        mTencent.shareToQQ(activity, params, activity.baseUiListener);
    }

    private void openWeiboShareActivity() {
        // Passes the link, the original imageUrl (not the thumbnail), title, type and description
        // to WBShareActivity as extras.
        String url = buildShareUrl();

        Intent intent = new Intent(activity, WBShareActivity.class);
        intent.putExtra("action_url", url);
        intent.putExtra("img_url", imageUrl);
        intent.putExtra("title", title);
        intent.putExtra("type", shareType);
        intent.putExtra("desc", getShareDescription());
        activity.startActivity(intent);
    }

    @Override
    public void handleMessage(Message msg) {
        // what 1 carries thumbnail bytes for a web page share. what 2 carries a file path or
        // bitmap from prepareShareImage, and what 3 reports that its image could not be loaded.
        switch (msg.what) {
            case 1:
                shareWebpageToWeixin(msg.arg1, (byte[]) msg.obj);
                break;
            case 2:
                // QQ image share (req_type 5) reads the local JPEG written by prepareShareImage.
                if (msg.arg1 == 10001) {
                    String imgObj = (String) msg.obj;
                    Bundle params = new Bundle();
                    params.putInt("req_type", 5);
                    params.putString("imageLocalUrl", imgObj);
                    params.putString("appName", "蛋壳来了");
                    params.putInt("cflag", 0);
                    Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext());
                    mTencent.shareToQQ(activity, params, activity.baseUiListener);
                } else if (msg.arg1 == 10002) {
                    // Here img_url holds a local file path and the title goes under img_text,
                    // while openWeiboShareActivity puts a remote URL under the same key.
                    String imgObj = (String) msg.obj;
                    Intent intent = new Intent(activity, WBShareActivity.class);
                    intent.putExtra("img_url", imgObj);
                    intent.putExtra("img_text", title);
                    intent.putExtra("type", shareType);
                    activity.startActivity(intent);
                } else if (msg.arg1 == SendMessageToWX.Req.WXSceneSession || msg.arg1 == SendMessageToWX.Req.WXSceneTimeline) {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    // A null bitmap, from a channel other than these, is skipped rather than
                    // passed to shareImageToWeixin.
                    if (bitmap != null) {
                        shareImageToWeixin(msg.arg1, bitmap);
                    }
                }
                // The loading overlay is dismissed after every image channel, including the QQ and
                // Weibo paths that do not clear it themselves.
                activity.commonPopUp.dismiss();
                break;
            case 3:
                // Message 3 comes only from prepareShareImage's catch, so this error toast
                // concerns image shares.
                activity.commonPopUp.dismiss();
                T.showShort(activity, "图片加载失败");
                break;
        }
    }
}
